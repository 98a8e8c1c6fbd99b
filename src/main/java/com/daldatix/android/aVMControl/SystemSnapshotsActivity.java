/*
 * Hosts the snapshot screen of the current device and hands the work to a VMSnapshotsHandler. The
 * handler loads and changes snapshots and builds this activity's dialogs. The back key first
 * returns from a snapshot's details to the list, and only then leaves.
 */
package com.daldatix.android.aVMControl;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.daldatix.android.vmware.VMError;

public class SystemSnapshotsActivity extends AbstractSystemActivity {
	private static final String TAG = "AVMC.SystemSnapshotsActivity";
	private VMSnapshotsHandler mHandler;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Create SystemSnapshotsActivity");
        initializeActivity(savedInstanceState, R.layout.vms_snapshots, R.string.system_snapshots_header_title, false);
        // Built after initializeActivity has been given the snapshots layout, because the
        // handler's constructor looks up that layout's views and starts the first list load.
        this.mHandler = new VMSnapshotsHandler(this.mCurrentDevice, this);
    }
    
    
    protected void updateDataCallback(VMError error, RefreshDataTask task)
    {
    	// Read the snapshots for the VM in a seperate thread and dialog.
    }
    
    protected void dataUpdatedCallback()
    {
    	Log.d(TAG, "Display snapshots list");
    	// Reloads the list and flips back to it if the details pane is showing.
    	this.mHandler.displaySnapshotsList();
    }
    
    protected void populateUICallback() {

    }
    
    protected Dialog onCreateDialog(int id)
    {
    	// The handler's buttons call Activity.showDialog with its own dialog ids, so those ids
    	// arrive here; an unknown id yields null.
    	return this.mHandler.showDialog(id);
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			// Without a handler there is no flipper to check, so the key is reported as unhandled.
			if (this.mHandler == null) return false;
			if (!this.mHandler.snapshotsListDisplayed()) {
				this.mHandler.displaySnapshotsList();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
    
}
