/*
 * Lists events for the current system and can show one event in detail. Subclasses change the
 * handler, layout and titles by overriding newHandler, getLayoutId, getTitleId and
 * getTitleLabelId. Back returns from a single event to the list before it leaves the screen.
 */
package com.daldatix.android.aVMControl;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.daldatix.android.vmware.VMError;

public class SystemEventsActivity extends AbstractSystemActivity {
	
	private static final String TAG = "AVMC.SystemEventsActivity";

	private EventsHandler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Create " + this.getClass());
		// The layout and title come from overridable methods; mHandler is still null during this
		// call.
		initializeActivity(savedInstanceState, getLayoutId(), getTitleId(), false);
		mHandler = newHandler();
	}
	
	protected EventsHandler newHandler() {
		return new EventsHandler(this);
	}
	
	protected int getLayoutId() {
		return R.layout.system_events;
	}
	
	protected int getTitleId() {
		return R.string.system_events_header_title;
	}
	
	protected int getTitleLabelId() {
		return R.string.vms_events_label;
	}
	
	protected void updateDataCallback(VMError error, RefreshDataTask task) {
		// Passes a null reference when there is no current device.
		mHandler.updateData(isVM(), mCurrentDevice != null ? mCurrentDevice.getMor() : null, error);
	}

	protected void dataUpdatedCallback() {
		Log.d(TAG, "Switch to System Events");
		// Display the list of events.
		mHandler.displayView();
		// The detail view is shown and then the list, so the screen ends on the list after each
		// refresh.
		mHandler.displayList();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		} else {
			// With no handler yet, Back is reported as not handled.
			if (mHandler == null) return false;
			if (mHandler.listDisplayed()) return super.onKeyDown(keyCode, event);
			// if displaying a single event then display list
			mHandler.displayList();
			// Consuming the key keeps the activity open while it returns to the list.
			return true;
		}
	}
	
	@Override
	protected void populateUICallback() {
		// The title label is only set when the current item is neither a VM nor a host.
		if (!isVM() && !isHost()) {
			TextView title = (TextView) findViewById(R.id.system_item_title);
			title.setText(getTitleLabelId());
		}
	}

}
