/*
 * Shows the details of the current system, which is either a VM or a host. populateUICallback
 * looks up every field view and hides the rows for the other kind of system. After a refresh,
 * dataUpdatedCallback fills status, power, IP and the kind-specific values from mCurrentDevice.
 * Status and power come as int ordinals and are compared with the vim25 enum ordinals to choose a
 * string resource.
 */
package com.daldatix.android.aVMControl;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.VirtualMachinePowerState;

public class SystemDetailsActivity extends AbstractSystemActivity {
	
	private static final String TAG = "AVMC.SystemControlActivity";

	private TextView mOperatingSystem,
			mStatus, mStatusDetails, mPowered, mIP, mCPUFrequency,
			mCPUCount, mMemoryTotal, mMemoryCurrent, mMemoryActive, mTools,
			mHostName, mVendor, mCpuModel, mNumNics, mNumCores, mMemUsage, mCpuUsage;
	
	private ImageView mStatusIcon, mOperatingSystemIcon, mPoweredIcon;
    /**
     * Not assigned or read in the code shown.
     */
    View mDetailsView;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Create SystemControlActivity");
		
		initializeActivity(savedInstanceState, R.layout.system_details, R.string.system_details_header_title, false);
	}
	
	/**
	 * Runs during the refresh; this screen only reads mCurrentDevice afterwards, in
	 * dataUpdatedCallback.
	 */
	protected void updateDataCallback(VMError error, RefreshDataTask task) {
		// no task specific processing
	}
	
	protected void dataUpdatedCallback() {
		Log.d(TAG, "Switch to VM Details");
		
		// A null icon view means populateUICallback has not run, so nothing is filled in until it
		// has.
		if (mOperatingSystemIcon != null && mCurrentDevice != null) {
			mOperatingSystemIcon.setImageBitmap(mCurrentDevice.getIcon());

			// status
			{
				int current = mCurrentDevice.getCompleteStatus();
				int status;
				if (current == ManagedEntityStatus.green.ordinal()) {
					status = R.string.ManagedEntityStatus_green;
				} else if (current == ManagedEntityStatus.gray.ordinal()) {
					status = R.string.ManagedEntityStatus_gray;
				} else if (current == ManagedEntityStatus.yellow.ordinal()) {
					status = R.string.ManagedEntityStatus_yellow;
				} else {
					// Any value other than green, gray or yellow is shown as red.
					status = R.string.ManagedEntityStatus_red;
				}
				mStatusDetails.setText(status);
				
				int status_label = R.string.system_details_status_label;
				mStatus.setText(status_label);
				mStatusIcon.setImageBitmap(mCurrentDevice.getStatusIcon());
			}

			// power
			{
				int current = mCurrentDevice.getCompletePower();
				int power_string;
				// VM and host power states come from different enums, so the same ordinal can mean
				// a different state on each.
				if (isVM()) {
					if (current == VirtualMachinePowerState.poweredOn.ordinal()) {
						power_string = R.string.vms_details_power_on;
					} else if (current == VirtualMachinePowerState.poweredOff.ordinal()) {
						power_string = R.string.vms_details_power_off;
					} else if (current == VirtualMachinePowerState.suspended.ordinal()) {
						power_string = R.string.vms_details_power_suspend;
					} else {
						// Unmatched VM power values are shown as unknown.
						power_string = R.string.vms_details_power_unknown;
					}
					
				} else {
					if (current == HostSystemPowerState.poweredOn.ordinal()) {
						power_string = R.string.host_details_power_on;
					} else if (current == HostSystemPowerState.poweredOff.ordinal()) {
						power_string = R.string.host_details_power_off;
					} else if (current == HostSystemPowerState.standBy.ordinal()) {
						power_string = R.string.host_details_power_standby;
					} else {
						// Unmatched host power values are shown as unknown.
						power_string = R.string.host_details_power_unknown;
					}
				}
				mPowered.setText(power_string);
				mPoweredIcon.setImageBitmap(mCurrentDevice.getPowerIcon());
			}
			
			// ip
			{
				String ip = mCurrentDevice.getIP();
				// An empty IP string shows the no-IP text instead of a blank.
				if (ip.length() == 0) {
					ip = getString(R.string.vms_details_no_ip);
				}
				mIP.setText(ip);
			}

			// other info
			String mhz = getString(R.string.units_mhz);
			String mb = getString(R.string.units_mb);
			// Only VMs and hosts fill in these fields; if the device is neither, they keep their
			// previous text.
			if (isVM()) {
				// The cast needs isVM() to mean the device is a VMData.VMSystem.
				VMData.VMSystem vm = (VMData.VMSystem) mCurrentDevice;
				
				mOperatingSystem.setText(vm.getOSDetails());
			
				mCPUFrequency.setText(vm.getCPUFrequency() + " " + mhz);
				
				String cpuCountFormat = getString(R.string.vms_details_cpu_count);
				// The resource string is a format pattern that receives the CPU count.
				mCPUCount.setText(String.format(cpuCountFormat, vm.getCPUCount()));
				
				mMemoryTotal.setText(vm.getMemoryTotal() + " " + mb);
				mMemoryActive.setText(vm.getMemoryActive() + " " + mb);
				mMemoryCurrent.setText(vm.getMemoryCurrent() + " " + mb);
				
				mTools.setText(vm.getTools());
			}else if (isHost()) {
				// The cast needs isHost() to mean the device is a VMData.HostInfo.
				VMData.HostInfo host = (VMData.HostInfo) mCurrentDevice;
				
				mHostName.setText(host.getHostName());
				
				mVendor.setText(host.getVendor() + " / " + host.getModel());
				
				mCpuModel.setText(host.getCpuModel());
			
				// The count is formatted with %d, so host.getNumNics() must return an integer
				// type.
				mNumNics.setText(String.format("%d", host.getNumNics()));
				
				mNumCores.setText(String.format("%d", host.getNumCores()));
				
				mMemUsage.setText(String.format("%d %s", host.getMemoryUsage(), mb));
				// Host CPU usage is shown in MHz and memory usage in MB.
				mCpuUsage.setText(String.format("%d %s", host.getCpuUsage(), mhz));
			}
		}

	}

	@Override
	protected void populateUICallback() {
		// Every field view is looked up whatever the system kind; dataUpdatedCallback only writes
		// to the ones that apply.
		mOperatingSystem = (TextView) findViewById(R.id.system_details_operating_system);
		mOperatingSystemIcon = (ImageView) findViewById(R.id.system_details_operating_system_icon);
		mStatus = (TextView) findViewById(R.id.system_details_status);
		mStatusDetails = (TextView) findViewById(R.id.system_details_operating_system_status_errors);
		mStatusIcon = (ImageView) findViewById(R.id.system_details_status_icon);
		mPowered = (TextView) findViewById(R.id.system_details_operating_system_powered);
		mPoweredIcon = (ImageView) findViewById(R.id.system_details_powered_icon);
		mIP = (TextView) findViewById(R.id.system_details_ip_address);
		mCPUFrequency = (TextView) findViewById(R.id.system_details_cpu_frequency);
		mCPUCount = (TextView) findViewById(R.id.system_details_cpu_count);
		mMemoryTotal = (TextView) findViewById(R.id.system_details_memory_total);
		mMemoryCurrent = (TextView) findViewById(R.id.system_details_memory_current);
		mMemoryActive = (TextView) findViewById(R.id.system_details_memory_active);
		mTools = (TextView) findViewById(R.id.system_details_tools);

		mHostName = (TextView) findViewById(R.id.system_details_hostname);
		mVendor = (TextView) findViewById(R.id.system_details_vendor_model);
		mCpuModel = (TextView) findViewById(R.id.system_details_cpu_model);
		mNumNics = (TextView) findViewById(R.id.system_details_number_nics);
		mNumCores = (TextView) findViewById(R.id.system_details_number_cores);
		mMemUsage = (TextView) findViewById(R.id.system_details_memory_usage);
		mCpuUsage = (TextView) findViewById(R.id.system_details_cpu_usage);

		// Hiding happens here, once, on the system kind found at setup.
		if (isHost()) {
			// for hosts hide the VM specific rows
			hideViews(new int[] {
				R.id.system_details_operating_system_row,
				R.id.system_details_cpu_frequency_row,
				R.id.system_details_cpu_count_row,
				R.id.system_details_memory_header_row,
				R.id.system_details_memory_row,
				R.id.system_details_tools_row,
				R.id.system_details_tools_header_row,
				R.id.system_details_cpu_header_row
			});
			
		}else if (isVM()) {
			// for vms hide the host specific rows
			hideViews(new int[] {
					R.id.system_details_hardware_header_row,
					R.id.system_details_hardware_row,
					R.id.system_details_hostname,
					R.id.system_details_vendor_model_row,
					R.id.system_details_usage_row,
					R.id.system_details_usage_header_row,
					R.id.system_details_cpu_usage,
					R.id.system_details_memory_usage
			});
		}
	}

}
