/*
 * Drives one VM's snapshot screen, where a ViewFlipper switches between a snapshot list and a
 * details pane. Buttons and dialogs start SnapshotTask runs for take, remove, revert, remove-all
 * and list. Each run shows a progress dialog and calls VMData on a background thread. It then
 * polls the returned server task, and on the UI thread it either shows an error alert or reloads
 * the list. mSnapshots and mCurrentVMSnapshot are shared: a list load fills the array, the details
 * view records an index, and remove and revert read the entry at that index.
 */
package com.daldatix.android.aVMControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;
import com.daldatix.android.vmware.VMSnapshot;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Task;

public class VMSnapshotsHandler {
	private static final String TAG = "AVMC.VMSnapshotsHandler";
	private Activity mParent;
	private ListView mVMSnapshotsList;
	private View mVMSnapshotsListView;
	private TextView mNameWidget;
	private TextView mDescriptionWidget;
	private TextView mTimeWidget;
	/**
	 * Set only when the take dialog's positive button is pressed, and read by addSnapshot(VMError)
	 * on the background thread.
	 */
	private EditText mVMTakeSnapshotName;
	private EditText mVMTakeSnapshotDescription;
	
	private View mVMSnapshotDetailsView;
	private VMSnapshotsListAdapter mVMSnapshotsListAdapter;
	private ViewFlipper mVMSnapshotFlipper;
	/**
	 * Starts as an empty array so the adapter has data before the first load finishes. Each list
	 * load then replaces it from the background thread.
	 */
	private VMSnapshot[] mSnapshots;
	private VMData.DeviceInfo mCurrentVM;
	/**
	 * Position into mSnapshots that remove and revert act on; it is set only by
	 * displaySnapshotDetails.
	 */
	private int mCurrentVMSnapshot;
	
	/**
	 * Operation codes, passed as the single AsyncTask parameter.
	 */
	private static final int TAKE_SNAPSHOT = 0;
	private static final int REMOVE_SNAPSHOT = 1;
	private static final int REVERT_SNAPSHOT = 2;
	private static final int REMOVEALL_SNAPSHOTS = 3;
	private static final int LIST_SNAPSHOTS = 4;
	
