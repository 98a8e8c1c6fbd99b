/*
 * Shows the control page for one managed system, either a host or a VM, on top of
 * AbstractSystemActivity. populateUICallback wires each row either to another activity, sometimes
 * with SpecialCommandArguments, or to a dialog, and picks rows by isHost(), isVM() and
 * mCurrentDepth. Dialogs are built by id in onCreateDialog, and the console dialog is refilled in
 * onPrepareDialog. Dialog buttons write shared fields (mTargetHost, mCloneName, mPort, mPass,
 * mEnable, mVcenterIp) and then start one of three AsyncTasks that read them. PowerTask runs a
 * power action, VMTask runs vMotion or clone and polls the task, and ReconfigureTask applies VNC
 * settings and then opens a VNC viewer.
 */
package com.daldatix.android.aVMControl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.daldatix.android.vmware.VCenterInterface;
import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Task;

import java.util.List;

public class SystemControlActivity extends AbstractSystemActivity {
	private static final String TAG = "AVMC.SystemControlActivity";

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog, so
	 * each must be distinct.
	 */
	final static private int DIALOG_ACTIONS = 0;
	final static private int DIALOG_VMOTION = 1;
	final static private int DIALOG_CLONE = 2;
	final static private int DIALOG_CONSOLE = 3;

	/**
	 * Filled when the vMotion dialog is built; the index of the tapped list entry is used straight
	 * into this array.
	 */
	private VMData.HostInfo mCurrentHosts[];
	/**
	 * Set by a tap in the vMotion list and read by VMTask on its background thread. Nothing in
	 * this class clears it, so a host picked earlier stays selected for later vMotions.
	 */
	private VMData.HostInfo mTargetHost;
	/**
	 * Set in updateDataCallback for VMs only; dataUpdatedCallback uses it to decide whether to
	 * show the parent host row.
	 */
	private VMData.HostInfo mParentHost;
	/**
	 * Name typed in the clone dialog, read by VMTask when it runs action 2.
	 */
	private String mCloneName;
	
