/*
 * Hosts the screenshot screen for a VM: it sets up the layout and hands buttons, the image and the
 * list of saved files to ScreenshotHandler, and it refreshes that list after each data update.
 */
package com.daldatix.android.aVMControl;

import android.os.Bundle;
import android.util.Log;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;

public class SystemScreenshotActivity extends AbstractSystemActivity {
	
	private static final String TAG = "AVMC.SystemScreenshotActivity";

	private ScreenshotHandler mHandler;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Create SystemScreenshotsActivity");
		initializeActivity(savedInstanceState, R.layout.vms_screenshot, R.string.system_screenshot_header_title, false);
		// The cast requires mCurrentDevice to be a VMData.VMSystem. The handler is created after
		// initializeActivity, which gets the vms_screenshot layout whose views the handler looks
		// up.
		mHandler = new ScreenshotHandler(this, (VMData.VMSystem) mCurrentDevice);
	}
	
	protected void updateDataCallback(VMError error, RefreshDataTask task) {
		// no task specific processing
	}
	
	protected void dataUpdatedCallback() {
		Log.d(TAG, "Switch to System Screenshot");
		mHandler.displayList();
	}
	
	@Override
	protected void populateUICallback() {}
}