	public VMSnapshotsHandler(VMData.DeviceInfo device, Activity activity) {
		Log.d(TAG, "VMSnapshotHandler created.");
		this.mCurrentVM = device;
		this.mParent = activity;
		this.mVMSnapshotsListView = activity.findViewById(R.id.vms_snapshots_list_view);
		this.mVMSnapshotDetailsView = activity.findViewById(R.id.vms_snapshots_snapshot_details);
		this.mVMSnapshotsList = (ListView) activity.findViewById(R.id.vms_snapshots_list);
		this.mVMSnapshotsListAdapter = new VMSnapshotsListAdapter(activity, this);
		this.mSnapshots = new VMSnapshot[0];
		// Only starts the load; the empty array is bound now, and onPostExecute rebinds the real
		// one later on the UI thread.
		this.refresh();
		this.mVMSnapshotsListAdapter.setData(this.mSnapshots);
		this.mVMSnapshotsList.setAdapter(this.mVMSnapshotsListAdapter);
		this.mNameWidget = (TextView) activity
				.findViewById(R.id.vms_snapshot_selected_vms_snapshot_name);
		this.mDescriptionWidget = (TextView) activity
				.findViewById(R.id.vms_snapshot_selected_vms_snapshot_description);
		this.mTimeWidget = (TextView) activity
				.findViewById(R.id.vms_snapshot_selected_vms_snapshot_time);
		this.mVMSnapshotFlipper = (ViewFlipper) activity.findViewById(R.id.vms_snapshots_flipper);
		Button delete = (Button) activity
				.findViewById(R.id.vms_snapshot_delete_selected_vms_snapshot);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removes the snapshot last opened in details, with no confirmation, unlike
				// delete-all.
				new SnapshotTask().execute(new Integer(REMOVE_SNAPSHOT));
			}
		});
		Button deleteAll = (Button) activity.findViewById(R.id.vms_snapshots_delete_all_button);
		deleteAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "click on delete_all");
				// Goes through the activity so that its onCreateDialog reaches showDialog below.
				VMSnapshotsHandler.this.mParent.showDialog(REMOVE_ALL_DIALOG);
			}
		});
		Button take = (Button) activity.findViewById(R.id.vms_snapshots_take_snapshot_button);
		take.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "click on take dialog");
				VMSnapshotsHandler.this.mParent.showDialog(TAKE_DIALOG);
			}
		});
		Button invokeSnapshot = (Button) activity
				.findViewById(R.id.vms_snapshot_invoke_selected_vms_snapshot);
		invokeSnapshot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "click on invoke snapshot");
				new SnapshotTask().execute(new Integer(REVERT_SNAPSHOT));
			}
		});
	}

	/**
	 * Steps the flipper forward until the target is current, trying at most once per child. For
	 * example, with two children and the list showing, one step reaches details. A view that is
	 * not a child brings the flipper full circle back to where it started, and then the problem is
	 * logged.
	 */
	private void showNext(View view) {
		for (int cnt = 0; cnt < this.mVMSnapshotFlipper.getChildCount(); cnt++) {
			this.mVMSnapshotFlipper.showNext();
			Log.e(TAG, "Looking for view: " + view + " (" + this.mVMSnapshotFlipper.getCurrentView() + ")");
			if (this.mVMSnapshotFlipper.getCurrentView() == view) {
				return;
			}
		}
		Log.e(TAG, "Problem switching to the next view: " + view);
	}

	protected boolean snapshotsListDisplayed() {
		Log.d(TAG, "Display VMSnapshots list.");
		// Identity comparison against the list container view.
		return this.mVMSnapshotFlipper.getCurrentView() == this.mVMSnapshotsListView;
	}

	protected void displaySnapshotDetails(VMSnapshot snapshot) {
		Log.d(TAG, "Display VMSnapshot details for VMSnapshot: " + snapshot.getIndex());
		// Remove and revert use this snapshot index as the position in mSnapshots.
		this.mCurrentVMSnapshot = snapshot.getIndex();
		this.mNameWidget.setText(snapshot.getName());
		this.mDescriptionWidget.setText(snapshot.getDescription());
		this.mTimeWidget.setText(snapshot.getTimeAsString());
		this.showNext(this.mVMSnapshotDetailsView);
	}

	private void refresh() {
		new SnapshotTask().execute(new Integer(LIST_SNAPSHOTS));
		

	}
	
	protected Task addSnapshot(VMError e) {

		Log.d(TAG, "Take snapshot");
		String name = this.mVMTakeSnapshotName.getText().toString();
		String description = this.mVMTakeSnapshotDescription.getText().toString();
		if (description == null) {
			description = "";
		}
		// Runs on the background thread, reading the fields captured on the UI thread when the
		// dialog was confirmed.
		return VMData.getInstance().addVMSnapshot(name, description, this.mCurrentVM.getMor(), e);
	}
	
	protected Task removeSnapshot(VMError e) {
		Log.d(TAG, "Remove snapshot");
		// Uses the entry chosen in the details view.
		return VMData.getInstance().removeVMSnapshot(this.mSnapshots[this.mCurrentVMSnapshot].getMor(), e);
	}
	
	protected Task invokeSnapshot(VMError e) {
		Log.d(TAG, "Invoke snapshot");
		
		return VMData.getInstance().invokeVMSnapshot(this.mSnapshots[this.mCurrentVMSnapshot].getMor(), e);
	}
	/**
	 * Ids for Activity.showDialog, which showDialog below switches on. They are a separate set from
	 * the operation codes above.
	 */
	private static final int REMOVE_ALL_DIALOG = 0;
	private static final int TAKE_DIALOG = 1;

	protected Dialog showDialog(int id) {
		switch (id) {
		case REMOVE_ALL_DIALOG:
			return removeAllSnapshotsConfirm();
		case TAKE_DIALOG:
			return takeSnapshotDialog();
		}

		Log.e(TAG, "Something went wrong. Got id: " + id);
		return null;
	}

	/**
	 * Must run before the TAKE_SNAPSHOT task starts, because addSnapshot(VMError) reads the two
	 * fields captured here.
	 */
	protected void addSnapshot(DialogInterface d) {
		Log.d(TAG, "Take snapshot");

		Dialog dialog = (Dialog) d;
		this.mVMTakeSnapshotName = ((EditText) dialog.findViewById(R.id.vms_take_snapshot_name));
		this.mVMTakeSnapshotDescription = ((EditText) dialog
				.findViewById(R.id.vms_take_snapshot_description));
	}

	protected Dialog takeSnapshotDialog() {
		LayoutInflater factory = LayoutInflater.from(this.mParent);
		View textEntryView = factory.inflate(R.layout.vms_control_take_snapshot, null);

		return new AlertDialog.Builder(this.mParent).setTitle(R.string.vms_manage_snapshots_take_label).setView(textEntryView).setPositiveButton(R.string.vms_manage_snapshots_take_button,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Order matters: the fields are captured, then the task starts, then the dialog
				// closes.
				VMSnapshotsHandler.this.addSnapshot(dialog);
				new SnapshotTask().execute(new Integer(TAKE_SNAPSHOT));
				dialog.cancel();
			}
		}).setNegativeButton(R.string.vms_manage_snapshots_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).create();

	}

	protected Dialog removeAllSnapshotsConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mParent);
		// Not cancelable, so only its two buttons dismiss it.
		builder.setMessage(R.string.vms_manage_snapshots_delete_all_message).setCancelable(false).setPositiveButton(R.string.vms_manage_snapshots_ok_button,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new SnapshotTask().execute(Integer.valueOf(REMOVEALL_SNAPSHOTS));
				dialog.cancel();
			}
		}).setNegativeButton(R.string.vms_manage_snapshots_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}
	
	protected Task removeAllSnapshots(VMError e) {
		Log.d(TAG, "Remove all snapshots");
		return VMData.getInstance().removeAllVMSnapshots(this.mCurrentVM.getMor(), e);
	}
	



	/**
	 * Always reloads first, and flips only if the details pane is showing. It runs after every
	 * successful operation and on the back key.
	 */
	protected void displaySnapshotsList() {
		Log.d(TAG, "Display VMSnapshot list.");
		refresh();
		if (!snapshotsListDisplayed())
			showNext(this.mVMSnapshotsListView);
	}

	public void updateData(boolean vm, int currentId) {
	}
	
	/**
	 * Result string rules: null means a list load finished, "" means an operation finished, and
	 * non-empty text is an error shown in an alert.
	 */
	private class SnapshotTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, so each run owns one dialog.
		 */
		ProgressDialog dialog;

		protected void onPreExecute() {
			this.dialog = new ProgressDialog(VMSnapshotsHandler.this.mParent);
			// Horizontal style so the numbers from onProgressUpdate appear as a bar.
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dialog.setMessage("Processing");
			this.dialog.setCancelable(false);
			this.dialog.show();
		}

		protected String doInBackground(Integer... params) {
			Task ret = null;
			TaskInfo ti = null;
			VMError e = new VMError();
			try {

				// Each operation gets a server Task and its first info; only one branch matches a
				// given code.
				if (params[0].intValue() == TAKE_SNAPSHOT) {
					ret = VMSnapshotsHandler.this.addSnapshot(e);
					ti = ret.getTaskInfo();
				}
				if (params[0].intValue() == REMOVE_SNAPSHOT) {
					ret = VMSnapshotsHandler.this.removeSnapshot(e);
					ti = ret.getTaskInfo();
				}
				if (params[0].intValue() == REVERT_SNAPSHOT) {
					ret = VMSnapshotsHandler.this.invokeSnapshot(e);
					ti = ret.getTaskInfo();
				}
				if (params[0].intValue() == REMOVEALL_SNAPSHOTS) {
					ret = VMSnapshotsHandler.this.removeAllSnapshots(e);
					ti = ret.getTaskInfo();
				}
				// A list load publishes 100 and returns null straight away, with no server task to
				// poll.
				if (params[0] == LIST_SNAPSHOTS) {
					mSnapshots = VMData.getInstance().getVMSnapshots(mCurrentVM.getMor(), e);
					this.publishProgress(new Integer(100));
					return null;
				}
				// Polls the server task every 100 ms until success. Without server progress, polls *
				// 10 is reported instead.
				int polls = 1;
				do {
					if (ti != null)
						Log.d(TAG, "Task Info" + ti.toString());
					// Info is refetched each pass. Queued or running states sleep and loop again,
					// and success ends the loop after one more sleep. For example, a running task
					// with no reported progress shows 10, then 20, then 30 on successive polls.
					ti = ret.getTaskInfo();
					if ((ti != null) && (ti.state != TaskInfoState.error)){
						if (ti.state == TaskInfoState.running) {
							Integer progress = ti.getProgress();
							if (progress != null) {
								this.publishProgress(new Integer(progress));
							} else {
								this.publishProgress(new Integer(polls * 10));
							}
							Log.d(TAG, "Progress: " );
							
						}
						Thread.sleep(100);
						polls++;
					} else {
						// A failed task reports its error message to the user.
						if (ti != null) {
							return new String(ti.error.localizedMessage);
						}
						// Info that comes back null ends polling, and the operation is then
						// treated as finished, returning "".
						break;
					}

				} while ((ti == null) || (ti.state != TaskInfoState.success));
			} catch (Exception ex) {
				
				// Exceptions are logged. An operation then reports the error its call set, or else
				// the exception, and a list load ends with null.
				Log.e(TAG, "Exception" + ex);
				ex.printStackTrace();
				if (params[0] != LIST_SNAPSHOTS)
					return e.success() ? ex.toString() : e.getDesc();
			}
			// Reached by finished operations and by list loads that threw.
			this.publishProgress(new Integer(100));
			return params[0] == LIST_SNAPSHOTS ? null : new String("");
		}
		
		public void onProgressUpdate(Integer... progress) {
			Log.d(TAG, "Progress: " + progress[0].toString());
            this.dialog.setProgress(progress[0]);
			
			

		}

		/**
		 * An error text shows an alert, then falls through to rebind the current array. An empty
		 * result calls displaySnapshotsList, which starts a list run whose null result later
		 * rebinds the new array.
		 */
		protected void onPostExecute(String results) {
			this.dialog.dismiss();
			if ((results != null) && (results.length() != 0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VMSnapshotsHandler.this.mParent);
				builder.setMessage(results);
				builder.create().show();
			} else if ((results != null) && (results.length() == 0)) {

				VMSnapshotsHandler.this.displaySnapshotsList();
				return;
			}
			VMSnapshotsHandler.this.mVMSnapshotsListAdapter.setData(VMSnapshotsHandler.this.mSnapshots);
			// The adapter is set again as well as notified, so the list picks up the replaced
			// array object.
			VMSnapshotsHandler.this.mVMSnapshotsList.setAdapter(VMSnapshotsHandler.this.mVMSnapshotsListAdapter);
			VMSnapshotsHandler.this.mVMSnapshotsListAdapter.notifyDataSetChanged();
		}
	}

	
}