	// Console port information
    private String mPort;
    /**
     * mPort, mPass and mEnable hold the wanted VNC settings. ReconfigureTask compares them with
     * the VM's current ones and also uses them to build the viewer connection. mVcenterIp picks
     * which address the viewer connects to.
     */
    private String mPass;
	private boolean mEnable;
	private boolean mVcenterIp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "Create SystemControlActivity");
        
        initializeActivity(savedInstanceState, R.layout.system_control, R.string.system_control_header_title, false);
    }

    /**
     * Wraps a chart attribute index, one of the VMData.USAGE_* values.
     */
    public static final SpecialCommandArguments chartArg(int attr) {
        // Only mChartAttribute is set; every other field keeps its default. For example,
        // chartArg(VMData.USAGE_MEMORY) is what the memory row hands to SystemChartActivity.
        SpecialCommandArguments s = new SpecialCommandArguments();
        s.mChartAttribute = attr;
        return s;
    }
    
    //UI
    protected void populateUICallback() {
        // In every call here a row gets either a click listener (actions, vMotion, clone, console)
        // or an activity class, never both.
        addCommand(R.id.system_control_details_row_parent, R.id.system_control_details_row_text, null, SystemDetailsActivity.class, null);
        addCommand(R.id.system_control_events_row_parent, R.id.system_control_events_row_text, null, SystemEventsActivity.class, null);
        addCommand(R.id.system_control_actions_row_parent, R.id.system_control_actions_row_text, mOnClickActionsDialog, null, null);
        
        // Charts
        addCommand(R.id.system_control_cpu_percentage_usage_row_parent, R.id.system_control_cpu_percentage_usage_row_text, null, SystemChartActivity.class, chartArg(VMData.USAGE_CPU_PERCENTAGE));
        addCommand(R.id.system_control_cpu_total_usage_row_parent, R.id.system_control_cpu_total_usage_row_text, null, SystemChartActivity.class, chartArg(VMData.USAGE_CPU_TOTAL));
        addCommand(R.id.system_control_memory_usage_row_parent, R.id.system_control_memory_usage_row_text, null, SystemChartActivity.class, chartArg(VMData.USAGE_MEMORY));
        addCommand(R.id.system_control_net_usage_row_parent, R.id.system_control_net_usage_row_text, null, SystemChartActivity.class, chartArg(VMData.USAGE_NETWORK));
        addCommand(R.id.system_control_hdd_usage_row_parent, R.id.system_control_hdd_usage_row_text, null, SystemChartActivity.class, chartArg(VMData.USAGE_HDD));
        
        addCommand(R.id.system_control_tasks_row_parent, R.id.system_control_tasks_row_text, null, SystemTasksActivity.class, null);
        addCommand(R.id.system_control_alarms_row_parent, R.id.system_control_alarms_row_text, null, SystemAlarmsActivity.class, null);
		// Hosts get the VMs row only when mCurrentDepth is below 2, so depth 0 or 1 shows it and
		// depth 2 hides it. VM-only rows are hidden for hosts.
		if (isHost())
		{
			// Only view vms for non vm. VMs are leafs.
			if (mCurrentDepth < 2) {
				showView(R.id.system_control_vms_header_row);
				showView(R.id.system_control_vms_row_parent);
	    		addCommand(R.id.system_control_vms_row_parent, R.id.system_control_vms_row_text, null, VMsActivity.class, null);
			}
			else {
				hideView(R.id.system_control_vms_header_row);
				hideView(R.id.system_control_vms_row_parent);
			}
    		hideViews(new int[] {R.id.system_control_clone_row_parent, R.id.system_control_console_row_parent,
    			R.id.system_control_vmotion_row_parent, R.id.system_control_host_header_row,
    			R.id.system_control_host_row_parent, R.id.system_control_snapshots_row_parent,
    			R.id.system_control_screenshot_row_parent});
		}
		else if (isVM())
		{
       		addCommand(R.id.system_control_snapshots_row_parent, R.id.system_control_snapshots_row_text, null, SystemSnapshotsActivity.class, null);
       		addCommand(R.id.system_control_screenshot_row_parent, R.id.system_control_screenshot_row_text, null, SystemScreenshotActivity.class, null);
       		addCommand(R.id.system_control_vmotion_row_parent, R.id.system_control_vmotion_row_text, mOnClickVMotion, null, null);
       		addCommand(R.id.system_control_clone_row_parent, R.id.system_control_clone_row_text, mOnClickClone, null, null);
       		addCommand(R.id.system_control_console_row_parent, R.id.system_control_console_row_text, mOnClickConsole, null, null);

    		hideViews(new int[] {R.id.system_control_host_row_parent, R.id.system_control_host_header_row,
    			R.id.system_control_vms_header_row, R.id.system_control_vms_row_parent});
		}
    }
    
    /**
     * These listeners only call showDialog. Activity-managed dialogs are built once by
     * onCreateDialog and reused, and onPrepareDialog runs before every showing.
     */
    private View.OnClickListener mOnClickActionsDialog = new View.OnClickListener() {
      public void onClick(View s) {      
        showDialog(DIALOG_ACTIONS);
      }
    };
    
    private View.OnClickListener mOnClickVMotion = new View.OnClickListener() {
        public void onClick(View s) {
            showDialog(DIALOG_VMOTION);
          }
    };
    
    private View.OnClickListener mOnClickClone = new View.OnClickListener() {
        public void onClick(View s) {
            showDialog(DIALOG_CLONE);
        }
    };  
    
    private View.OnClickListener mOnClickConsole = new View.OnClickListener() {
        public void onClick(View s) {
            showDialog(DIALOG_CONSOLE);
        }
    };       

	/**
	 * Runs before each showing, so the console fields reload from the VM's current VNC password,
	 * port and enabled flag, and edits left from an earlier opening are lost. Only the console
	 * dialog needs this.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle)
	{
		if (id == DIALOG_CONSOLE)
		{
            EditText pass = (EditText) dialog.findViewById(R.id.vms_console_password);
            EditText port = (EditText) dialog.findViewById(R.id.vms_console_port);            
            CheckBox enable = (CheckBox) dialog.findViewById(R.id.vms_console_enable);
            CheckBox vcenter_ip = (CheckBox) dialog.findViewById(R.id.vms_console_vcenter_ip);
            VMData.VMSystem device = (VMData.VMSystem)mCurrentDevice;
            pass.setText(device.getVncPass());
            port.setText(device.getVncPort());
            enable.setChecked(device.isVncEnabled());
            // If not esx server, ip can be from the esx host or vcenter
            if (!VCenterInterface.isEsx())
            {
            	vcenter_ip.setVisibility(View.VISIBLE);
            }
            else
            {
            	vcenter_ip.setVisibility(View.INVISIBLE);
            }
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Stays null for unknown ids, and for the actions dialog when the system is neither a VM
		// nor a host.
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_ACTIONS:
				dialog = null;
				if (isVM())
				{
					dialog= createActionsDialog(R.array.system_control_action_menu_items_for_vm, R.string.vms_control_action_menu_title);
                }
				else if (isHost())
				{
					dialog= createActionsDialog(R.array.system_control_action_menu_items_for_host, R.string.host_control_action_menu_title);
                }
                break;
			case DIALOG_VMOTION:
		        dialog = createVMotionSelectDialog();
		        break;
			case DIALOG_CONSOLE:
		        dialog = createConsoleSelectDialog();
		        break;
			case DIALOG_CLONE:
		        dialog = createCloneSelectDialog();
		        break;
			default:
		        break;
		}
		return dialog;
	}

	/**
	 * The tapped index picks the label from the same string array, and that label text is what
	 * PowerTask matches, case ignored. So an array entry only leads to a call if its text equals
	 * one of the names tested in doInBackground.
	 */
	private Dialog createActionsDialog(final int actionsListId, final int titleId)
	{
		return new AlertDialog.Builder(this).setTitle(titleId).setItems(actionsListId, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {            
                String[] items = getResources().getStringArray(actionsListId);
                String actionName = items[which];
                // Runs the action
                new PowerTask(actionName).execute();
            }
        }).create();
	}

	 // Runs the action and reports back the results
    private class PowerTask extends AsyncTask<Void, Void, VMError> {            
        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute. It is not
         * cancelable, so the user waits for the action to finish.
         */
        ProgressDialog dialog;
        String mActionName;    
        
        public PowerTask(String actionName) {
            mActionName = actionName;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SystemControlActivity.this);
            String format = getString(R.string.progress_processing);
            // The progress_processing format is filled with the chosen action label.
            dialog.setMessage(String.format(format, mActionName));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected VMError doInBackground(Void... params)
        {     
            // BAD_ACTION marks a label that matches nothing. No management call is made, and the
            // fresh results object is returned as is.
            int powerState = VMData.BAD_ACTION;
            VMError results = new VMError();
            // The labels cover both VM actions (power, suspend, guest OS) and host actions
            // (maintenance, reboot, disconnect, reconnect). Which manager is called depends on the
            // system type, not on the label.
            if (mActionName.equalsIgnoreCase("power on"))
            {
                powerState = VMData.ACTION_VM_POWER_ON;
            }
            else if (mActionName.equalsIgnoreCase("power off"))
            {
                powerState = VMData.ACTION_VM_POWER_OFF;
            }
            else if (mActionName.equalsIgnoreCase("suspend"))
            {
                powerState = VMData.ACTION_VM_SUSPEND;
            }
            else if (mActionName.equalsIgnoreCase("reboot guest os"))
            {
            	powerState = VMData.ACTION_VM_OS_REBOOT;
            }
            else if (mActionName.equalsIgnoreCase("standby guest os"))
            {
            	powerState = VMData.ACTION_VM_OS_SUSPEND;
            }
            else if (mActionName.equalsIgnoreCase("shutdown guest os"))
            {
            	powerState = VMData.ACTION_VM_OS_SHUTDOWN;
            }
            else if (mActionName.equalsIgnoreCase("enter maintenance"))
            {
            	powerState = VMData.ACTION_HOST_ENTER_MAINTENANCE;
            }
            else if (mActionName.equalsIgnoreCase("exit maintenance"))
            {
            	powerState = VMData.ACTION_HOST_EXIT_MAINTENANCE;
            }
            else if (mActionName.equalsIgnoreCase("reboot"))
            {
            	powerState = VMData.ACTION_HOST_REBOOT;
            }
            else if (mActionName.equalsIgnoreCase("disconnect"))
            {
            	powerState = VMData.ACTION_HOST_DISCONNECT;
            }
            else if (mActionName.equalsIgnoreCase("reconnect"))
            {
            	powerState = VMData.ACTION_HOST_RECONNECT;
            }            
            // Only a code that passes this test reaches a management call. Any system that is not
            // a VM goes to the host routine, so a VM label chosen on a host is still sent there
            // with its VM action code.
            if (powerState >= 0)
            {
            	if (!isVM())
            	{
            		VMData.getInstance().powerManagementHost(mCurrentDevice.getMor(), powerState, results);
            	}
            	else
            	{
                    VMData.getInstance().powerManagementVM(mCurrentDevice.getMor(), powerState, results);
            	}
            }
            return results;
        }
        
        @Override
        protected void onPostExecute(VMError results) {
            dialog.dismiss();
            // A success shows nothing. A failure shows the description from results with a single
            // button that just closes the alert.
            if (!results.success())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(SystemControlActivity.this);
                builder.setMessage(results.getDesc());
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                    }});
                
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
    
	/**
	 * Runs on the UI thread the first time the dialog is needed. Because the dialog is then
	 * reused, the host list stays as it was at that first opening.
	 */
	private Dialog createVMotionSelectDialog() {
		VMError results = new VMError();
		
		// Build and bring up the dialog
		mCurrentHosts = VMData.getInstance().getHostSystems(results, null);
		ArrayAdapter<VMData.HostInfo> list = new ArrayAdapter<VMData.HostInfo>(this, R.layout.vmotion_list_item, mCurrentHosts);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.vms_vmotion_select_message).setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		            	// Sets the target host 
		            	SystemControlActivity.this.mTargetHost = mCurrentHosts[whichButton];
		            }
		        }
	        ).setPositiveButton(R.string.vms_vmotion_select_message_ok_button, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	if (SystemControlActivity.this.mTargetHost == null){
	            		// if no host was picked, use the first element
	                	SystemControlActivity.this.mTargetHost = mCurrentHosts[0];
	            	}
	            	// do the vmotion
	            	runVM(new Integer(1));	            	
                    dialog.cancel();
	            }
	        }
        ).setNegativeButton(R.string.vms_vmotion_select_message_cancel_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        }).create();
	}
	
	/**
	 * OK validates the form and may start ReconfigureTask through connectToVnc. Disable clears the
	 * wanted settings and starts ReconfigureTask directly. Cancel only closes the dialog.
	 */
	private Dialog createConsoleSelectDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.vms_control_console, null);		
		return new AlertDialog.Builder(this)
				.setTitle(R.string.vms_console_select_message).setView(textEntryView).setPositiveButton(R.string.vms_console_select_message_ok_button, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		            	connectToVnc(dialog);
	            		dialog.cancel();
		            }
        }).setNegativeButton(R.string.vms_console_select_message_cancel_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        }).setNeutralButton(R.string.vms_console_select_message_disable_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	// Clearing port and password and setting mEnable false makes ReconfigureTask turn
            	// VNC off if it was on. Because mEnable is false, it then opens no viewer.
            	// mVcenterIp is left as it was.
            	mPort = "";
            	mPass = "";
            	mEnable = false;
            	new ReconfigureTask().execute();
                dialog.cancel();
            }
        }).create();
	}
    /**
     * Collects every problem into one message string instead of stopping at the first. For
     * example, an unticked enable box plus port 6000 gives two sentences in one alert, and no
     * reconfigure runs.
     */
    private void connectToVnc(DialogInterface dialogInterface) {
    		Dialog dialog = (Dialog)dialogInterface;
            EditText pass = (EditText) dialog.findViewById(R.id.vms_console_password);
            EditText port = (EditText) dialog.findViewById(R.id.vms_console_port);            
            CheckBox enable = (CheckBox) dialog.findViewById(R.id.vms_console_enable);
            CheckBox vcenter_ip = (CheckBox) dialog.findViewById(R.id.vms_console_vcenter_ip);
            VMData.VMSystem device = (VMData.VMSystem)mCurrentDevice;
            VMError results = new VMError();
            // An empty errorString after the checks is the only signal that the input passed.
            String errorString = "";
            if (!enable.isChecked()) {
            	errorString += "Need to enable VNC. ";
            }
            try
            {
            	// Need to validate the port range.
            	int iPort = Integer.parseInt(port.getText().toString());
            	// Only 5900 to 5999 inclusive is accepted; 5899 or 6000 each add the range
            	// message.
            	if (iPort < 5900 || iPort > 5999) {
            		errorString += "Port number out of range(5900-5999). ";
            	}
            	// Need to make sure the port is not already occupied.
            	if (device.getHost(results).isPortUsed(port.getText().toString(), results, device))
            	{
            		errorString += "Port number already in use. ";
            	}
            }
            catch(NumberFormatException e)
            {
            	errorString += "Need to enable VNC. ";
            }
            // The fields are copied only when all checks passed, so a failed attempt leaves the
            // previous wanted settings in place.
            if (errorString.length() == 0) {
            	// Do reconfigure and kick off VNC.
            	mPort = port.getText().toString();
            	mPass = pass.getText().toString();
            	mEnable = true;
            	// ESX cannot pick up IP from vcenter.
            	if (VCenterInterface.isEsx() || !vcenter_ip.isChecked()) {
                	mVcenterIp = false;
            	} else {
            		mVcenterIp = true;
            	}
            	new ReconfigureTask().execute();
            }
            // Validation messages take priority. The host-lookup error from results is shown only
            // when validation passed, and by then ReconfigureTask has already been started.
            if (errorString.length() != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SystemControlActivity.this);
                builder.setMessage(errorString);
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int whichButton) {}
	            });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (!results.success()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SystemControlActivity.this);
                builder.setMessage(results.getDesc());
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int whichButton) {}
	            });
                AlertDialog alert = builder.create();
                alert.show();
            }
    }
	
	/**
	 * A bare EditText is the whole body. The text is copied to mCloneName only when OK is pressed,
	 * and this code does not check it, so an empty name is passed on as is.
	 */
	private Dialog createCloneSelectDialog() {
        final EditText input = new EditText(this);
        return new AlertDialog.Builder(this)
				.setTitle(R.string.vms_clone_select_message).setView(input).setPositiveButton(R.string.vms_vmotion_select_message_ok_button, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		            	// Runs the clone command
		            	SystemControlActivity.this.mCloneName = input.getText().toString();
		            	// Action 2 makes VMTask run a clone of this VM.
		            	SystemControlActivity.this.runVM(new Integer(2));
                        dialog.cancel();
		            }
        }).setNegativeButton(R.string.vms_vmotion_select_message_cancel_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        }).create();
	}
	

	//data
	protected void updateDataCallback(VMError results, RefreshDataTask task) 
	{
		if (isVM())
		{
    		// Updates the parent host if any
    		VMData.VMSystem vm = (VMData.VMSystem)mCurrentDevice;
    		mParentHost = vm.getHost(results);
		}
	}
	
	/**
	 * Adds a row that opens another SystemControlActivity for the parent host, passing its index
	 * in mHostAttribute, as long as the depth is below 2. For example, a VM at depth 1 with a
	 * known parent shows the row, while the same VM at depth 2 hides it.
	 */
	protected void dataUpdatedCallback()
	{
        if (mCurrentDevice != null) {
            Log.d(TAG, "Current VM: " + mCurrentDevice.getName());
            Log.e(TAG,"Current depth: " + mCurrentDepth);
                	
	        // Sets the parent to the current hierarchy
    		if (mParentHost != null && mCurrentDepth < 2) {
    			SpecialCommandArguments s = new SpecialCommandArguments();
    			s.mHostAttribute = mParentHost.getIndex();
            	addCommand(R.id.system_control_host_row_parent, R.id.system_control_host_row_text, null, SystemControlActivity.class, s);
        		showView(R.id.system_control_host_row_parent);
        		showView(R.id.system_control_host_header_row);
    		}
    		else {
        		hideView(R.id.system_control_host_row_parent);
        		hideView(R.id.system_control_host_header_row);
    		}
        }
	}
	/**
	 * Boxes the action code for VMTask: 1 means vMotion and 2 means clone.
	 */
	private void runVM(Integer action) {
		// Runs the async thread with the passed in action. This can be vmotion or clone.
		new VMTask().execute(action);
	}
	private class VMTask extends AsyncTask<Integer, Integer, VMError> {            
		// Long running tasks for vmotion and cloning
        ProgressDialog dialog;

        public VMTask() {
        }

        @Override
        protected void onPreExecute() {
            // A horizontal bar because VMTask sends numeric progress values, unlike the spinner
            // dialogs in the other tasks.
            dialog = new ProgressDialog(SystemControlActivity.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Processing");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected VMError doInBackground(Integer... action)
        {
        	// Both actions act on the VM this page shows.
        	VMError results = new VMError();
        	Task task = null;
        	TaskInfo taskInfo = null;
        	try
        	{
	            // vMotion returns right away if the call already failed, before the shared check
	            // below.
	            if (action[0].intValue() == 1)
	            {
					task = VMData.getInstance().vmMotion((VMData.VMSystem) mCurrentDevice, mTargetHost, results);
					if (!results.success())
						return results;
	            }
	            else if (action[0].intValue() == 2)
	            {
	            	VMData.VMSystem vm = (VMData.VMSystem) mCurrentDevice;
                	task = vm.clone(VCenterInterface.getInstance(), mCloneName, results);	            		
	            }
	            if (!results.success())
					return results;
				// Used as the shown progress when the server gives no percentage; it rises by one
				// on each poll, about once a second.
				int progress = 1;
            	// taskInfo is null on the first pass, so the loop always polls at least once. It
            	// ends when the state becomes success; an error state returns from inside the
            	// loop.
            	while ((taskInfo == null ||
					taskInfo.state != TaskInfoState.success) &&
					(taskInfo == null || taskInfo.state != TaskInfoState.error))
	            {
	            	if (taskInfo != null) {
	            		Log.d(TAG, "Task Info" + taskInfo.toString());
	            	}
	            	taskInfo = task.getTaskInfo();
	            	// On error, handleError is called, results is marked as failed with the
	            	// server's localized message, and the method returns without publishing 100.
	            	if (taskInfo.state == TaskInfoState.error) {
	                    VMData.getInstance().handleError();
	                    results.hasErrors();
	                    results.setDesc(taskInfo.error.localizedMessage);
            			return results;
	            	}
	            	// Progress is published only while the task reports running. Queued states
	            	// just wait another second.
	            	if (taskInfo.state == TaskInfoState.running)
	            	{
	            		Integer p = taskInfo.getProgress();
	            		if (p != null) {
	            			publishProgress(p);
	            		}
	            		else {
	            			publishProgress(new Integer(progress));
	            		}
	            		Log.d(TAG,"Progress: ");
	            	}
	            	// The sleep runs on the background thread. An interrupt lands in the catch
	            	// below like any other exception.
	            	Thread.sleep(1000);
	            	progress++;
	            };
        	} catch (Exception e)
        	{
        		Log.e(TAG,"Exception" + e);
                VMData.getInstance().handleError();
                results.hasErrors();
                results.setDesc("Exception in vmotion: " + e.getLocalizedMessage());
            	e.printStackTrace();
        	}
    		// 100 is published after a success and also after a caught exception; only the
    		// error-state return skips it.
    		publishProgress(new Integer(100));
    		return results;
        }

        @Override
        public void onProgressUpdate(Integer... progress)
        {
        	Log.d(TAG, "Progress: " + progress[0].toString());
        	// Runs on the UI thread. The Integer is unboxed for setProgress, so a server value of
        	// 45 shows as 45 on the bar.
        	dialog.setProgress(progress[0]);
        }
        
        @Override
        protected void onPostExecute(VMError results) {
            dialog.dismiss();
            if (!results.success())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(SystemControlActivity.this);
                builder.setMessage(results.getDesc());
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {}});
                
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
	/**
	 * Reads mEnable, mPort, mPass and mVcenterIp as they were set by the console dialog just
	 * before execute().
	 */
	private class ReconfigureTask extends AsyncTask<Void, Void, VMError> {            
		// Reconfigures the VNC settings of the VM and starts the VNC viewer
        ProgressDialog dialog;
        String mActionName;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SystemControlActivity.this);
            String format = getString(R.string.progress_processing);
            dialog.setMessage(String.format(format, mActionName));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected VMError doInBackground(Void... params)
        {
        	VMError results = new VMError();
        	Log.d(TAG, "VNC Port: " + mPort);
        	VMData.VMSystem vm = (VMData.VMSystem)mCurrentDevice;
        	try {
        		// The VM is reconfigured only if the enabled flag, port or password differ from
        		// its current values; TextUtils.equals also treats two nulls as equal. For
        		// example, reopening the console with unchanged settings skips the server call and
        		// goes straight to launching the viewer.
        		if (mEnable != vm.isVncEnabled() ||
        		    !TextUtils.equals(mPort, vm.getVncPort()) ||
        		    !TextUtils.equals(mPass, vm.getVncPass())) {
            		Task task = vm.configureVnc(VCenterInterface.getInstance(), mEnable, mPort, mPass, results);
            		// Blocks this background thread until the server finishes the reconfigure, so
            		// the viewer is started only after it completes.
            		task.waitForTask();
        		}
        	} catch (Exception e)
        	{
        		e.printStackTrace();
        		// Any exception, including one thrown while waiting for the task, turns into a
        		// failed result with the exception text appended.
        		results.hasErrors();
        		results.setDesc("VNC reconfigure error" + e.getLocalizedMessage());
        	}
        	return results;
        }
        
        @Override
        protected void onPostExecute(VMError results) {
            dialog.dismiss();
            if (!results.success())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(SystemControlActivity.this);
                builder.setMessage(results.getDesc());
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {}});
                
                AlertDialog alert = builder.create();
                alert.show();
            } else if (mEnable) {
	            String url = VCenterInterface.getBaseUrl();
	    		VMData.VMSystem vm = (VMData.VMSystem)mCurrentDevice;
	            // The base URL is used on ESX, and on vCenter when the box was ticked. On vCenter
	            // with the box unticked, the VM's own IP is used.
	            if (!VCenterInterface.isEsx() && mVcenterIp == false) {
	            	url = vm.getIP();
	            }
	    		// Check if android vnc is installed
	    		PackageManager pm = getPackageManager();
	    		Intent intent = new Intent();
	    		intent.setPackage("com.daldatix.android.androidVNC");
	    		intent.setAction(Intent.ACTION_VIEW);
	    		List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
	    	    if(appList != null && appList.size() > 0){
	    	    	Log.d(TAG, "********* found activity ***** ");
		    		// The connection record goes to the viewer as a ContentValues extra. Only
		    		// address, port and password come from this screen; every other key has a
		    		// fixed value.
		    		ContentValues cv = new ContentValues();
		    		cv.put( "_id", "1" );
		    		cv.put( "NICKNAME", "VMware VNS" );
		    		cv.put( "ADDRESS", url );
		    		cv.put( "PORT", mPort );
		    		cv.put( "PASSWORD", mPass );
		    		cv.put( "COLORMODEL", "C256" );
		    		cv.put( "FORCEFULL", "0" );
		    		cv.put( "REPEATERID", "" );
		    		cv.put( "INPUTMODE", "TOUCH_ZOOM_MODE" );
		    		cv.put( "SCALEMODE", "MATRIX" );
		    		cv.put( "USELOCALCURSOR", "1" );
		    		cv.put( "KEEPPASSWORD", "1" );
		    		cv.put( "FOLLOWMOUSE", "1" );
		    		cv.put( "USEREPEATER", "0" );
		    		cv.put( "METALISTID", "0" );
		    		cv.put( "LAST_META_KEY_ID", "0" );
		    		cv.put( "FOLLOWPAN", "0" );
		    		cv.put( "USERNAME", "" );
		    		cv.put( "SECURECONNECTIONTYPE", "" );
		    		cv.put( "SHOWZOOMBUTTONS", "1" );
		    		cv.put( "DOUBLE_TAP_ACTION", "false" );
	    	    	intent.putExtra("com.daldatix.android.androidVNC.CONNECTION", cv);
	    	    	startActivity(intent);
	    	    }
	    	    else {
	                // Without the viewer installed, OK opens its market listing and cancel just
	                // closes the alert.
	                AlertDialog.Builder builder = new AlertDialog.Builder(SystemControlActivity.this);
	                builder.setMessage(getString(R.string.vms_console_install));
	                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,int whichButton) {
	                    	Intent i = new Intent(Intent.ACTION_VIEW,
	                    	        Uri.parse("market://details?id=com.daldatix.android.androidVNC"));
	                    	startActivity(i);
	                    	}});
	                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,int whichButton) {}});
	                
	                AlertDialog alert = builder.create();
	                alert.show();
	    	    }
            }
        }
    }
}
