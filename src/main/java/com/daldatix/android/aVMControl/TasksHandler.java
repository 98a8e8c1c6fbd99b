/*
 * An events handler whose data is VMData's task list for a managed object instead of its events.
 * The VMError is passed through to that call, and the isVM flag is ignored.
 */
package com.daldatix.android.aVMControl;

import android.util.Log;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;
import com.vmware.vim25.ManagedObjectReference;

public class TasksHandler extends EventsHandler {
	private final static String TAG = "AVMC.TasksHandler";
	public TasksHandler(AbstractSystemActivity parent) {
		super(parent);
		Log.d(TAG, "TasksHandler created.");
	}

	public void updateData(boolean isVM, ManagedObjectReference mor, VMError e) {
		mData = VMData.getInstance().getTasks(mor, e);
	}
}
