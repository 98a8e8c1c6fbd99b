/*
 * Specializes the events screen for tasks by supplying the tasks layout, title strings and a
 * TasksHandler that loads task data.
 */
package com.daldatix.android.aVMControl;

public class SystemTasksActivity extends SystemEventsActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.system_tasks;
	}
	@Override
	protected int getTitleId() {
		return R.string.system_tasks_header_title;
		
	}
	@Override
	protected int getTitleLabelId() {
		return R.string.vms_tasks_label;
	}
	@Override
	protected EventsHandler newHandler() {
		return new TasksHandler(this);
	}
	
}
