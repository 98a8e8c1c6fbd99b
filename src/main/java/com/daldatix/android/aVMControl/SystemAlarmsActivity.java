/*
 * Turns the events screen into an alarms screen by overriding its handler, layout and title
 * resources.
 */
package com.daldatix.android.aVMControl;

public class SystemAlarmsActivity extends SystemEventsActivity {

	@Override
	protected EventsHandler newHandler() {
		return new AlarmsHandler(this);
	}
	
	protected int getLayoutId() {
		return R.layout.system_alarms;
	}
	
	protected int getTitleId() {
		return R.string.system_alarms_header_title;
	}
	
	protected int getTitleLabelId() {
		return R.string.vms_alarms_label;
	}
}
