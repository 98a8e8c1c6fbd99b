/*
 * Keeps the app's in-memory model of a vCenter inventory and talks to the server through the
 * vijava managed-object API. A lazily created singleton caches arrays of VMs, hosts, datacenters
 * and tasks. The fetch methods return the cached array while VCenterInterface reports that no
 * update is needed; otherwise they connect if needed, query the server and build inner value
 * objects, and getVMSystems and getHostSystems also sort them by name and renumber their indexes.
 * The inner DeviceInfo tree (datacenter, host, VM) and the DeviceEvent family (task, alarm) carry
 * display data and pick bitmaps from arrays that initializeIcons must fill first. The action
 * methods start snapshots, power changes, migrations, reconfigurations and screenshots, and most
 * methods report failures through a caller-supplied VMError instead of throwing.
 */
package com.daldatix.android.vmware;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.daldatix.android.aVMControl.AbstractSystemActivity;
import com.daldatix.android.aVMControl.R;
import com.vmware.vim25.AlarmInfo;
import com.vmware.vim25.AlarmState;
import com.vmware.vim25.ArrayOfOptionValue;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfProviderSummary;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskFilterSpecByEntity;
import com.vmware.vim25.TaskFilterSpecRecursionOption;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.EventHistoryCollector;
import com.vmware.vim25.mo.EventManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskHistoryCollector;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class VMData
{
	/**
	 * Used only to resolve string resources. It is set through setContext, and while it is still
	 * null getString falls back to a fixed English message.
	 */
	private static Context mContext = null;
	/**
	 * Singleton returned by getInstance. The inner classes also reach the icon arrays through it
	 * rather than through VMData.this.
	 */
	private static VMData gInstance = null;
	public final static String EXTRA_EVENT_INDEX = "event_index";
	public final static String EXTRA_VM_INDEX = "vm_index";
	
	/**
	 * Action codes dispatched by powerManagementVM. ACTION_VM_SUSPEND is 10, past the host codes 5
	 * to 9, so no VM action shares a value with a host action.
	 */
	public static final int ACTION_VM_POWER_ON = 0;
	public static final int ACTION_VM_POWER_OFF = 1;
	public static final int ACTION_VM_SUSPEND = 10;
	public static final int ACTION_VM_OS_SHUTDOWN = 2;
	public static final int ACTION_VM_OS_REBOOT = 3;
	public static final int ACTION_VM_OS_SUSPEND = 4;
	public static final int BAD_ACTION = -1;
	
	/**
	 * Host action codes dispatched by powerManagementHost. Any other value there logs an error and
	 * returns false without touching the VMError.
	 */
	public static final int ACTION_HOST_ENTER_MAINTENANCE = 5;
	public static final int ACTION_HOST_EXIT_MAINTENANCE = 6;
	public static final int ACTION_HOST_REBOOT = 7;
	public static final int ACTION_HOST_DISCONNECT = 8;
	public static final int ACTION_HOST_RECONNECT = 9;
	
	/**
	 * Indexes into mIcons, which initializeIcons fills: large power icons are 0 to 3 and small
	 * power icons are 4 to 7.
	 */
	public static final int POWER_OFF_ICON = 0;
	public static final int POWER_ON_ICON = 1;
	public static final int POWER_SUSPEND_ICON = 2;
	public static final int POWER_UNKNOWN_ICON = 3;
	
	public static final int POWER_OFF_SMALL_ICON = 4;
	public static final int POWER_ON_SMALL_ICON = 5;
	public static final int POWER_SUSPEND_SMALL_ICON = 6;
	public static final int POWER_UNKNOWN_SMALL_ICON = 7;
	
	/**
	 * Status icon indexes: large 8 to 11 and small 12 to 15. The two groups list the colors in
	 * different orders, so look each one up by name and never by an offset from the first.
	 */
	public static final int STATUS_OK_ICON = 8;
	public static final int STATUS_ERROR_ICON = 9;
	public static final int STATUS_YELLOW_ICON = 10;
	public static final int STATUS_GRAY_ICON = 11;
	
	public static final int STATUS_OK_SMALL_ICON = 12;
	public static final int STATUS_YELLOW_SMALL_ICON = 13;
	public static final int STATUS_GRAY_SMALL_ICON = 14;
	public static final int STATUS_ERROR_SMALL_ICON = 15;
	
	/**
	 * Alarm icon indexes, chosen by DeviceAlarm.getIcon from the alarm color code.
	 */
	public static final int ALERT_RED_ICON = 16;
	public static final int ALERT_GREEN_ICON = 17;
	public static final int ALERT_YELLOW_ICON = 18;
	public static final int ALERT_GRAY_ICON = 19;
	
	/**
	 * Task icon indexes, chosen by VMTask.getIcon. LAST_ICON equals the highest index, so mIcons
	 * is sized LAST_ICON + 1 = 24 and a new icon must raise it.
	 */
	public static final int TASK_ERROR_ICON = 20;
	public static final int TASK_SUCCESS_ICON = 21;
	public static final int TASK_QUEUED_ICON = 22;
	public static final int TASK_RUNNING_ICON = 23;
	public static final int LAST_ICON = 23;
	/**
	 * Index given to every VMTask, since tasks are not looked up by position in a device list.
	 */
	public static final int BAD_DEVICE = -1;
	/**
	 * Page size for the event and task history collectors, and the maximum number of samples asked
	 * of the performance manager in getUsage.
	 */
	public static final int STATS_VALUES = 20;
	private static final String TAG = "AVMC.VMData";
	
	/**
	 * mIcons and mOSIcons stay null until initializeIcons runs, and getIcon and getOSIcon read
	 * their length, so that call must come first.
	 */
	private Bitmap[] mIcons;
	private Bitmap[] mOSIcons;
	/**
	 * Caches. After a successful getVMSystems or getHostSystems, mVMSystems and mHosts are sorted
	 * by name and each element's index equals its array position, which getVMSystem and
	 * getHostSystem rely on.
	 */
	private VMSystem[] mVMSystems;
	private DeviceEvent[] mVMTasks;
	private DatacenterInfo[] mDatacenters;
	private HostInfo[] mHosts;
	/**
	 * Compared case-insensitively against the tools status strings read from vSphere 4 servers
	 * when building the tools text for a VM.
	 */
	public static final String TOOLS_NOT_INSTALLED = "guestToolsNotInstalled";
	public static final String TOOLS_NOT_MANAGED = "guestToolsUnmanaged";
	public static final String TOOLS_NEED_UPGRADE = "guestToolsNeedUpgrade";
	public static final String TOOLS_CURRENT = "guestToolsCurrent";
	public static final String TOOLS_NOT_RUNNING = "guestToolsNotRunning";
	public static final String TOOLS_RUNNING = "guestToolsRunning";
	public static final String TOOLS_SCRIPT_EXEC = "guestToolsExecutingScripts";
	
	/**
	 * Selectors for getUsage. Each one indexes VCenterInterface.getCounterIds(), and the
	 * CPU-percentage and memory values are divided by 100 there.
	 */
	public static final int USAGE_CPU_PERCENTAGE = 0;
	public static final int USAGE_CPU_TOTAL = 1;
	public static final int USAGE_MEMORY = 2;
	public static final int USAGE_NETWORK = 3;
	public static final int USAGE_HDD = 4;
	public static final int USAGE_MAX = 5;
	public static final int USAGE_BAD = -1;
	
	/**
	 * Creates the instance on the first call and returns the same one on every later call.
	 */
	public static VMData getInstance()
	{
		if (gInstance == null)
		{
			gInstance = new VMData();
		}
		
		return gInstance;
	}

	/**
	 * Static, so one Context serves every caller; getString only returns localized messages once
	 * it is set.
	 */
	public static void setContext(Context context)
	{
		mContext = context;
	}

	/**
	 * Resolves a string resource through mContext, or returns a fixed English message when no
	 * Context has been set, so the error paths still get a description without one.
	 */
	private static String getString(int stringId)
	{
		if (mContext != null)
			return mContext.getString(stringId);
		else
			return "Exception while accessing the server";
	}

	/**
	 * Drops the vCenter session when VCenterInterface reports that it is no longer alive. Most
	 * error paths in this class call it before filling in the VMError.
	 */
	public void handleError()
	{
		if (VCenterInterface.isConnectionAlive() == false)
			VCenterInterface.disconnect();
	}
	
	/**
	 * Returns the VM at a position in the name-sorted cache, refreshing the cache first when
	 * VCenterInterface marks VMs stale; after such a refresh an index taken from an earlier list
	 * can point at a different VM. A negative or too-large index sets the error description and
	 * returns null.
	 */
	public VMSystem getVMSystem(int index, VMError error)
	{
		if (index < 0)
		{
			handleError();
			error.hasErrors();
			error.setDesc(VMData.getString(R.string.virtual_machine_exception));
			
			return null;
		}
		
		// Refresh the list if it is outdated
		if (VCenterInterface.vmsNeedUpdate())
			getVMSystems(error, null);
		
		// The bounds check and the read both go through this local, so they use the same array
		// even if the field is replaced in between.
		VMSystem[] systems = mVMSystems;
		if (index >= systems.length)
		{
			handleError();
			error.hasErrors();
			error.setDesc(VMData.getString(R.string.virtual_machine_exception));
			
			return null;
		}
		
		return systems[index];
	}
	
	/** This is a class for saving 
	 * all the info
	 *
	 */
	public abstract class DeviceInfo implements Comparable<DeviceInfo>
	{			
		/**
		 * Orders devices by name, ignoring case, for the Arrays.sort calls on VM and host lists;
		 * for example 'alpha' sorts before 'Beta'.
		 */
		public int compareTo(DeviceInfo vm) 
		{
			String compName=vm.getName();

			return mName.compareToIgnoreCase(compName);
		}	

		/**
		 * Filled only by HostInfo.getVMs. Datacenters keep their hosts in their own field, and VMs
		 * have no children.
		 */
		protected DeviceInfo[] mChildrenCache;
		protected ManagedObjectReference mMor;
	    protected String mName;
	    protected String mIP;
	    protected String mIPv6;
	    /**
	     * mStatus and mPower hold enum ordinals: ManagedEntityStatus for status, and
	     * HostSystemPowerState or VirtualMachinePowerState for power depending on the subclass.
	     * The icon getters compare against these ordinals.
	     */
	    protected int mStatus;
	    protected int mPower;
	    protected boolean mOnOffStatus;
	    protected int mIndex;
	    
	    public ManagedObjectReference getMor()
	    {
	    	return mMor;
	    }

	    public String getName()
	    {
	    	return mName;
	    }
	    
	    public String getIP()
	    {
	    	return mIP;
	    }
	    
	    /**
	     * Base devices have no type icon. VMSystem overrides this to return its OS icon.
	     */
	    public Bitmap getIcon()
	    {
	    	return null;
	    }
	    
	    public int getCompletePower()
	    {
	    	return mPower;
	    }
	    
	    public int getCompleteStatus()
	    {
	    	return mStatus;
	    }
	    
	    public int getIndex()
	    {
	    	return mIndex;
	    }
	    
	    public void setIndex(int index)
	    {
	    	mIndex = index;
	    }
	    
	    /**
	     * Children are hosts for a datacenter, VMs for a host and none for a VM.
	     */
	    abstract public int getNumberOfChildren();
	    
	    public abstract DeviceInfo getChild(int childIndex);
	    
	    /**
	     * Maps the status ordinal to a large icon: green to OK, and gray and yellow to their own
	     * icons. Red, or any other value, keeps the error icon.
	     */
	    public Bitmap getStatusIcon()
	    {
	    	int iconIndex = VMData.STATUS_ERROR_ICON;
	    	
	    	if (mStatus == ManagedEntityStatus.green.ordinal())
	    		iconIndex = VMData.STATUS_OK_ICON;
	    	else if (mStatus == ManagedEntityStatus.gray.ordinal())
	    		iconIndex = VMData.STATUS_GRAY_ICON;
	    	else if (mStatus == ManagedEntityStatus.yellow.ordinal())
	    		iconIndex = VMData.STATUS_YELLOW_ICON;
	    	
	    	return VMData.getInstance().getIcon(iconIndex);
	    }
	    
	    /**
	     * Same mapping as getStatusIcon, using the small icon set.
	     */
	    public Bitmap getStatusIconSmall()
	    {
	    	int iconIndex = VMData.STATUS_ERROR_SMALL_ICON;
	    	
	    	if (mStatus == ManagedEntityStatus.green.ordinal())
	    		iconIndex = VMData.STATUS_OK_SMALL_ICON;
	    	else if (mStatus == ManagedEntityStatus.gray.ordinal())
	    		iconIndex = VMData.STATUS_GRAY_SMALL_ICON;
	    	else if (mStatus == ManagedEntityStatus.yellow.ordinal())
	    		iconIndex = VMData.STATUS_YELLOW_SMALL_ICON;
	    	
	    	return VMData.getInstance().getIcon(iconIndex);
	    }
	    
	    /**
	     * Default for a device without a known power state. HostInfo and VMSystem override both
	     * power-icon methods with their own enum mapping.
	     */
	    public Bitmap getPowerIcon()
	    {
	    	int iconIndex = VMData.POWER_UNKNOWN_ICON;
	    	
	    	return VMData.getInstance().getIcon(iconIndex);
	    }
	    
	    public Bitmap getPowerIconSmall()
	    {
	    	int iconIndex = VMData.POWER_UNKNOWN_SMALL_ICON;
	    	
	    	return VMData.getInstance().getIcon(iconIndex);
	    }
	}
	
	/**
	 * A datacenter entry that loads its hosts lazily from the host folder captured when the
	 * datacenter list was built.
	 */
	public class DatacenterInfo extends DeviceInfo
	{
		private Folder mHostFolder;
		private HostInfo[] mHosts;
		/**
		 * True once getHosts has fetched. clearCache resets it so that the next getHosts queries
		 * the folder again.
		 */
		private boolean mCache;

		/**
		 * No hosts are fetched here; mCache = false defers that to the first getHosts or getChild
		 * call.
		 */
		public DatacenterInfo(String name, Folder hostFolder, int index)
		{
			this.mIndex = index;
			this.mName = name;
			this.mHostFolder = hostFolder;
			this.mCache = false;
		}
		
		public String toString()
		{
			return mName;
		}
		
		/**
		 * Returns the cached hosts or, on the first call, every HostSystem found below the folder.
		 * The cache flag is set even when the fetch failed and returned an empty array, so a
		 * failure sticks until clearCache is called.
		 */
		public HostInfo[] getHosts(VMError error)
		{
			if (mCache == true)
				return mHosts;
			
			mHosts = VMData.this.getHostSystemsFromFolder(mHostFolder, error, null);
			mCache = true;
			
			return mHosts;
		}
		
		public void clearCache()
		{
			mCache = false;
		}

		/**
		 * Reads mHosts directly, so getHosts or getChild must have run first; before that mHosts
		 * is null.
		 */
		@Override
		public int getNumberOfChildren() 
		{
			return mHosts.length;
		}

		/**
		 * Loads the hosts on demand with a throwaway VMError, so fetch errors are not reported to
		 * the caller. An out-of-range index returns null.
		 */
		@Override
		public DeviceInfo getChild(int index) 
		{
			if (mCache == false)
			{
				VMError err = new VMError();
				getHosts(err);
			}
			
			if (index >= 0 && (index < getNumberOfChildren()))
				return mHosts[index];
			else
				return null;
		}
	};
	
	/**
	 * A host row that also lists its VMs on demand, caching them in mChildrenCache until
	 * clearCache is called.
	 */
	public class HostInfo extends DeviceInfo
	{
		private ManagedObjectReference mDataCenterMor;
	    private String mVendor;
	    private String mModel;
	    private String mCpuModel;
	    private String mHostName;
	    private int mNumCores;
	    private int mNumNics;
	    private int mCpuUsage;
	    private int mMemoryUsage;
	    /**
	     * Set by getVMs after every attempt, whether it succeeded or not.
	     */
	    boolean mCache;

		/**
		 * getHostSystemsFromFolder passes the same value for name and hostName; status and power
		 * arrive as enum ordinals, alongside flags derived from them.
		 */
		public HostInfo(
				String name, 
				ManagedObjectReference mor, 
				String ip,
				String ipV6,
				String hostName,
				String vendor, 
				String model, 
				String cpuModel, 
				int status, 
				int cpuUsage, 
				int memoryUsage, 
				int numCores, 
				int numNics, 
				int powerState,
				boolean statusBool, 
				boolean powerBool,
				int index) 
		{
			super();
			this.mIndex = index;
			this.mName = name;
			this.mDataCenterMor = null;
			this.mMor = mor;
			this.mVendor = vendor;
			this.mModel = model;
			this.mCpuModel = cpuModel;
			this.mIP = ip;
			this.mIPv6 = ipV6;
			this.mHostName = hostName;
			this.mStatus = status;
			this.mCpuUsage = cpuUsage;
			this.mMemoryUsage = memoryUsage;
			this.mNumCores = numCores;
			this.mNumNics = numNics;
			this.mPower = powerState;
			this.mOnOffStatus = statusBool;
			this.mCache = false;
		}
		
		public ManagedObjectReference getDataCenterMor()
		{
			return mDataCenterMor;
		}
		
		public String getHostName()
		{
			return mHostName;
		}
		
		public String getVendor()
		{
			return mVendor;
		}
		
		public String getModel()
		{
			return mModel;
		}
		
		public String getCpuModel()
		{
			return mCpuModel;
		}
		
		public int getNumNics()
		{
			return mNumNics;
		}
		
		public int getNumCores()
		{
			return mNumCores;
		}
		
		public int getMemoryUsage()
		{
			return mMemoryUsage;
		}
		
		public int getCpuUsage()
		{
			return mCpuUsage;
		}
		
		public void clearCache()
		{
			mCache = false;
		}
		
		public String toString()
		{
			return mName;
		}
		
		/**
		 * Loads or reuses this host's VM list and reports whether any VM other than currentVM has
		 * the given VNC port, compared as text ignoring case. currentVM is recognised by its MOR's
		 * hashCode; for example, port '5901' set on another VM of the host returns true.
		 */
		public boolean isPortUsed(String port, VMError error, VMSystem currentVM)
		{
			getVMs(error, null);
			for (int i = 0; i < mChildrenCache.length; i++)
			{
				VMSystem temp = (VMSystem)mChildrenCache[i];
				if (temp.getMor().hashCode() == currentVM.getMor().hashCode())
					continue;
				
				if (temp.getVncPort().equalsIgnoreCase(port))
					return true;
			}
			
			return false;
		}
		
		/**
		 * Returns the cached VMs, or asks the server for this host's VMs, converts each one
		 * through getVMSystemFromManagedEntity, sorts them by name and renumbers them. Any
		 * exception leaves an empty list, and the result is cached either way. The progress task
		 * gets (i+1)*100/n, so 4 VMs report 25, 50, 75 and 100.
		 */
		public DeviceInfo[] getVMs(VMError error, AbstractSystemActivity.RefreshDataTask task)
		{
			if (mCache == true)
				return mChildrenCache;
			
			VMSystem[] vms = new VMSystem[0];
			
			ServiceInstance si = VCenterInterface.getInstance();
			// The host is rebuilt from its MOR on the current session instead of being kept as a
			// managed object between calls.
			HostSystem host = new HostSystem(si.getServerConnection(),  mMor);			
	    	try 
	    	{
				VirtualMachine[] server_vms = host.getVms();
				vms = new VMSystem[server_vms.length];
				for (int i = 0; server_vms != null && i < server_vms.length; i++)
				{
					vms[i] = VMData.this.getVMSystemFromManagedEntity(server_vms[i], i);
					if (task != null)
						task.updateStatus((i+1)*100/server_vms.length);
				}
			} 
	    	catch (InvalidProperty e) 
	    	{
	    		VMData.this.handleError();
	    		error.hasErrors();
	    		error.setDesc("getVMs: " + e.toString());
	    		e.printStackTrace();
	    		vms = new VMSystem[0];
			} 
	    	catch (RuntimeFault e) 
	    	{
	    		VMData.this.handleError();
	    		error.hasErrors();
	    		error.setDesc("getVMs: " + e.toString());
	    		e.printStackTrace();
	    		vms = new VMSystem[0];
			} 
	    	catch (Exception e) 
	    	{
	    		VMData.this.handleError();
	    		error.hasErrors();
	    		error.setDesc("getVMs: " + e.toString());
	    		e.printStackTrace();
	    		vms = new VMSystem[0];
			}
	    	
	    	// Sorting happens after conversion, so the index passed during conversion is replaced
	    	// by the sorted position.
	    	Arrays.sort(vms);
			for (int i = 0; i < vms.length; i++)
				vms[i].setIndex(i);
			
			mChildrenCache = vms;
			mCache = true;
			
			return mChildrenCache;
		}

		/**
		 * Host power mapping: poweredOn and poweredOff to their icons, and standBy drawn as
		 * suspend. Any other ordinal keeps the unknown icon.
		 */
		@Override
		public Bitmap getPowerIcon() 
		{
			int iconIndex = VMData.POWER_UNKNOWN_ICON;
			
			if (mPower == HostSystemPowerState.poweredOn.ordinal())
				iconIndex = VMData.POWER_ON_ICON;
			else if (mPower == HostSystemPowerState.poweredOff.ordinal())
				iconIndex = VMData.POWER_OFF_ICON;
			else if (mPower == HostSystemPowerState.standBy.ordinal())
				iconIndex = VMData.POWER_SUSPEND_ICON;
			
			return VMData.getInstance().getIcon(iconIndex);			
		}

		@Override
		public Bitmap getPowerIconSmall() 
		{
			int iconIndex = VMData.POWER_UNKNOWN_SMALL_ICON;
			
			if (mPower == HostSystemPowerState.poweredOn.ordinal())
				iconIndex = VMData.POWER_ON_SMALL_ICON;
			else if (mPower == HostSystemPowerState.poweredOff.ordinal())
				iconIndex = VMData.POWER_OFF_SMALL_ICON;
			else if (mPower == HostSystemPowerState.standBy.ordinal())
				iconIndex = VMData.POWER_SUSPEND_SMALL_ICON;
			
			return VMData.getInstance().getIcon(iconIndex);			
		}

		/**
		 * Triggers getVMs, so the first call can query the server; errors go to a VMError that is
		 * discarded.
		 */
		@Override
		public int getNumberOfChildren()
		{
			VMError error = new VMError();
			return getVMs(error, null).length;
		}

		/**
		 * The bounds are checked against a fresh count before the cached list is read.
		 */
		@Override
		public DeviceInfo getChild(int index) 
		{
			if (index >= 0 && (index < getNumberOfChildren()))
			{
				VMError error = new VMError();
				return getVMs(error, null)[index];
			}
			else
				return null;
		}
	}
	
	/**
	 * A VM row built by getVMSystemFromManagedEntity or the older list methods. It carries display
	 * values, the host MOR and the VNC settings read from the VM's extra config.
	 */
	public class VMSystem extends DeviceInfo 
	{
		/**
		 * OS codes index mOSIcons and LAST_OS sizes that array, so adding a code means raising
		 * LAST_OS and loading an icon for it in initializeIcons.
		 */
		public final static int UNKNOWN = 0;
		public final static int LINUX = 1;
		public final static int WINDOWS = 2;
		public final static int CENTOS = 3;
		public final static int RED_HAT = 4;
		public final static int UBUNTU = 5;
		public final static int DEBIAN = 6;
		public final static int SOLARIS = 7;
		public final static int SUSE = 8;
		public final static int FREEBSD = 9;
	    public final static int LAST_OS = FREEBSD;
	    
	    private int mOS;
	    private String mOSDetails;
	    /**
	     * Holds the quick-stats CPU figure (overallCpuUsage, or overallCpuDemand in
	     * getVMSystemsComplete), not a clock rate.
	     */
	    private int mCPUFrequency;
	    private int mCPUCount;
	    /**
	     * Memory values as the loaders pass them: total from config.hardware memoryMB, current
	     * from hostMemoryUsage and active from guestMemoryUsage.
	     */
	    private int mMemoryTotal;
	    private int mMemoryCurrent;
	    private int mMemoryActive;
	    private String mTools;
	    
	    /**
	     * mVmMor holds the same reference as mMor, and getMor is overridden to return it.
	     */
	    ManagedObjectReference mVmMor;
	    ManagedObjectReference mHostMor;
	    /**
	     * These fields mirror the RemoteDisplay.vnc.* keys in the VM's extra config. configureVnc
	     * overwrites them locally when it submits a change.
	     */
	    private boolean mVncEnable;
	    private String mVncPort;
	    private String mVncPass;

		public VMSystem(
				String name, 
				ManagedObjectReference mor, 
				String ip, 
				int os, 
				String osDetails,
				int cpufreq,
				int cpucount, 
				int memoryTotal,
				int memoryCurrent,
				int memoryActive,
				String tools,
				int powerAll,
				int statusAll,
				boolean power,
				boolean status,
				ManagedObjectReference hostMOR,
				boolean vncEnable,
				String port,
				String pass,
				int index) 
		{
			super();
			this.mIndex = index;
			this.mName = name;
			this.mVmMor = mor;
			this.mMor = mor;
			this.mIP = ip;
			this.mOS = os;
			this.mOSDetails = osDetails;
			this.mCPUFrequency = cpufreq;
			this.mCPUCount=cpucount;
			this.mMemoryTotal=memoryTotal;
			this.mMemoryCurrent=memoryCurrent;
			this.mMemoryActive=memoryActive;
			this.mTools=tools;
			this.mStatus = statusAll;
			this.mPower = powerAll;
			this.mOnOffStatus = status;
			this.mHostMor = hostMOR;
			this.mVncEnable = vncEnable;
			this.mVncPort = port;
			this.mVncPass = pass;
		}
		
		public boolean isVncEnabled()
		{
			return mVncEnable;
		}
		
		public String getVncPort()
		{
			return mVncPort;
		}
		
		public String getVncPass()
		{
			return mVncPass;
		}
		
		public int getOS()
		{
			return mOS;
		}
		
	    /**
	     * Picks the icon by OS code. getOSIcon falls back to the unknown icon for codes out of
	     * range.
	     */
	    public Bitmap getIcon()
	    {
	    	return VMData.getInstance().getOSIcon(mOS);
	    }
		
		public String getOSDetails()
		{
			return mOSDetails;
		}
		
		public int getCPUFrequency()
		{
			return mCPUFrequency;
		}
		
		public int getCPUCount()
		{
			return mCPUCount;
		}
		
		public int getMemoryTotal()
		{
			return mMemoryTotal;
		}
		
		public int getMemoryCurrent()
		{
			return mMemoryCurrent;
		}

		public int getMemoryActive()
		{
			return mMemoryActive;
		}
		
		public String getTools()
		{
			return mTools;
		}
	    
	    public ManagedObjectReference getMor()
	    {
	    	return mVmMor;
	    }
	    
	    public ManagedObjectReference getHostMor() 
	    {
	    	return mHostMor;
	    }
	    
	    /**
	     * Finds this VM's host in the host cache by comparing MOR hashCodes, refreshing the cache
	     * first when VCenterInterface asks for it. Returns null when no host matches.
	     */
	    public HostInfo getHost(VMError error)
	    {
	    	HostInfo[] allDevices = getHostSystems(error, null);
			for (int i = 0; allDevices != null && i < allDevices.length; i++)
			{
				if (allDevices[i].getMor().hashCode() == mHostMor.hashCode())
				{
					Log.d(TAG, "Found host by Mor");
					return allDevices[i];
				}
			}
			
			return null;
	    }

		/**
		 * Sends one reconfigure call that sets the three RemoteDisplay.vnc keys in the VM's
		 * extraConfig and returns the task without waiting. The local fields change as soon as the
		 * task is submitted, so they show the new values even if the task later fails. On an
		 * exception the fields stay unchanged and null is returned.
		 */
		public Task configureVnc(ServiceInstance si, boolean enable, String port, String pass, VMError error) 
		{
	    	VirtualMachine vm = new VirtualMachine(si.getServerConnection(),  getMor());
	    	Task task = null;
			try 
			{
		    	VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		    	OptionValue ov3 = new OptionValue();
		    	ov3.setKey("RemoteDisplay.vnc.password");
		    	ov3.setValue(pass);

		    	OptionValue ov2 = new OptionValue();
		    	ov2.setKey("RemoteDisplay.vnc.port");
		    	ov2.setValue(port);

		    	OptionValue ov1 = new OptionValue();
		    	// The flag is sent as the text 'true' or 'false', which
		    	// getVMSystemFromManagedEntity reads back with equalsIgnoreCase.
		    	String enableString = "true";
		    	if (enable == false)
		    		enableString = "false";
		    	
		    	ov1.setKey("RemoteDisplay.vnc.enabled");
		    	ov1.setValue(enableString);

		    	spec.setExtraConfig(new OptionValue[]{ov1, ov2, ov3});
		    	
				task = vm.reconfigVM_Task(spec);
				
				mVncEnable = enable;
				mVncPass = pass;
				mVncPort = port;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
	    		VMData.this.handleError();
				error.hasErrors();
				error.setDesc("VNC error: " + e.toString());
			}
			
			return task;
		}
		
		/**
		 * Clones the VM into its own parent folder with an empty relocate spec, leaving the clone
		 * powered off and not a template. The description argument is passed as the clone's name
		 * to cloneVM_Task. Returns the task, or null after recording the error.
		 */
		public Task clone(
				ServiceInstance si, 
				String description,
	    		VMError error) 
		{
	    	VirtualMachine vm = new VirtualMachine(si.getServerConnection(),  getMor());
	    	Task task = null;
	    	try 
	    	{	
	        VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();    		
	    		VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
	    		cloneSpec.setLocation(relocateSpec);
	    		cloneSpec.setPowerOn(false);
	    		cloneSpec.setTemplate(false);
	    			    		
	    		// The cast expects the VM's parent to be a Folder; any other type throws a
	    		// ClassCastException, which the catch below reports.
	    		Folder f = (Folder)vm.getParent();
	    		task = vm.cloneVM_Task(f, description, cloneSpec);
			} 
	    	catch (Exception e) 
			{
	    		VMData.this.handleError();
				error.hasErrors();
				error.setDesc("Clone: " + e.toString());
			}
	    	
			return task;
		}

		/**
		 * VM power mapping: poweredOn, poweredOff and suspended each get an icon, and any other
		 * ordinal keeps the unknown icon.
		 */
		@Override
		public Bitmap getPowerIcon() 
		{
			int iconIndex = VMData.POWER_UNKNOWN_ICON;
			
			if (mPower == VirtualMachinePowerState.poweredOn.ordinal())
				iconIndex = VMData.POWER_ON_ICON;
			else if (mPower == VirtualMachinePowerState.poweredOff.ordinal())
				iconIndex = VMData.POWER_OFF_ICON;
			else if (mPower == VirtualMachinePowerState.suspended.ordinal())
				iconIndex = VMData.POWER_SUSPEND_ICON;
			
			return VMData.getInstance().getIcon(iconIndex);			
		}

		@Override
		public Bitmap getPowerIconSmall() 
		{
			int iconIndex = VMData.POWER_UNKNOWN_SMALL_ICON;			
			if (mPower == VirtualMachinePowerState.poweredOn.ordinal())
				iconIndex = VMData.POWER_ON_SMALL_ICON;
			else if (mPower == VirtualMachinePowerState.poweredOff.ordinal())
				iconIndex = VMData.POWER_OFF_SMALL_ICON;
			else if (mPower == VirtualMachinePowerState.suspended.ordinal())
				iconIndex = VMData.POWER_SUSPEND_SMALL_ICON;
			
			return VMData.getInstance().getIcon(iconIndex);			
		}

		@Override
		public int getNumberOfChildren() {
			// No children - this is a VM!
			return 0;
		}

		@Override
		public DeviceInfo getChild(int index) {
			return null;
		}
	};	
	
	/**
	 * A timestamped row for events, tasks and alarms. mStatus holds an alarm color code or
	 * NO_COLOR, and the subclasses choose the icons.
	 */
	public class DeviceEvent
	{
	    protected int mStatus;
	    private String mName;
		private String mText;
		private Calendar mTime;
		private int mIndex;
		/**
		 * NO_COLOR is -1, outside the DeviceAlarm codes 0, 1, 2 and 4, so the alarm icon switch
		 * sends it to its default branch.
		 */
		private static final int NO_COLOR = -1;
		
		/**
		 * Used for plain events: the message goes into mName, mText stays null and the index stays
		 * 0.
		 */
		public DeviceEvent(String text, Calendar time)
		{
			mName = text;
			mText = null;
			mTime = time;
			mStatus = NO_COLOR;
		}
		
		public DeviceEvent(String name, String text, Calendar time, int status, int index)
		{
			mText = text;
			mName = name;
			mTime = time;
			mStatus = status;
			mIndex = index;
		}
		
		public String getName()
		{
			return mName;
		}
		
		public String getText()
		{
			return mText;
		}
		
		/**
		 * Formats with Date.toLocaleString, so the output depends on the device's locale.
		 */
		public String getTimeAsString()
		{
			return mTime.getTime().toLocaleString();
		}
		
		public int getStatus()
		{
			return mStatus;
		}
		
		public int getIndex()
		{
			return mIndex;
		}
		
		protected void setIndex(int index)
		{
			mIndex = index;
		}
		
		/**
		 * Plain events have no icon; VMTask and DeviceAlarm override this.
		 */
		public Bitmap getIcon()
		{
			return null;
		}
	}
	
	/**
	 * A task row whose icon follows its TaskInfoState. Its index is BAD_DEVICE because tasks are
	 * not picked by position.
	 */
	public class VMTask extends DeviceEvent
	{
		private TaskInfoState mState;
		
		public VMTask(String name, String text, TaskInfoState state, Calendar time)
		{
			super(name, text, time, DeviceEvent.NO_COLOR, BAD_DEVICE);
			mState = state;
		}
		
		/**
		 * success, queued, running and error map to their icons; any other state, including null,
		 * returns null.
		 */
		public Bitmap getIcon()
		{
			int icon = TASK_ERROR_ICON;
			
			if (mState == TaskInfoState.success)
				icon = TASK_SUCCESS_ICON;
			else if (mState == TaskInfoState.queued)
				icon = TASK_QUEUED_ICON;
			else if (mState == TaskInfoState.running)
				icon = TASK_RUNNING_ICON;
			else if (mState == TaskInfoState.error)
				icon = TASK_ERROR_ICON;
			else
				return null;

			return VMData.getInstance().getIcon(icon);
		}
	}
	
	/**
	 * An alarm row that keeps the alarm and entity objects so that it can be acknowledged later.
	 */
	public class DeviceAlarm extends DeviceEvent
	{
		private boolean mAck;
		
		/**
		 * Color codes stored in mStatus by getVMAlarms; 3 is not one of them.
		 */
		private static final int GRAY = 4;
		private static final int RED = 1;
		private static final int YELLOW = 2;
		private static final int GREEN = 0;
		
		private Alarm mAlarm;
		private ManagedEntity mMe;
		
		public DeviceAlarm(
				String name, 
				String text, 
				boolean ack,
				Calendar time, 
				int status, 
				ManagedEntity me,
				Alarm alarm,
				int index)
		{
			super(name, text, time, status, index);
			mAck = ack;
			mMe = me;
			mAlarm = alarm;
		}
		
		public boolean getAck()
		{
			return mAck;
		}
		
		/**
		 * Acknowledges this alarm on its entity through the alarm manager. mAck is not changed
		 * here, so the row only shows the acknowledgement after the alarms are fetched again.
		 */
		public void markAck(VMError error)
		{
			ServiceInstance si = VCenterInterface.getInstance();
			
			try 
			{
				si.getAlarmManager().acknowledgeAlarm(mAlarm, mMe);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Error acknowledging the alarm: " + e);
				error.hasErrors();
				error.setDesc("Acknowledge: " + e.toString());
			}
		}
		
		/**
		 * Maps the color code to an alert icon; unknown codes such as NO_COLOR return null.
		 */
		public Bitmap getIcon()
		{
			int icon = 0;
			
			switch (mStatus)
			{
				case RED:
					icon = ALERT_RED_ICON;
					break;
				case YELLOW:
					icon = ALERT_YELLOW_ICON;
					break;
				case GREEN:
					icon = ALERT_GREEN_ICON;
					break;
				case GRAY:
					icon = ALERT_GRAY_ICON;
					break;
				default:
					return null;
			}
			
			return VMData.getInstance().getIcon(icon);
		}
	}
	
	/**
	 * Returns the cached VM list unless VCenterInterface marks it stale. Otherwise it connects if
	 * needed, finds every VirtualMachine under the root folder, converts each one, sorts by name
	 * and renumbers. A failed connection or any exception replaces the cache with an empty array
	 * and leaves the stale flag set, so the next call tries again. The method is synchronized, so
	 * only one refresh runs at a time on the instance.
	 */
	public synchronized VMSystem[] getVMSystems(VMError error, AbstractSystemActivity.RefreshDataTask task)
	{
		Log.d(TAG, "Start retrieving VMSystems (getVMSystems)");
		// Simple way to preventing VCenter from being pounded
		if (VCenterInterface.vmsNeedUpdate() == false)
		{
			Log.d(TAG, "VM: return cached info");
			return mVMSystems;
		}
		
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Cannot retrieve VM systems: Not connected.");	
				mVMSystems = new VMSystem[0];
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return mVMSystems;
			}
		}
		
		ServiceInstance si = VCenterInterface.getInstance();
    	try 
    	{
    		InventoryNavigator navigator = new InventoryNavigator(si.getRootFolder());
    		// Recursive search from the root folder, so VMs inside nested folders are found too.
    		ManagedEntity[] vms = 
    			navigator.searchManagedEntities(
    	    			new String[][] {{"VirtualMachine","name"},}, true);
    		
	        mVMSystems = new VMSystem[vms.length];
	        // Progress is (i+1)*100/n; with 3 VMs the task sees 33, 66 and 100.
	        for (int i = 0; vms != null && i < vms.length; i++)
	        {
	        	mVMSystems[i] = getVMSystemFromManagedEntity(vms[i], i);
	        	if (task != null)
					task.updateStatus((i+1)*100/vms.length);
	        }
		} 
        catch (Exception e) 
        {
        	// The empty array replaces the old cache, so getVMSystem returns null for any index
        	// until a later refresh succeeds.
        	mVMSystems = new VMSystem[0];
			Log.d(TAG, "Error getting VMs " + e);
			handleError();
	    	
			error.hasErrors();
			error.setDesc(
					VMData.getString(R.string.virtual_machine_exception) + 
					" " +
					getExceptionName(e));
        	
			return mVMSystems;
		}
		
		// Sort
    	Arrays.sort(mVMSystems);
    	// The index must follow the sort so that getVMSystem(index) returns the row shown at that
    	// position.
    	for (int i = 0; i < mVMSystems.length; i++)
    		mVMSystems[i].setIndex(i);
    	
		// Flag we have an update
    	VCenterInterface.setVmsNeedUpdate(false);
		
		return mVMSystems;
	}

	/**
	 * Reads one VM's properties in a single getPropertiesByPaths call and folds them into a
	 * VMSystem. Paths missing from the reply keep their defaults (name 'Bogus VM', gray status,
	 * poweredOff), and exceptions propagate to the caller.
	 */
	private VMSystem getVMSystemFromManagedEntity(ManagedEntity vm, int index) throws Exception
	{
		// Before vSphere 4 both tool paths are guest.toolsStatus, read as an enum; from version 4
		// on they are the two status properties read as strings.
		String toolPropName = "guest.toolsStatus";
		String toolPropNameExtra = "guest.toolsStatus";
		if (VCenterInterface.isVer4())
		{
			toolPropName = "guest.toolsVersionStatus";
			toolPropNameExtra = "guest.toolsRunningStatus";
		}
		
		String propString[] = new String 
			[]{
				"name", // 0
				"summary.overallStatus",  // 1
				"summary.vm", // 2
				"runtime.powerState", // 3
				"runtime.host", // 4
				"config.hardware", // 5
				"config.guestFullName", // 6
				"summary.quickStats.guestMemoryUsage", // 7
				"summary.quickStats.hostMemoryUsage", // 8
				"summary.quickStats.overallCpuUsage", // 9
				"resourcePool", // 10
				"guest.toolsVersion", // 11
				"guest.guestFullName", // 12
				"guest.ipAddress", // 13
				"config.extraConfig",
				toolPropName,
				toolPropNameExtra
				};
		
		// The table is keyed by property path, so the lookups below use the same strings as
		// propString.
		Hashtable<?, ?> vmProperties = vm.getPropertiesByPaths(propString);
		
		String name = "Bogus VM";
		String osName = "";
		String osNameConfig = "";
		int osType = VMSystem.UNKNOWN;
		String ipAddress = "";
		ManagedEntityStatus status = ManagedEntityStatus.gray;
		VirtualMachinePowerState powerState = VirtualMachinePowerState.poweredOff;
		ManagedObjectReference vmMOR = null;
		ManagedObjectReference hostMOR = null;
		String vmTools = "";
		String toolsRunningStatus = "";
		String toolsVersionStatus = "";
		int cpuFreq = 0;
		int maxMem = 0;
		int usedMem = 0;
		int totalMem = 0;
		int numCPUs = 0;
		String vnc_port = "";
		String vnc_pass = "";
		boolean vnc_enable = false;
	
		// First check if there are initial settings
		for (int i = 0; i < propString.length; i++)
		{
			Log.d(TAG, "Getting " + propString[i]);
			// Before version 4 both tools names are the same path, which is read once.
			if (i > 0 && propString[i].equals(propString[i - 1]))
				continue;
			// A null entry means the server returned no value for that path, so the default set
			// above is kept.
			if (vmProperties.get(propString[i]) == null)
			{
				Log.d(TAG, propString[i] + " is null:");
				continue;
			}
			
			// Dispatch by path. Array order matters for the tools text: guest.toolsVersion (index
			// 11) is appended before the tool status paths at the end, so the pre-4 text reads
			// like '8384 running'.
			if (propString[i].equalsIgnoreCase("name"))
				name = (String)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("guest.ipAddress"))
				ipAddress = (String)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("summary.overallStatus"))
				status = (ManagedEntityStatus)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("guest.guestFullName"))
				osName = (String)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("config.guestFullName"))
				osNameConfig = (String)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("runtime.powerState"))
				powerState = (VirtualMachinePowerState)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("guest.toolsVersion"))
				vmTools += (String)vmProperties.get(propString[i]);
			
			// version 4
			else if (propString[i].equalsIgnoreCase("guest.toolsVersionStatus"))
				toolsVersionStatus = (String)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("guest.toolsRunningStatus"))
				toolsRunningStatus = (String)vmProperties.get(propString[i]);
			
			// version 2.x
			else if (propString[i].equalsIgnoreCase("guest.toolsStatus"))
			{
				// The pre-4 tools status becomes a suffix: not installed, not running, running, or
				// needs upgrade for any other value.
				VirtualMachineToolsStatus toolstatus = (VirtualMachineToolsStatus)vmProperties.get(propString[i]);
				if (toolstatus == VirtualMachineToolsStatus.toolsNotInstalled)
					vmTools += " not installed";
				else if (toolstatus == VirtualMachineToolsStatus.toolsNotRunning)
					vmTools += " not running";
				else if (toolstatus == VirtualMachineToolsStatus.toolsOk)
					vmTools += " running";
				else
					vmTools += " needs upgrade";
			}
			else if (propString[i].equalsIgnoreCase("config.hardware"))
			{
				VirtualHardware hw = (VirtualHardware)vmProperties.get(propString[i]);
				// The CPU count and the configured memory in MB both come from the hardware
				// object.
				numCPUs = hw.numCPU;
				totalMem = hw.memoryMB;
			}
			else if (propString[i].equalsIgnoreCase("summary.quickStats.overallCpuUsage"))
				cpuFreq = (Integer)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("summary.quickStats.guestMemoryUsage"))
				maxMem = (Integer)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("summary.quickStats.hostMemoryUsage"))
				usedMem = (Integer)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("runtime.host"))
				hostMOR = (ManagedObjectReference)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("summary.vm"))
				vmMOR = (ManagedObjectReference)vmProperties.get(propString[i]);
			else if (propString[i].equalsIgnoreCase("config.extraConfig"))
			{
				// Only the three RemoteDisplay.vnc keys are taken from the extra config. Keys
				// match ignoring case, and a later duplicate key overwrites an earlier one.
				OptionValue ovs[] = (OptionValue[])vmProperties.get(propString[i]);
				for (int j = 0; j < ovs.length; j++)
				{
					// Values are not logged, the VNC password is among them
					Log.d(TAG, "extra config: " + ovs[j].getKey());
					if (ovs[j].getKey().equalsIgnoreCase("RemoteDisplay.vnc.enabled"))
					{
						String enable = (String)ovs[j].getValue();
						// Any value other than 'true', ignoring case, leaves VNC disabled.
						if (enable.equalsIgnoreCase("true") == true)
							vnc_enable = true;
						else
							vnc_enable = false;
					}
					else if (ovs[j].getKey().equalsIgnoreCase("RemoteDisplay.vnc.port"))
					{
						vnc_port = (String)ovs[j].getValue();
					}
					else if (ovs[j].getKey().equalsIgnoreCase("RemoteDisplay.vnc.password"))
					{
						vnc_pass = (String)ovs[j].getValue();
					}
				}
			}
		}		
		
		// New tools reporting
		String toolsString = "";
		// Builds the tools text: either 'Not installed' alone, or the version (or 'Unkown ver.')
		// followed by optional version and running suffixes. For example, version '8384' with
		// current and running status gives '8384, at curr. ver., running'. On pre-4 servers both
		// status strings stay empty, so only the version text is used.
		if (toolsVersionStatus.equalsIgnoreCase(VMData.TOOLS_NOT_INSTALLED) == true)
		{
			toolsString += "Not installed";
		}
		else
		{
			if (vmTools != null && vmTools.length() != 0)
				toolsString += vmTools;
			else
				toolsString += "Unkown ver.";

			if (toolsVersionStatus.equalsIgnoreCase(VMData.TOOLS_NOT_MANAGED) == true )
				toolsString += ", unmanaged";
			else if (toolsVersionStatus.equalsIgnoreCase(VMData.TOOLS_NEED_UPGRADE) == true )
				toolsString += ", need upgrade";
			else if (toolsVersionStatus.equalsIgnoreCase(VMData.TOOLS_CURRENT) == true )
				toolsString += ", at curr. ver.";

			if (toolsRunningStatus.equalsIgnoreCase(VMData.TOOLS_NOT_RUNNING) == true )
				toolsString += ", not running";
			else if (toolsRunningStatus.equalsIgnoreCase(VMData.TOOLS_RUNNING) == true )
				toolsString += ", running";
			else if (toolsRunningStatus.equalsIgnoreCase(VMData.TOOLS_SCRIPT_EXEC) == true )
				toolsString += ", executing scripts";
		}
		
		// The guest-reported OS name is preferred; when the tools report none, the configured
		// guest name is used instead.
		if (osName.length() == 0)
			osName = osNameConfig;

		// Detect OS
		if (osName.toLowerCase().indexOf("Windows".toLowerCase()) != -1)
			osType = VMSystem.WINDOWS;
		else if (osName.toLowerCase().indexOf("Centos".toLowerCase()) != -1)
			osType = VMSystem.CENTOS;
		else if (osName.toLowerCase().indexOf("Red Hat".toLowerCase()) != -1)
			osType = VMSystem.RED_HAT;
		else if (osName.toLowerCase().indexOf("Ubuntu".toLowerCase()) != -1)
			osType = VMSystem.UBUNTU;
		else if (osName.toLowerCase().indexOf("Debian".toLowerCase()) != -1)
			osType = VMSystem.DEBIAN;
		else if (osName.toLowerCase().indexOf("Solaris".toLowerCase()) != -1)
			osType = VMSystem.SOLARIS;
		else if (osName.toLowerCase().indexOf("Suse".toLowerCase()) != -1)
			osType = VMSystem.SUSE;
		else if (osName.toLowerCase().indexOf("Linux".toLowerCase()) != -1)
			osType = VMSystem.LINUX;
		else if (osName.toLowerCase().indexOf("FreeBSD".toLowerCase()) != -1)
			osType = VMSystem.FREEBSD;
				
		// The booleans are true only for poweredOn and green, and the enum values themselves are
		// stored as ordinals.
		VMSystem vmSystem = new VMSystem(
				name,
				vmMOR,  
				ipAddress,
				osType,
				osName,
				cpuFreq,
				numCPUs,
				totalMem,
				usedMem,
				maxMem,
				toolsString,
				powerState.ordinal(),
				status.ordinal(),
				powerState == VirtualMachinePowerState.poweredOn ? true : false,
				status == ManagedEntityStatus.green ? true : false,
				hostMOR,
				vnc_enable,
				vnc_port,
				vnc_pass,
				index);
		
		return vmSystem;
	}
	
	/**
	 * Older variant that fetches every VM in one PropertyCollector call, using a hand-built
	 * traversal from the root folder through datacenters, VM folders and vApps. Unlike
	 * getVMSystems it does not sort or renumber the list, and the copy loop adds a ': k' suffix to
	 * each name.
	 */
	public synchronized VMSystem[] getVMSystemsOld(VMError error)
	{
		Log.d(TAG, "Start retrieving VMSystems (getVMSystems)");
		// Simple way to preventing VCenter from being pounded
		if (VCenterInterface.vmsNeedUpdate() == false)
		{
			Log.d(TAG, "VM: return cached info");
			return mVMSystems;
		}
		
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Cannot retrieve VM systems: Not connected.");	
				mVMSystems = new VMSystem[0];
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return mVMSystems;
			}
		}
		
		Log.d(TAG, "VM: get data from server");
		
		ServiceInstance si = VCenterInterface.getInstance();
        // vApps are walked two ways: vAppToVM reaches their VMs and vAppToVApp their child
        // resource pools, and the latter recurses through both selections.
        TraversalSpec vAppToVM= new TraversalSpec();
        vAppToVM.setName("vAppToVM");
        vAppToVM.setType("VirtualApp");
        vAppToVM.setPath("vm");

        // TraversalSpec to get to sub resource pools from a vApp
        TraversalSpec vAppToVApp = new TraversalSpec();
        vAppToVApp.setName("vAppToVApp");
        vAppToVApp.setType("VirtualApp");
        vAppToVApp.setPath("resourcePool");

        // Get all vApps level vApps
        SelectionSpec vAppRecursion = new SelectionSpec();
        vAppRecursion.setName("vAppToVApp");

        // Get all VMs under a vApp
        SelectionSpec vmInVApp = new SelectionSpec();
        vmInVApp.setName("vAppToVM");

        // Setup the all the SelectionSpecs for vApps
        SelectionSpec[] vAppToVMSS = { vAppRecursion, vmInVApp };
        vAppToVApp.setSelectSet(vAppToVMSS);

        // Refers by name to the VisitFolders spec defined below, which lets the folder traversal
        // recurse into itself.
        SelectionSpec sSpec = new SelectionSpec();
        sSpec.setName("VisitFolders");

        //Traversal to get to the vmFolder from DataCenter
        TraversalSpec dataCenterToVMFolder = new TraversalSpec();
        dataCenterToVMFolder.setName("DataCenterToVMFolder");
        dataCenterToVMFolder.setType("Datacenter");
        dataCenterToVMFolder.setPath("vmFolder");
        dataCenterToVMFolder.setSkip(false);
        SelectionSpec[] sSpecs = new SelectionSpec[] { sSpec };
        dataCenterToVMFolder.setSelectSet(sSpecs);

        //TraversalSpec to get to the DataCenter from rootFolder
        TraversalSpec traversalSpec = new TraversalSpec();
        // Root of the walk: from a folder's childEntity it recurses into subfolders, into
        // datacenters' VM folders and into vApps.
        traversalSpec.setName("VisitFolders");
        traversalSpec.setType("Folder");
        traversalSpec.setPath("childEntity");
        traversalSpec.setSkip(false);
        SelectionSpec[] sSpecArr = new SelectionSpec[] { sSpec, dataCenterToVMFolder, vAppToVM, vAppToVApp };
        traversalSpec.setSelectSet(sSpecArr);

        //PropertySpec to specify properties of VirtualMachine MO to retrieve
        PropertySpec propertySpec = new PropertySpec();
        ObjectSpec objectSpec = new ObjectSpec();
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertySpec.setType("VirtualMachine");
        propertySpec.setAll(true);
        // The list of things we want to retrieve from the data center
        
        String toolPropName = "guest.toolsStatus";
    	String toolPropNameExtra = "guest.toolsStatus";
    	// Same version switch for the tool property names as in getVMSystemFromManagedEntity.
    	if (VCenterInterface.isVer4())
    	{
    		toolPropName = "guest.toolsVersionStatus";
    		toolPropNameExtra = "guest.toolsRunningStatus";
    	}
    	
        propertySpec.setPathSet(
        		new String[]{
        				"name", // 0
                		"summary.overallStatus", //1
                		"summary.vm", // 2
                		"runtime.powerState", // 3
                		"runtime.host", // 4
                		"config.hardware", // 5
                		"config.guestFullName", // 6
                		"summary.quickStats.guestMemoryUsage", // 7
                		"summary.quickStats.hostMemoryUsage", // 8
                		"summary.quickStats.overallCpuUsage", // 9
                		"resourcePool", // 10
                		"guest.toolsVersion", // 11
                		"guest.guestFullName", // 12
                		"guest.ipAddress", // 13
                		"config.extraConfig",
                		toolPropName, // 15
                		toolPropNameExtra // 16
                		});
        
        try 
        {
	        objectSpec.setObj(si.getRootFolder().getMOR());
	        // Skip on the root object means the root folder's own properties are not reported,
	        // only those of objects reached through the traversal.
	        objectSpec.setSkip(true);
	        objectSpec.setSelectSet(new SelectionSpec[] { traversalSpec });
	        propertyFilterSpec.setPropSet(new PropertySpec[] { propertySpec });
	        propertyFilterSpec.setObjectSet(new ObjectSpec[] { objectSpec });
	        PropertyCollector pc = si.getPropertyCollector();
	        ObjectContent[] ocary = pc.retrieveProperties(new PropertyFilterSpec[] { propertyFilterSpec });
	        // multi is 1, so one VMSystem is built per returned object; a larger value would
	        // repeat each VM under names ending in ': 0', ': 1' and so on.
	        int multi = 1;
	        mVMSystems = new VMSystem[ocary.length*multi];
	        for (int i = 0; i < ocary.length; i++)
	        {
	        	String name = "";
	        	String osName = "";
	        	String osNameConfig = "";
	        	int osType = VMSystem.UNKNOWN;
	        	String ipAddress = "";
	        	ManagedEntityStatus status = ManagedEntityStatus.gray;
	        	VirtualMachinePowerState powerState = VirtualMachinePowerState.poweredOff;
	        	ManagedObjectReference vmMOR = null;
	        	ManagedObjectReference hostMOR = null;
	        	String vmTools = "";
	        	String toolsRunningStatus = "";
	    		String toolsVersionStatus = "";
	        	int cpuFreq = 0;
	        	int maxMem = 0;
	        	int usedMem = 0;
	        	int totalMem = 0;
	        	int numCPUs = 0;
	        	String vnc_port = "";
	    		String vnc_pass = "";
	    		boolean vnc_enable = false;
	        	
	        	// Each ObjectContent carries only the properties the server returned, so locals
	        	// that are never set keep the defaults above.
	        	DynamicProperty[] dps = ocary[i].getPropSet();
	        	
	        	for (int j = 0; j < dps.length; j++)
	        	{
	        		DynamicProperty dp = dps[j];
	        		Log.d(TAG, "Getting " + dp.getName());
	        		
	        		if (dp.name.equalsIgnoreCase("name"))
	        			name = (String)dp.getVal();
	        		else if (dp.name.equalsIgnoreCase("guest.ipAddress"))
	        			ipAddress = (String)dp.val;
	        		else if (dp.name.equalsIgnoreCase("summary.overallStatus"))
	        			status = (ManagedEntityStatus)dp.val;
	        		else if (dp.name.equalsIgnoreCase("guest.guestFullName"))
	        			osName = (String)dp.val;
	        		else if (dp.name.equalsIgnoreCase("config.guestFullName"))
	        			osNameConfig = (String)dp.val;
	        		else if (dp.name.equalsIgnoreCase("runtime.powerState"))
	        			powerState = (VirtualMachinePowerState)dp.val;
	        		else if (dp.name.equalsIgnoreCase("guest.toolsVersion"))
	        			vmTools += (String)dp.val;
	        		
	        		// version 4
	        		else if (dp.name.equalsIgnoreCase("guest.toolsVersionStatus"))
	        			toolsVersionStatus = (String)dp.val;
	        		else if (dp.name.equalsIgnoreCase("guest.toolsRunningStatus"))
	        			toolsRunningStatus = (String)dp.val;
	        		
	        		// version 2.x
	        		else if (dp.name.equalsIgnoreCase("guest.toolsStatus"))
	        		{
	        			VirtualMachineToolsStatus toolstatus = (VirtualMachineToolsStatus)dp.val;
	        			if (toolstatus == VirtualMachineToolsStatus.toolsNotInstalled)
	        				vmTools += " not installed";
						else if (toolstatus == VirtualMachineToolsStatus.toolsNotRunning)
							vmTools += " not running";
						else if (toolstatus == VirtualMachineToolsStatus.toolsOk)
							vmTools += " running";
						else
							vmTools += " needs upgrade";
	        		}
	        		else if (dp.name.equalsIgnoreCase("config.hardware"))
	        		{
	        			VirtualHardware hw = (VirtualHardware)dp.val;
	        			numCPUs = hw.numCPU;
	        			totalMem = hw.memoryMB;
	        		}
	        		else if (dp.name.equalsIgnoreCase("summary.quickStats.overallCpuUsage"))
	        			cpuFreq = (Integer)dp.val;
	        		else if (dp.name.equalsIgnoreCase("summary.quickStats.guestMemoryUsage"))
	        			maxMem = (Integer)dp.val;
	        		else if (dp.name.equalsIgnoreCase("summary.quickStats.hostMemoryUsage"))
	        			usedMem = (Integer)dp.val;
	        		else if (dp.name.equalsIgnoreCase("runtime.host"))
	        			hostMOR = (ManagedObjectReference)dp.val;
	        		else if (dp.name.equalsIgnoreCase("summary.vm"))
	        			vmMOR = (ManagedObjectReference)dp.val;
	        		else if (dp.name.equalsIgnoreCase("config.extraConfig"))
	        		{
	        			// Here extraConfig arrives wrapped as an ArrayOfOptionValue, unlike the
	        			// plain OptionValue[] that getPropertiesByPaths yields in
	        			// getVMSystemFromManagedEntity.
	        			ArrayOfOptionValue ovs = (ArrayOfOptionValue)dp.val;
	        			for (int k = 0; k < ovs.getOptionValue().length; k++)
	        			{
	        				if (ovs.getOptionValue(k).getKey().equalsIgnoreCase("RemoteDisplay.vnc.enabled"))
	        				{
	        					String enable = (String)ovs.getOptionValue(k).getValue();
	        					if (enable.equalsIgnoreCase("true") == true)
	        						vnc_enable = true;
	        					else
	        						vnc_enable = false;
	        				}
	        				else if (ovs.getOptionValue(k).getKey().equalsIgnoreCase("RemoteDisplay.vnc.port"))
	        				{
	        					vnc_port = (String)ovs.getOptionValue(k).getValue();
	        				}
	        				else if (ovs.getOptionValue(k).getKey().equalsIgnoreCase("RemoteDisplay.vnc.password"))
	        				{
	        					vnc_pass = (String)ovs.getOptionValue(k).getValue();
	        				}
	        			}
	        		}
	        	}	
	        	
	        	// New tools reporting
	    		String toolsString = "";
	    		if (toolsVersionStatus.equalsIgnoreCase(VMData.TOOLS_NOT_INSTALLED) == true)
	    		{
	    			toolsString += "Not installed";
	    		}
	    		else
	    		{
	    			if ((vmTools != null) && (vmTools.length() != 0))
	    				toolsString += vmTools;
	    			else
	    				toolsString += "Unkown ver.";
	    			
	    			if (toolsVersionStatus.equalsIgnoreCase(VMData.TOOLS_NOT_MANAGED) == true)
	    				toolsString += ", unmanaged";
	    			else if (toolsVersionStatus.equalsIgnoreCase(VMData.TOOLS_NEED_UPGRADE) == true)
	    				toolsString += ", need upgrade";
	    			else if (toolsVersionStatus.equalsIgnoreCase(VMData.TOOLS_CURRENT) == true)
	    				toolsString += ", at curr. ver.";
	    			
	    			if (toolsRunningStatus.equalsIgnoreCase(VMData.TOOLS_NOT_RUNNING) == true)
	    				toolsString += ", not running";
	    			else if (toolsRunningStatus.equalsIgnoreCase(VMData.TOOLS_RUNNING) == true)
	    				toolsString += ", running";
	    			else if (toolsRunningStatus.equalsIgnoreCase(VMData.TOOLS_SCRIPT_EXEC) == true)
	    				toolsString += ", executing scripts";
	    		}
	    		
	        	if (osName.length() == 0)
					osName = osNameConfig;

				// Detect OS
				if (osName.toLowerCase().indexOf("Windows".toLowerCase()) != -1)
					osType = VMSystem.WINDOWS;
				else if (osName.toLowerCase().indexOf("Centos".toLowerCase()) != -1)
					osType = VMSystem.CENTOS;
				else if (osName.toLowerCase().indexOf("Red Hat".toLowerCase()) != -1)
					osType = VMSystem.RED_HAT;
				else if (osName.toLowerCase().indexOf("Ubuntu".toLowerCase()) != -1)
					osType = VMSystem.UBUNTU;
				else if (osName.toLowerCase().indexOf("Debian".toLowerCase()) != -1)
					osType = VMSystem.DEBIAN;
				else if (osName.toLowerCase().indexOf("Solaris".toLowerCase()) != -1)
					osType = VMSystem.SOLARIS;
				else if (osName.toLowerCase().indexOf("Suse".toLowerCase()) != -1)
					osType = VMSystem.SUSE;
				else if (osName.toLowerCase().indexOf("Linux".toLowerCase()) != -1)
					osType = VMSystem.LINUX;	
				else if (osName.toLowerCase().indexOf("FreeBSD".toLowerCase()) != -1)
					osType = VMSystem.FREEBSD;
				
				for (int k = 0; k < multi; k++)
				{
					// The index i*multi+k keeps the array dense; with multi = 1 it is just i, and
					// the name becomes, for example, 'web01: 0'.
					mVMSystems[i*multi+k] = new VMSystem(
		    				name + ": " + k,
		            		vmMOR,  
		            		ipAddress,
		            		osType,
		            		osName,
		    				cpuFreq,
		    				numCPUs,
		    				totalMem,
		    				usedMem,
		    				maxMem,
		    				toolsString,
		    				powerState.ordinal(),
		    				status.ordinal(),
		    				powerState == VirtualMachinePowerState.poweredOn ? true : false,
		    				status == ManagedEntityStatus.green ? true : false,
		    				hostMOR,
		    				vnc_enable,
		    				vnc_port,
		    				vnc_pass,
		    				i*multi+k);
				}
	        }
        } 
        catch (Exception e) 
        {
        	mVMSystems = new VMSystem[0];
			Log.d(TAG, "Error getting VMs " + e);
			handleError();
	    	
			error.hasErrors();
			error.setDesc(
					VMData.getString(R.string.virtual_machine_exception) + 
					" " +
					getExceptionName(e));
			
			return mVMSystems;
		}
        
		// Flag we have an update
		VCenterInterface.setVmsNeedUpdate(false);
		
		return mVMSystems;
	}
	
	/**
	 * A third variant, not synchronized, that loads each VM's config, guest, runtime and summary
	 * through separate managed-object calls. It leaves the VM MOR null and VNC off, and recognises
	 * only Windows, CentOS and Linux. On an exception it returns null while mVMSystems keeps the
	 * array it was filling.
	 */
	public VMSystem[] getVMSystemsComplete()
	{
		Log.d(TAG, "Start retrieving VMSystems (getVMSystemsComplete)");
		// Simple way to preventing VCenter from being pounded
		if (VCenterInterface.vmsNeedUpdate() == false)
			return mVMSystems;
		
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Cannot retrieve VM systems: Not connected.");	
				mVMSystems = new VMSystem[0];
				return mVMSystems;
			}
		}

		ServiceInstance si = VCenterInterface.getInstance();
		if (si == null)
		{
			Log.e(TAG, "Cannot retrieve VM systems: Bad instance.");
			mVMSystems = new VMSystem[0];
			return mVMSystems;
		}
		
		Folder rootFolder = si.getRootFolder();
		try 
		{
			InventoryNavigator iNav = new InventoryNavigator(rootFolder);
			// A search by type name alone walks the whole inventory below the root.
			ManagedEntity[] mes = iNav.searchManagedEntities("VirtualMachine");
			if ((mes == null) || (mes.length == 0) )
			{
				Log.v(TAG, "Got 0 VM systems.");
				mVMSystems = new VMSystem[0];
				return mVMSystems;
			}
			
			mVMSystems = new VMSystem[mes.length];
			Log.d(TAG, "There are " + mes.length + " VM systems.");
			
			for (int i = 0; i < mes.length; i++)
			{
				Log.d(TAG, "Populate VM: " + i);
				VirtualMachine vm = (VirtualMachine) mes[i];
				VirtualMachineConfigInfo vminfo = vm.getConfig();
				vm.getResourcePool();
			
				String osName = vminfo.getGuestFullName();
				int osType = VMSystem.UNKNOWN;
				// Placeholders shown when the tools report no IP address or no version.
				String ipAddress = "unknown";
				String vmTools = "No tools";

				// Detect OS
				if (osName.toLowerCase().indexOf("Windows".toLowerCase()) != -1)
					osType = VMSystem.WINDOWS;
				else if (osName.toLowerCase().indexOf("Centos".toLowerCase()) != -1)
					osType = VMSystem.CENTOS;
				else if (osName.toLowerCase().indexOf("Linux".toLowerCase()) != -1)
					osType = VMSystem.LINUX;

				Log.d(TAG, "Set OS to: " + osName + " to: " + osType);
				
				if (vm.getGuest().getIpAddress() != null)
					ipAddress = vm.getGuest().getIpAddress();
				
				if (vm.getGuest().getToolsVersion() != null)
					vmTools = vm.getGuest().getToolsVersion();

				
				VirtualMachinePowerState power = vm.getRuntime().getPowerState();
				// CPU here is overallCpuDemand, not the overallCpuUsage used by the other loaders.
				int cpuFreq = vm.getSummary().getQuickStats().getOverallCpuDemand();
				int maxMem = vm.getSummary().getQuickStats().getGuestMemoryUsage();
				int usedMem = vm.getSummary().getQuickStats().getHostMemoryUsage();
				int totalMem = vminfo.getHardware().getMemoryMB();
				int numCPUs = vminfo.getHardware().getNumCPU();
				ManagedEntityStatus status = vm.getSummary().getOverallStatus();
				
			
				mVMSystems[i] = new VMSystem(
						vm.getName(),
						null,  
						ipAddress,
						osType,
						osName,
						cpuFreq,
						numCPUs,
						totalMem,
						usedMem,
						maxMem,
						vmTools,
						power.ordinal(),
						status.ordinal(),
						power == VirtualMachinePowerState.poweredOn ? true : false,
						status == ManagedEntityStatus.green ? true : false,
						vm.getSummary().getRuntime().getHost(),
						false,
						"",
						"",
						i);
				Log.d(TAG, "Done with system: " + i + " name: " + vm.getName());
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Cannot retrieve VM system: Exception in Inventory Navigator " + e);
			return null;
		}
	
		VCenterInterface.setVmsNeedUpdate(false);
		
		Log.d(TAG, "Done retrieving VM systems. Found: " + mVMSystems.length + " systems");
		
		return mVMSystems;
	}
	
	/**
	 * Returns up to STATS_VALUES of the latest events, filtered to one entity when mor is given
	 * and unfiltered otherwise. With no events it returns a single 'No Events' placeholder, but a
	 * failed connection or an exception returns an empty array instead.
	 */
	public synchronized DeviceEvent[] getEvents(ManagedObjectReference mor, VMError error)
	{		
		DeviceEvent[] resp = new DeviceEvent[1];
		resp[0] = new DeviceEvent("No Events", Calendar.getInstance());
		
		// If we are not connected, try to connect. If still not - return
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Cannot events: Not connected.");
				
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return new DeviceEvent[0];
			}
		}
		
		ServiceInstance si = VCenterInterface.getInstance();
        
		try 
		{		
			EventFilterSpecByEntity evSpecByOneEntity = null;
  		    if(mor!=null)
  		    {
  		    	evSpecByOneEntity = new EventFilterSpecByEntity();
  		    	evSpecByOneEntity.setEntity(mor);
  		    	// Recursion 'self' limits the events to the entity itself, not its children.
  		    	evSpecByOneEntity.setRecursion(EventFilterSpecRecursionOption.self);
  		    }

  		    EventManager eventManager = si.getEventManager();
            EventFilterSpec evfs = new EventFilterSpec();
            if(evSpecByOneEntity!=null)
            	evfs.setEntity(evSpecByOneEntity); 
            
            // The collector is created, read for its latest page and destroyed right away, so each
            // call uses a fresh collector on the server.
            EventHistoryCollector ehc =  eventManager.createCollectorForEvents(evfs);
            ehc.setCollectorPageSize(STATS_VALUES);
            // The latest page holds at most the page size set just before.
            Event[] events = ehc.getLatestPage();
            ehc.destroyCollector();
            
            if (events != null && events.length != 0)
            {
            	resp = new DeviceEvent[events.length];
            	for (int i = 0; i < events.length; i++)
				{
					Calendar c = events[i].getCreatedTime();
					Log.d(TAG, c.getTime().toLocaleString());
					// The formatted message becomes the row's name, and its text stays null.
					resp[i] = new DeviceEvent(events[i].getFullFormattedMessage(), c);
				}
            }
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Exception in getting recent events" + e);
			handleError();
			
			error.hasErrors();
			error.setDesc(VMData.getString(R.string.events_exception) + " " + getExceptionName(e));
			
			return new DeviceEvent[0];
		}

		return resp;
	}
	
	/**
	 * Lists the alarms currently triggered on the entity (the root folder when mor is null), one
	 * DeviceAlarm each with name, description, acknowledged flag and the alarm definition's
	 * last-modified time. Returns an empty array when none are triggered, when the connection
	 * fails or on any exception.
	 */
	public synchronized DeviceEvent[] getVMAlarms(ManagedObjectReference mor, VMError error)
	{
		Log.d(TAG, "Get VM alarms for mor: " + mor);
		
		// If we are not connected, try to connect. If still not - return
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Cannot events: Not connected.");
				
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return new DeviceEvent[0];
			}
		}
		
		ServiceInstance si = VCenterInterface.getInstance();
        
		try 
		{		
			if (mor == null)
				mor = si.getRootFolder().getMOR();
			
			ManagedEntity me = new ManagedEntity(si.getServerConnection(), mor);
			AlarmState[] aStates = me.getTriggeredAlarmState();
			if (aStates != null && aStates.length != 0)
            {
            	DeviceEvent[] resp = new DeviceEvent[aStates.length];            	
            	for (int i = 0; i < aStates.length; i++)
            	{
            		// Starts as GREEN, so a status that matches none of the four tests below is
            		// shown as green.
            		int status = DeviceAlarm.GREEN;
            		ManagedEntityStatus alarmStatus = aStates[i].getOverallStatus();
            		
            		if (alarmStatus == ManagedEntityStatus.gray)
						status = DeviceAlarm.GRAY;
            		else if (alarmStatus == ManagedEntityStatus.green)
						status = DeviceAlarm.GREEN;
            		else if (alarmStatus == ManagedEntityStatus.red)
						status = DeviceAlarm.RED;
            		else if (alarmStatus == ManagedEntityStatus.yellow)
						status = DeviceAlarm.YELLOW;
            		
            		// Costs one extra server call per alarm to read its definition.
            		Alarm alarm = new Alarm(si.getServerConnection(), aStates[i].getAlarm());
            		AlarmInfo alarmInfo = alarm.getAlarmInfo();            		
					
					// The time shown is when the alarm definition was last modified, not when the
					// alarm triggered.
					Calendar c = alarmInfo.getLastModifiedTime();
					String name = "";
					String text = "";
					
					if (alarmInfo.name != null && alarmInfo.name.length() != 0)
						name = alarmInfo.name;
					
					if (alarmInfo.description != null && alarmInfo.description.length() != 0)
						text = alarmInfo.description;
					
					resp[i] = new DeviceAlarm(
													name,
													text, 
													aStates[i].acknowledged,
													c, 
													status,
													me,
													alarm,
													i);
            	}
				return resp;
            }
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Exception in getting recent events" + e);
			handleError();
			
			error.hasErrors();
			error.setDesc(VMData.getString(R.string.alarms_exception) + " " + getExceptionName(e));
			
			// send back an empty DeviceEvent
			return new DeviceEvent[0];
		}

		// send back an empty DeviceEvent
		return new DeviceEvent[0];
	}
	
	/**
	 * Fetches up to STATS_VALUES of the latest tasks for one entity, or for all entities when mor
	 * is null, stores them in mVMTasks and returns that array. Unlike the other fetchers, a failed
	 * connection here does not call handleError. An exception returns a new empty array while
	 * mVMTasks keeps its previous content.
	 */
	public synchronized DeviceEvent[] getTasks(ManagedObjectReference mor, VMError error)
	{
		Log.d(TAG, "Get VM tasks for mor: " + mor);
		
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Cannot retrieve VM systems: Not connected.");	
				mVMTasks = new DeviceEvent[0];
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return mVMTasks;
			}
		}
		
		ServiceInstance si = VCenterInterface.getInstance();
		
		try 
		{
			TaskFilterSpecByEntity evSpecByOneEntity = null;
  		    if(mor!=null)
  		    {
  		    	evSpecByOneEntity = new TaskFilterSpecByEntity();
  		    	evSpecByOneEntity.setEntity(mor);
  		    	evSpecByOneEntity.setRecursion(TaskFilterSpecRecursionOption.self);
  		    }

  		    TaskManager taskManager = si.getTaskManager();
            TaskFilterSpec tfs = new TaskFilterSpec();
            if(evSpecByOneEntity!=null)
            	tfs.setEntity(evSpecByOneEntity); 
            
            TaskHistoryCollector thc =  taskManager.createCollectorForTasks(tfs);
            thc.setCollectorPageSize(STATS_VALUES);
            
            TaskInfo[] tasks = thc.getLatestPage();
            thc.destroyCollector();
            Log.d(TAG, "Found " + (tasks == null ? 0 : tasks.length) + " tasks");
            
            if (tasks == null || tasks.length == 0)
            {
            	mVMTasks = new DeviceEvent[0];
            }
            else
            {
            	mVMTasks = new DeviceEvent[tasks.length];
            	for (int i = 0; i < tasks.length; i++)
            	{
            		Calendar time = tasks[i].getStartTime();
            		// A queued task has not started yet, so it shows when it was queued.
            		if (time == null)
            			time = tasks[i].getQueueTime();
            		// Without a description the text is 'entityName, entityType', for example
            		// 'web01, VirtualMachine'. With a mor the type comes from it; otherwise it
            		// comes from the task's own entity.
            		String desc;
            		if (tasks[i].getDescription() != null)
            			desc = tasks[i].getDescription().toString();
            		else
            		{
            			if (mor != null)
		    	        {
		            		String entityType = mor.getType();
		            		String e = tasks[i].getEntityName();
		            		desc = e + ", " + entityType;
		    	        }
		            	else
		            	{
		            		String entityType = tasks[i].getEntity().getType();
		            		String e = tasks[i].getEntityName();
		            		desc = e + ", " + entityType;
		            	}
            		}
            	
            		TaskInfoState state = tasks[i].getState();
					mVMTasks[i] = new VMTask(
							tasks[i].getName(), 
							desc, 
							state, 
							time);
					Log.d(TAG, "Add task: " + mVMTasks[i].getName());
            	}
            }
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Exception in getting recent tasks: " + e);
			e.printStackTrace();
			
			handleError();
			error.hasErrors();
	    	error.setDesc(VMData.getString(R.string.task_exception) + " " + getExceptionName(e));
	    	
	    	return new DeviceEvent[0];
		}
		
		Log.d(TAG, "Return " + mVMTasks.length + " tasks");
		
		return mVMTasks;
	}
	
	/**
	 * Returns the cached datacenters unless VCenterInterface marks them stale; otherwise it lists
	 * every Datacenter under the root folder and keeps each one's host folder for lazy host
	 * loading. The list is not sorted, and on an exception an empty array is returned and the
	 * stale flag stays set.
	 */
	public synchronized DatacenterInfo[] getDatacenters(VMError error)
	{
		Log.d(TAG, "Start retrieving VMSystems (getVMSystems)");
		if (VCenterInterface.datacentersNeedUpdate() == false)
		{
			Log.d(TAG, "VM: return cached info");
			return mDatacenters;
		}
		
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Cannot retrieve VM systems: Not connected.");	
				mDatacenters = new DatacenterInfo[0];
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return mDatacenters;
			}
		}
		
		Log.d(TAG, "VM: get data from server");
		
		ServiceInstance si = VCenterInterface.getInstance();
    	try 
    	{
    		InventoryNavigator navigator = new InventoryNavigator(si.getRootFolder());
    	    ManagedEntity[] dcs = navigator.searchManagedEntities(
    	    		new String[][] {{"Datacenter","name","hostFolder"},}, true);
    	    
    	    mDatacenters = new DatacenterInfo[dcs.length];
    	    for (int i = 0; i < dcs.length; i++)
    	    {
    	    	Log.d(TAG, "Datacenter[" + i + "]=" + dcs[i].getName());  	 
    	    	Datacenter dc = (Datacenter)dcs[i];
    	    	// Each entry's index is its position in the search result, since datacenters are
    	    	// not sorted.
    	    	mDatacenters[i] = new DatacenterInfo( dcs[i].getName(), dc.getHostFolder(), i);  	
    	    }
		} 
        catch (Exception e) 
        {
        	handleError();
			
			error.hasErrors();
	    	error.setDesc(e.toString());
	    	
	    	return new DatacenterInfo[0];
		}
        
        VCenterInterface.setDatacentersNeedUpdate(false);
		
		return mDatacenters;
	}

	/** Gets the hosts found below the given folder.
     */
	HostInfo[] getHostSystemsFromFolder(Folder folder, VMError error, AbstractSystemActivity.RefreshDataTask task)
    {
    	// A null folder yields an empty array without touching the VMError.
    	if (folder == null)
    		return new HostInfo[0];
    	
    	try 
    	{
    		InventoryNavigator navigator = new InventoryNavigator(folder);
    	    ManagedEntity[] hosts = navigator.searchManagedEntities(
    	    		new String[][] {{"HostSystem","name"},}, true);

    	    if (hosts == null || hosts.length == 0)
    	    	return new HostInfo[0];
    	    
    	    // Each host costs one more getPropertiesByPaths call, and progress goes to the task as
    	    // (i+1)*100/numOfHosts.
    	    HostInfo[] hi = new HostInfo[hosts.length];
    	    int numOfHosts = hosts.length;
    	    
    	    for (int i = 0; hosts != null && i < hosts.length; i++)
    	    {
    	    	// Unlike the VM path list this one has no version switch; paths the server does
    	    	// not return are skipped by the null check below.
    	    	String propString[] = new String[]
   	    			{
	    	    			"name", // 0
	    	    			"summary.hardware.vendor", // 1
	    	    			"summary.hardware.model", // 2
	    	    			"summary.hardware.numCpuCores", // 3
	    	    			"summary.hardware.cpuModel", // 4
	    	    			"summary.hardware.numNics", // 5
	    	    			"summary.overallStatus",  // 6
	    	    			"summary.quickStats.overallCpuUsage", // 7
	    	    			"summary.quickStats.overallMemoryUsage", // 8
	    	    			"runtime.powerState", // 9
	    	    			"summary.host", // 10
	    	    			"config.network.vnic", // 11
	    	    			"config.network.consoleVnic", // 12
	    	    			"config.product.productLineId" // 13
	    	    			};
	    	    Hashtable<?, ?> hostProps = hosts[i].getPropertiesByPaths(propString);
	    	    
	    	    String name = "";
	        	String ip = "";
	        	String ipV6 = "";
	        	String vendor = "";
	        	String model = "";
	        	String cpuModel = "";
	        	ManagedEntityStatus status = ManagedEntityStatus.gray;
	        	HostSystemPowerState powerState = HostSystemPowerState.poweredOff;
	        	short numCPUs = 0;
	        	int maxCpu = 0;
	        	int maxMem = 0;
	        	ManagedObjectReference hostMOR = null;
	        	int numNics = 0;
	        	
	        	// First check if there are initial settings
	    		for (int j = 0; j < propString.length; j++)
	    		{
	    			Log.d(TAG, "Getting " + propString[j]);
	    			if (hostProps.get(propString[j]) == null)
	    			{
	    				Log.d(TAG, propString[j] + " is null:");
	    				continue;
	    			}
	    			
	    			// numCpuCores arrives as a Short, and numNics and the usage figures as
	    			// Integers. A different boxed type would throw, and the outer catch would then
	    			// turn the whole host list into an empty array.
	    			if (propString[j].equalsIgnoreCase("name"))
	    				name = (String)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("summary.hardware.vendor"))
	    				vendor = (String)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("summary.hardware.model"))
	    				model = (String)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("summary.hardware.cpuModel"))
	    				cpuModel = (String)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("summary.quickStats.overallCpuUsage"))
	    				maxCpu = (Integer)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("summary.quickStats.overallMemoryUsage"))
	    				maxMem = (Integer)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("summary.hardware.numCpuCores"))
	    				numCPUs = (Short)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("summary.host"))
	    				hostMOR = (ManagedObjectReference)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("summary.hardware.numNics"))
	    				numNics = (Integer)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("runtime.powerState"))
	    				powerState = (HostSystemPowerState)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("summary.overallStatus"))
	    				status = (ManagedEntityStatus)hostProps.get(propString[j]);
	    			else if (propString[j].equalsIgnoreCase("config.network.consoleVnic"))
	    			{
	    				// The console vnic comes after config.network.vnic in the array, so when
	    				// it is present its address replaces the one taken from the Management
	    				// port group.
	    				try
	    				{
	    					Log.d(TAG, hostProps.get(propString[j]).toString());
	    					HostVirtualNic[] hvnics = (HostVirtualNic[])hostProps.get(propString[j]);
	    					for (int k = 0; hvnics != null && k < hvnics.length; k++)
	    					{
	    						ip = hvnics[0].getSpec().getIp().getIpAddress();
	    						if (hvnics[k].getSpec().getIp().getIpV6Config() != null)
	    							ipV6 = hvnics[k].getSpec().getIp().getIpV6Config().getIpV6Address().toString();
	    					}
	    				}
	    				catch (Exception e)
	    				{
	    					Log.d(TAG, "Can not extract consoleVnic: " + e);
	    				}
	    				
	    			}
	    			else if (propString[j].equalsIgnoreCase("config.network.vnic"))
	    			{
	    				// Among the ordinary vnics only those whose port group name contains
	    				// 'Management' supply the address, and the last such vnic wins. Extraction
	    				// errors are logged and leave the address empty instead of failing the
	    				// host.
	    				try
	    				{
	    					HostVirtualNic[] hvnics = (HostVirtualNic[])hostProps.get(propString[j]);
	    					for (int k = 0; hvnics != null && k < hvnics.length; k++)
	    					{
	    						if (hvnics[k].getPortgroup().indexOf("Management") != -1)
	    						{
	    							ip = hvnics[k].getSpec().getIp().getIpAddress();
	    							if (hvnics[k].getSpec().getIp().getIpV6Config() != null)
	    								ipV6 = hvnics[k].getSpec().getIp().getIpV6Config().getIpV6Address().toString();
	    						}
	    					}
	    				}
	    				catch (Exception e)
	    				{
	    					Log.d(TAG, "Can not extract config.network.vnic: " + e);
	    				}
	    			}
	    		}
	    		
	    		// name is passed for both the display name and the host name; status and power go
	    		// in as ordinals plus green and poweredOn flags.
	    		hi[i] = new HostInfo(
	    				name,
	    				hostMOR,
	    				ip,
	    				ipV6,
	    				name,
	    				vendor, 
	        			model,
	        			cpuModel,
	        			status.ordinal(), 
	        			maxCpu,
	        			maxMem, 
	        			numCPUs,
	        			numNics,
	        			powerState.ordinal(), 
	        			status == ManagedEntityStatus.green ? true : false, 
	        			powerState == HostSystemPowerState.poweredOn ? true : false,
	        			i);
	        	if (task != null)
	        		task.updateStatus((i+1)*100/numOfHosts);
	        }
	        
	        return hi;
		} 
        catch (Exception e) 
        {
        	e.printStackTrace();
        	Log.d(TAG, "Error getting Hosts " + e);
        	
        	handleError();
			
			error.hasErrors();
	    	error.setDesc(VMData.getString(R.string.host_exception) + " " + getExceptionName(e));
	    	
	    	return new HostInfo[0];
		}
    }
	
	/**
	 * Reads the host cache without refreshing it, so it only works after getHostSystems has filled
	 * mHosts. An index past the end sets the error and returns null.
	 */
	public HostInfo getHostSystem(int index, VMError error)
	{
		if (mHosts == null || index > mHosts.length - 1)
		{
			handleError();
			error.hasErrors();
	    	error.setDesc(VMData.getString(R.string.host_exception));
	    	
	    	return null;
		}
		else
			return mHosts[index];
	}
	
	/**
	 * Returns the cached hosts unless VCenterInterface marks them stale; otherwise it collects
	 * every host under the root folder, sorts them by name and renumbers them. The stale flag is
	 * cleared only when at least one host came back, so an empty or failed result is fetched again
	 * on the next call.
	 */
	public synchronized HostInfo[] getHostSystems(VMError error, AbstractSystemActivity.RefreshDataTask task)
	{
		Log.d(TAG, "Start retrieving Hosts");
		if (VCenterInterface.hostsNeedUpdate() == false)
		{
			Log.d(TAG, "Host: return cached info");
			return mHosts;
		}
		
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Cannot retrieve host: Not connected.");
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				handleError();
				return new HostInfo[0];
			}
		}
		
		Log.d(TAG, "Host: get data from server");
        
		ServiceInstance si = VCenterInterface.getInstance();
		mHosts = getHostSystemsFromFolder(si.getRootFolder(), error, task);
		
		// getHostSystemsFromFolder returns an array on every path, empty on failure, so the sort
		// always has an array to work on.
		Arrays.sort(mHosts);
    	
		if (mHosts.length > 0)
			VCenterInterface.setHostsNeedUpdate(false);
		
		for (int i = 0; i < mHosts.length; i++)
			mHosts[i].setIndex(i);
		
		return mHosts;
	}
	
	/**
	 * Lists every snapshot of the VM as a flat array in tree order, each with its name,
	 * description, creation time, snapshot MOR and position. A null mor or an exception gives an
	 * empty array.
	 */
	public synchronized VMSnapshot[] getVMSnapshots(ManagedObjectReference mor, VMError error)
	{
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Power: Not connected.");
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.snapshots_exception));
				
				return new VMSnapshot[0];
			}
		}
		
		ServiceInstance si = VCenterInterface.getInstance();
		if (mor != null)
		{
			try 
			{
				VirtualMachine vm = new VirtualMachine(si.getServerConnection(), mor);
				VirtualMachineSnapshotTree[] vmst = vm.getSnapshot().getRootSnapshotList();
				Vector<VirtualMachineSnapshotTree> snapshots = new Vector<VirtualMachineSnapshotTree>();
				listSnapshots(vmst, snapshots);
			
				VMSnapshot[] vmSnapshots = new VMSnapshot[snapshots.size()];
				for (int i = 0 ; i < snapshots.size(); i++)
				{
					VirtualMachineSnapshotTree vmst1 = snapshots.elementAt(i);
					Calendar c = vmst1.getCreateTime();
					vmSnapshots[i] = new VMSnapshot(									
									vmst1.getName(), 
									vmst1.getDescription(), 
									c, 
									vmst1.getSnapshot(),
									i);
				}
				
				return vmSnapshots;
			} 
			catch (Exception e) 
			{
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.snapshots_exception) + " " + getExceptionName(e));
			}
		}
		
		return new VMSnapshot[0];
	}
	
	/**
	 * Depth-first, with each parent before its children: roots A and D, with B under A and C under
	 * B, give A, B, C, D. It is static and synchronized, so it locks the class rather than the
	 * instance.
	 */
	public static synchronized void listSnapshots(VirtualMachineSnapshotTree[] vmst, Vector<VirtualMachineSnapshotTree> list) 
	{
		for (int i = 0; vmst != null && i < vmst.length; i++)
		{
		    VirtualMachineSnapshotTree node = vmst[i];
		    list.add(node);
		    VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
		    if(childTree!=null)
		          listSnapshots(childTree, list);
		}
	}
	
	/**
	 * Starts a snapshot without memory state and without quiescing, and returns the task without
	 * waiting. Returns null when mor is null, when the connection fails or on an exception.
	 */
	public Task addVMSnapshot(String name, String description, ManagedObjectReference mor, VMError error)
	{
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Snapshotsr: Not connected.");
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return null;
			}
		}
		
		Task task = null;
		ServiceInstance si = VCenterInterface.getInstance();
		if (mor != null)
		{
			try 
			{
				VirtualMachine vm = new VirtualMachine(si.getServerConnection(), mor);
				task = vm.createSnapshot_Task(
						name, 
						description, 
						false, 
						false);
			} 
			catch (Exception e) 
			{
				Log.d(TAG, "Exception: " + e);
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.create_snapshot_exception) + " " + getExceptionName(e));
			}
		}
		
		return task;
	}
	
	/**
	 * Reverts the VM to the snapshot whose MOR is given; the null argument leaves the choice of
	 * host to the server. It does not check the connection first.
	 */
	public Task invokeVMSnapshot(ManagedObjectReference mor, VMError error)
	{
		Task task = null;
		ServiceInstance si = VCenterInterface.getInstance();
			
		try 
		{
			VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(si.getServerConnection(), mor);
			task = snapshot.revertToSnapshot_Task(null);
		} 
		catch (Exception e) 
		{
			Log.d(TAG, "Exception: " + e);
			handleError();
			
			error.hasErrors();
			error.setDesc(VMData.getString(R.string.invoke_snapshot_exception) + " " + getExceptionName(e));
		}
		
		return task;
	}
	
	/**
	 * Removes only the given snapshot, keeping its children (false flag), and returns the task.
	 * Its catch does not call handleError.
	 */
	public Task removeVMSnapshot(ManagedObjectReference mor, VMError error)
	{
		Task task = null;
		ServiceInstance si = VCenterInterface.getInstance();
			
		try 
		{
			VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(si.getServerConnection(), mor);
			task = snapshot.removeSnapshot_Task(false);
		} 
		catch (Exception e) 
		{
			Log.d(TAG, "Exception: " + e);
			
			error.hasErrors();
			error.setDesc(VMData.getString(R.string.remove_snapshot_exception) + " " + getExceptionName(e));
		}
		
		return task;
	}
	
	/**
	 * Removes every snapshot of the VM in one task. Returns null when mor is null, when the
	 * connection fails or when the call throws.
	 */
	public Task removeAllVMSnapshots(ManagedObjectReference mor, VMError error)
	{
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Snapshotsr: Not connected.");
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return null;
			}
		}
		
		Task task = null;
		ServiceInstance si = VCenterInterface.getInstance();
		if (mor != null)
		{
			try 
			{
				VirtualMachine vm = new VirtualMachine(si.getServerConnection(), mor);
				task = vm.removeAllSnapshots_Task();
			} 
			catch (Exception e) 
			{
				Log.d(TAG, "Exception: " + e);
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.remove_snapshot_exception) + " " + getExceptionName(e));
			}
		}
		
		return task;
	}
	
	/**
	 * Starts a screenshot and returns the task without waiting; getImageUrl starts one the same
	 * way and then waits for the result path.
	 */
	public Task takeVMScreenshot(ManagedObjectReference mor, VMError error)
	{
		Task task = null;
		ServiceInstance si = VCenterInterface.getInstance();
		
		try 
		{
			VirtualMachine vm = new VirtualMachine(si.getServerConnection(), mor);			
			task = vm.CreateScreenshot_Task();			
			
		} 
		catch (Exception e) 
		{
			Log.d(TAG, "Exception: " + e);
			handleError();
			
			error.hasErrors();
			error.setDesc(VMData.getString(R.string.screenshot_exception) + " " + getExceptionName(e));
		}
		
		return task;
	}
	
	/**
	 * Copies the resource at the URL into the file, sending the current session string as the
	 * Cookie header so the download rides on the open vCenter session. Returns true only if at
	 * least one byte was written; an empty body deletes the file, and an IOException sets the
	 * error and closes the streams.
	 */
	public boolean downloadImage(String fileUrlString, File file, VMError error)
	{
		Log.d(TAG, "Downloading screenshot from: " + fileUrlString + " to: " + file.toString());
		
		String cookie = VCenterInterface.getInstance().getServerConnection().getSessionStr();
		
		InputStream screenInputStream = null;
		OutputStream os = null;
		URLConnection conn = null;
		
		try 
		{
			
			URL url = new URL(fileUrlString );
			conn = url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setAllowUserInteraction(true);
			conn.setRequestProperty("Cookie", cookie );
			conn.connect();
			
			screenInputStream = conn.getInputStream();
			if (screenInputStream == null)
			{
				Log.e(TAG, "What is up with that?");
				return false;
			}
			
			os = new FileOutputStream(file);
			
			Log.d(TAG, "Will download: " + screenInputStream.available() + " bytes");
			
			// Reads in 1 KB chunks until read returns -1; total counts the bytes written for the
			// empty-body check.
			byte[] data = new byte[1024];
			int len = 0;
			int total = 0;
		    while ( (len = screenInputStream.read(data, 0,data.length)) > 0)
		    {
		    	Log.d(TAG, "Write: " + len + " bytes");
		    	os.write(data, 0, len);
		    	total += len;
		    }
		    Log.d(TAG, "Downloaded: " + total + " bytes");
		    screenInputStream.close();
		    os.close();
		    
		    if (total == 0)
		    {
		    	file.delete();
		    	return false;
		    }
		    
		    return true;
		} 
		catch (IOException e) 
		{
			handleError();
			
			error.hasErrors();
			error.setDesc(VMData.getString(R.string.download_exception));
			
		    Log.w("ExternalStorage", "Error writing " + file, e);
		    
		    // A read or write that failed leaves the streams open.
		    try
		    {
		    	if (screenInputStream != null)
		    		screenInputStream.close();
		    	if (os != null)
		    		os.close();
		    }
		    catch (IOException closeError)
		    {
		    	Log.w(TAG, "Can not close the download streams: " + closeError);
		    }
		}
		
		return false;
	}
	
	/**
	 * Same cookie-carrying request as downloadImage, but decoded straight into a Drawable.
	 * Failures are thrown rather than put into a VMError, and the connection is disconnected after
	 * decoding when it is HTTP.
	 */
	public Drawable getImage(String fileUrlString) throws Exception
	{
		Log.d(TAG, "Downloading screenshot from: " + fileUrlString);
		
		String cookie = VCenterInterface.getInstance().getServerConnection().getSessionStr();				
		URL url = new URL(fileUrlString );
		URLConnection conn = url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setAllowUserInteraction(true);
		conn.setRequestProperty("Cookie", cookie );
		conn.connect();
			
		InputStream screenInputStream = conn.getInputStream();

	    Drawable d1 = Drawable.createFromStream(screenInputStream, "src Name");
	    if (screenInputStream != null)
	    	screenInputStream.close();
	    
	    if (conn != null && conn instanceof HttpURLConnection)
	    {
	    	((HttpURLConnection)conn).disconnect();
	    }
	    
		return d1;
	}
	
	/**
	 * Takes a fresh screenshot, waits for it, and turns the datastore path in the task result into
	 * a vCenter file URL on the datastore that holds it. Returns null and sets the error when the
	 * task does not succeed or no datastore of the VM matches. Exceptions raised after the task is
	 * created are thrown to the caller.
	 */
	public synchronized String getImageUrl(ManagedObjectReference mor, VMError error) throws Exception
	{
		Task task = null;
		ServiceInstance si = VCenterInterface.getInstance();
		VirtualMachine vm = new VirtualMachine(si.getServerConnection(), mor);
		
		// Make a screenshot
		task = null;
		try 
		{
			// If the screenshot cannot be started, the error description is the raw exception
			// string.
			task = vm.CreateScreenshot_Task();
		} 
		catch (Exception e) 
		{
			handleError();
			
			error.hasErrors();
			error.setDesc(e.toString());
			
			return null;
		}
		
		// Wait for the task to complete
	    if (TaskInfoState.success.toString().equals(task.waitForTask(500, 100)))
	    {
	        // The result is the datastore path of the screenshot
	        String info = (String) task.getTaskInfo().getResult();
	        
	        
	        // The path is split into at most 5 parts: '/vmfs/volumes/ds1/web01/web01-1.png' gives
	        // '', 'vmfs', 'volumes', 'ds1' and 'web01/web01-1.png'. parts[1] is then compared to
	        // the datastore type and parts[3] is looked for in the datastore URL.
	        String[] parts = info.split("/", 5);
	        String storageType = parts[1];
	        String storageId = parts[3];
	        String storageFile = parts[4];
	        
	        // Only the datastores attached to this VM are searched for the one holding the
	        // screenshot.
	        Datastore[] dsMors = vm.getDatastores();
	        if (dsMors != null)
	        {
		        for (Datastore dsMor : dsMors)
		        {
		        	DatastoreSummary dsSummary = dsMor.getSummary();
	             
		             boolean isStorageEntry = false;
		             {
		                // Datastores of another type are skipped; the comparison ignores case, so
		                // 'vmfs' matches 'VMFS'.
		                if (!storageType.equalsIgnoreCase(dsSummary.getType()))
		                {
		                    continue;
		                }

		                // use the URL as the unique identifier
		                if (dsSummary.getUrl().contains(storageId))
		                {
		                    isStorageEntry = true;
		                    // this is us
		                }
		            }
		             
		             if (isStorageEntry)
		             {
		            	 // get our datastore name 
		            	 String dsName = dsMor.getName();
		            	 
		            	 // Get our datacenter from the vm
		 	            ManagedEntity parent;
		 	            // Walks up the parents from the VM until it reaches a Datacenter, whose
		 	            // name becomes dcPath.
		 	            for (parent = vm; parent != null && !"Datacenter".equals(parent
						.getMOR().getType()); parent = parent.getParent());

					    String dcName = parent.getName();

					    // Build the datastore file URL
					    String scheme = VCenterInterface.isSSL() ? "https://" : "http://";
					    // The result has the form scheme + server + '/folder/' + encoded file +
					    // '?dcPath=' + datacenter + '&dsName=' + datastore. URLEncoder turns a '/'
					    // inside the file path into %2F and spaces into '+'.
					    String url = scheme + VCenterInterface.getURL();
					
					    StringBuilder sbUrl = new StringBuilder(url);
					    if (!url.endsWith("/"))
					    {
					    	sbUrl.append('/');
					    }
					    sbUrl.append("folder/");
					    sbUrl.append(URLEncoder.encode(storageFile, "UTF-8"));
					
					    sbUrl.append("?dcPath=");
					    sbUrl.append(URLEncoder.encode(dcName, "UTF-8"));
					
					    sbUrl.append("&dsName=");
					    sbUrl.append(URLEncoder.encode(dsName, "UTF-8"));
					    
					    return sbUrl.toString();
		             }
		        }
	        }
	    }
	    
	    handleError();
		
		error.hasErrors();
		error.setDesc(VMData.getString(R.string.url_exception));
    	
    	return null;
	}
	
	/**
	 * Steps the number after 'screenshot-' down by one, so '.../screenshot-3.png' becomes
	 * '.../screenshot-2.png'. Returns null when either marker is missing or the new number would
	 * be 0 or less, and throws NumberFormatException when the text between the markers is not a
	 * number.
	 */
	public String getPreviousImageUrl(String currUrl) throws Exception
	{ 
        int screenshotIdx = currUrl.indexOf("screenshot-");
        if (screenshotIdx == -1)
        {
            return null;
        }

        String screenshotStr = "screenshot-";
        // prefix ends right after 'screenshot-', and the first '.png' in the URL ends the counter.
        String prefix = currUrl.substring(0, 0 + screenshotStr.length() + screenshotIdx);

        int extensionIdx = currUrl.indexOf(".png");
        if (extensionIdx == -1)
        {
            return null;
        }

        String oldCounterStr = currUrl.substring(prefix.length(), extensionIdx);
        Log.d(TAG, prefix+" "+oldCounterStr);
        
        Integer counter = Integer.parseInt(oldCounterStr);
        counter = counter.intValue() - 1;
        if (counter.intValue() <= 0)
        {
            return null;
        }

        String newUrl = prefix + counter + currUrl.substring(extensionIdx, currUrl.length());
        return newUrl;
	}
	
	public String getScreenshotURL( ManagedObjectReference mor, String screenshotServer)
	{
		String sanitizedMor = screenshotServer;
    	try {
    		sanitizedMor= new String( mor.get_value().getBytes( "UTF-8"), "UTF-8");
    	} 
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	String url = "https://" + screenshotServer + "/screen?id=" + sanitizedMor;
    	return url;
	}
	
	/**
	 * Asks for up to maxSample samples of the given metrics at the given interval id, in 'normal'
	 * format, for one entity.
	 */
	static PerfQuerySpec createPerfQuerySpec(ManagedEntity me,
			PerfMetricId[] metricIds, int maxSample, int interval) {
		PerfQuerySpec qSpec = new PerfQuerySpec();
		qSpec.setEntity(me.getMOR());
		qSpec.setMetricId(metricIds);
		qSpec.setMaxSample(new Integer(maxSample));
		qSpec.setFormat("normal");
		qSpec.setIntervalId(new Integer(interval));
		return qSpec;
	}

	/**
	 * Returns up to STATS_VALUES samples of one counter for the entity, as rows of {time offset,
	 * value}. The counter id comes from VCenterInterface.getCounterIds()[what] and the interval
	 * from the entity's refresh rate. An empty array comes back on a failed connection, a null
	 * mor, a missing or non-integer series, or an exception.
	 */
	public int[][] getUsage(int what, ManagedObjectReference mor, VMError error)
	{
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Cannot retrieve VM systems: Not connected.");
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return new int[0][0];
			}
		}
		
		ServiceInstance si = VCenterInterface.getInstance();
		if (mor != null)
		{
			try 
			{
				PerformanceManager perfMgr = si.getPerformanceManager();
			    //select the entity for which we'll get the sample values
			    ManagedEntity me =
			                 MorUtil.createExactManagedEntity(si.getServerConnection(), mor);
		
			    // The provider summary supplies the entity's refresh rate, which is used as the
			    // sampling interval id.
			    PerfProviderSummary pps = perfMgr.queryPerfProviderSummary(me);
			    int refreshRate = pps.getRefreshRate();
			    
			    PerfMetricId pm = new PerfMetricId();
			    int counterId = VCenterInterface.getCounterIds()[what];
			    pm.setCounterId(counterId);
			    // Instance '*' asks for every instance of the counter; only the first series in
			    // the reply is used below.
			    pm.setInstance("*");
			    
			    PerfMetricId[] pmis = new PerfMetricId[1];
			    pmis[0] = pm;
		
			    PerfQuerySpec qSpec = createPerfQuerySpec(me, pmis, STATS_VALUES, refreshRate);
			    PerfEntityMetricBase[] pValues = perfMgr.queryPerf(new PerfQuerySpec[] {qSpec});
			    
			    if (pValues != null && pValues.length == 1) 
			    {
			        // The spec asks for 'normal' format, and the single reply is cast to
			        // PerfEntityMetric.
			        PerfEntityMetric pem = (PerfEntityMetric)pValues[0];
			        PerfMetricSeries[] vals = pem.getValue();
			       
			        int[][] retVal = new int[0][0];

			        for (int j = 0; vals != null && j < vals.length; j++) 
			        {
			        	if (j == 0)
			        	{
			            if (vals[j] instanceof PerfMetricIntSeries) 
			            {
			              PerfMetricIntSeries val = (PerfMetricIntSeries) vals[j];
			              long vs[] = val.getValue();
			              
			              // Each row is {time offset, value}, and negative samples are clamped to
			              // 0 first. Values stay in the order received, while the offsets run from
			              // -(n-1) at row 0 up to 0 at the last row; with 3 samples the rows get
			              // -2, -1 and 0.
			              retVal = new int[vs.length][2];			              
			              for (int i = 0; i < vs.length; i++)
			              {			            	  
			            	  // Get present value
			            	  long v = vs[i] < 0 ? 0 : vs[i];
			            	  // CPU percentage and memory are divided by 100 after the cast, so a
			            	  // sample of 4537 becomes 45; the other counters are kept as they
			            	  // are.
			            	  if (what == VMData.USAGE_CPU_PERCENTAGE ||
			            		  what == VMData.USAGE_MEMORY)
			            	  {
			            		  retVal[i][1] = (int)v / 100;
			            	  }
			            	  else
			            		  retVal[i][1] = (int)v;
			            	  
			            	  // Time is reversed
			            	  retVal[vs.length-i-1][0] = i*-1;
			            	  	            	  
			            	  
			            	  Log.d(TAG, "val " + v + " ");
			              }
			              Log.d(TAG, "Total: " + vs.length);
			            } 
			          }
			        }
			        
			        return retVal;
			    } 			    
			} 
			catch (Exception e) 
			{
				Log.d(TAG, "Exeception in getUsage" + e);
				e.printStackTrace();
				handleError();				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.stats_exception) + " " + getExceptionName(e));
			}
		}
		
		return new int[0][0];
	}	
	
	/**
	 * Checks the VM's CPU and software vMotion compatibility with the target host, then starts a
	 * migration into the target's compute resource pool and returns the task without waiting.
	 * Returns null when the host is incompatible (with the error set), when vmSystem is null, when
	 * the connection fails or on an exception.
	 */
	public Task vmMotion(VMSystem vmSystem, HostInfo targetHost, VMError error)
	{
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Vmotion: Not connected.");
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return null;
			}
		}
		
		ServiceInstance si = VCenterInterface.getInstance();
		if (vmSystem != null)
		{
			try 
			{
				VirtualMachine vm = new VirtualMachine(si.getServerConnection(), vmSystem.getMor());
				HostSystem destination = new HostSystem(si.getServerConnection(), targetHost.getMor());
				
				// The target host's parent is cast to ComputeResource to reach its resource pool;
				// a different parent type throws and is reported below.
				ComputeResource computeR=(ComputeResource)destination.getParent();
				
				// The compatibility list in the reply names the tests that passed, so a list
				// shorter than both 'cpu' and 'software' counts as incompatible.
				String[] comps = si.queryVMotionCompatibility(vm, new HostSystem[] {destination}, new String[] { "cpu", "software"})[0].getCompatibility();
				
				if(new String[] { "cpu", "software"}.length != comps.length)
				{
					Log.d(TAG, "CPU/software NOT compatible.");
					error.hasErrors();
					error.setDesc("CPU/software not compatible");
					return null;
				}
				else
				{					
					// The expected state is poweredOn only when the VM row's stored power ordinal
					// says so; suspended and unknown VMs both pass poweredOff.
					VirtualMachinePowerState expectedState = VirtualMachinePowerState.poweredOn;
					if (expectedState.ordinal() != vmSystem.getCompletePower())
						expectedState = VirtualMachinePowerState.poweredOff;
					return vm.migrateVM_Task(
							computeR.getResourcePool(), 
							destination, 
							VirtualMachineMovePriority.defaultPriority, 
							expectedState);
				}				
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Exception in vmotion: " + e);
				handleError();				
				error.hasErrors();
				error.setDesc(
						VMData.getString(R.string.vmotion_exception) + 
						" " +
						getExceptionName(e));
			}
		}
		
		return null;
	}
	
	// OS Icons 
	public void initializeIcons(Context context)
	{
		// Get the OS icons
        mOSIcons = new Bitmap[VMSystem.LAST_OS + 1];
        // Must run before any getIcon or getOSIcon call; each OS code constant gets its decoded
        // drawable at its own index.
        mOSIcons[VMSystem.UNKNOWN] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vm_unknown);
        mOSIcons[VMSystem.LINUX] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vm_linux);
        mOSIcons[VMSystem.WINDOWS] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vm_windows);
        mOSIcons[VMSystem.CENTOS] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vm_centos);
        mOSIcons[VMSystem.RED_HAT] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vm_redhat);
        mOSIcons[VMSystem.UBUNTU] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vm_ubuntu);
        mOSIcons[VMSystem.DEBIAN] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vm_debian);
        mOSIcons[VMSystem.SOLARIS] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vm_solaris);
        mOSIcons[VMSystem.SUSE] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vm_suse);
        mOSIcons[VMSystem.FREEBSD] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vm_freebsd);
		
        // Get the other icons
        mIcons = new Bitmap[LAST_ICON + 1];
        // Every index from 0 to LAST_ICON is filled below, so getIcon never hands back an empty
        // slot.
        mIcons[POWER_OFF_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_power_off);
        mIcons[POWER_ON_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_power_on);
        mIcons[POWER_SUSPEND_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_power_suspend);
        mIcons[POWER_UNKNOWN_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_power_unknown);
        
        mIcons[POWER_OFF_SMALL_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_power_off_small);
        mIcons[POWER_ON_SMALL_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_power_on_small);
        mIcons[POWER_SUSPEND_SMALL_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_power_suspend_small);
        mIcons[POWER_UNKNOWN_SMALL_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_power_unknown_small);
        
        mIcons[STATUS_OK_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_status_ok);
        mIcons[STATUS_GRAY_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_status_gray);
        mIcons[STATUS_YELLOW_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_status_yellow);
        mIcons[STATUS_ERROR_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_status_error);
        
        mIcons[STATUS_OK_SMALL_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_status_ok_small);
        mIcons[STATUS_GRAY_SMALL_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_status_gray_small);
        mIcons[STATUS_YELLOW_SMALL_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_status_yellow_small);
        mIcons[STATUS_ERROR_SMALL_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_vms_status_error_small);

        mIcons[ALERT_RED_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_alert_red);
        mIcons[ALERT_GREEN_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_alert_green);
        mIcons[ALERT_YELLOW_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_alert_yellow);
        mIcons[ALERT_GRAY_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_alert_gray);
        
        mIcons[TASK_SUCCESS_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_task_success);
        mIcons[TASK_RUNNING_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_task_running);
        mIcons[TASK_QUEUED_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_task_queued);
        mIcons[TASK_ERROR_ICON] = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_task_error);
	}
	
	/**
	 * Out-of-range codes fall back to the UNKNOWN icon; for example, 12 is past the ten OS codes.
	 */
	public Bitmap getOSIcon(int os)
	{
		if (os < 0 || os >= mOSIcons.length)
			os = VMSystem.UNKNOWN;
		
		return mOSIcons[os];
	}
	
	/**
	 * Out-of-range indexes fall back to the large power-off icon instead of throwing.
	 */
	public Bitmap getIcon(int icon)
	{
		if (icon < 0 || icon >= mIcons.length)
			icon = POWER_OFF_ICON;
		
		return mIcons[icon];
	}
	
	/**
	 * Runs one host action, blocks until its task ends, and then marks VMs and hosts stale so the
	 * next fetch reloads them. Returns true once the wait ends, whatever state the task ended in.
	 * Returns false for an unknown action, a null mor, a failed connection or an exception.
	 */
	public boolean powerManagementHost(ManagedObjectReference mor, int action, VMError error)
	{
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Power: Not connected.");
				handleError();
				
				error.hasErrors();
				error.setDesc(VMData.getString(R.string.connection_exception));
				
				return false;
			}
		}
		
		ServiceInstance si = VCenterInterface.getInstance();		
		
		if (mor != null)
		{
			try 
			{
				HostSystem host = new HostSystem(si.getServerConnection(), mor);
				if (action == ACTION_HOST_ENTER_MAINTENANCE)
				{
					Task task = null;					
					// Timeout 0, and powered-off VMs are not evacuated.
					task = host.enterMaintenanceMode(0, false);
					task.waitForTask(500, 500);
					VCenterInterface.setVmsNeedUpdate(true);
					VCenterInterface.setHostsNeedUpdate(true);
					return true;
				}
				else if (action == ACTION_HOST_EXIT_MAINTENANCE)
				{
					Task task = null;
					task = host.exitMaintenanceMode(0);
					task.waitForTask(500, 500);
					VCenterInterface.setVmsNeedUpdate(true);
					VCenterInterface.setHostsNeedUpdate(true);
					return true;
				}
				else if (action == ACTION_HOST_REBOOT)
				{
					Task task = null;
					// true forces the reboot even when the host is not in maintenance mode.
					task = host.rebootHost(true);
					task.waitForTask(500, 500);
					VCenterInterface.setVmsNeedUpdate(true);
					VCenterInterface.setHostsNeedUpdate(true);
					return true;
				}
				else if (action == ACTION_HOST_DISCONNECT)
				{
					Task task = null;
					task = host.disconnectHost();
					task.waitForTask(500, 500);
					VCenterInterface.setVmsNeedUpdate(true);
					VCenterInterface.setHostsNeedUpdate(true);
					return true;
				}
				else if (action == ACTION_HOST_RECONNECT)
				{
					Task task = null;
					task = host.reconnectHost_Task(null);
					task.waitForTask(500, 500);
					VCenterInterface.setVmsNeedUpdate(true);
					VCenterInterface.setHostsNeedUpdate(true);
					return true;
				}
				else
				{
					Log.e(TAG, "Wrong action for the host");
					return false;
				}
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Error in host power management" + e);
				handleError();
				error.hasErrors();
		    	error.setDesc(getExceptionName(e));
			}
		}
		
		return false;
	}
	

	/**
	 * Applies one VM action. Power off runs only from poweredOn and power on only from poweredOff,
	 * so other states are a silent no-op; suspend always runs, and these three wait for their
	 * task. Returns true unless the connection or a call fails, which includes a null mor or an
	 * unknown action.
	 */
	public boolean powerManagementVM(ManagedObjectReference mor, int action, VMError error)
	{
		// If we are not connected, try to connect
		if (!VCenterInterface.isConnected())
		{
			boolean ret = VCenterInterface.tryConnect();
			if (ret == false)
			{
				Log.e(TAG, "Power: Not connected.");
				error.hasErrors();
		    	error.setDesc(VMData.getString(R.string.connection_exception));
				return false;
			}
		}
		
		ServiceInstance si = VCenterInterface.getInstance();
		
		try
		{
			if (mor != null)
			{
				VirtualMachine vm = new VirtualMachine(si.getServerConnection(), mor);
				VirtualMachineRuntimeInfo vmri = vm.getRuntime();
				if (action == VMData.ACTION_VM_POWER_OFF)
				{
					if (vmri.getPowerState() == VirtualMachinePowerState.poweredOn)
					{
						Task task = vm.powerOffVM_Task();
						// waitForMe blocks until the task finishes, and only then is the VM cache
						// marked stale.
						task.waitForMe();
						VCenterInterface.setVmsNeedUpdate(true);
					}
				}
				else if (action == VMData.ACTION_VM_POWER_ON)
				{
					if (vmri.getPowerState() == VirtualMachinePowerState.poweredOff)
					{
						Task task = vm.powerOnVM_Task(null);
						task.waitForMe();
						VCenterInterface.setVmsNeedUpdate(true);
					}
				}
				else if (action == VMData.ACTION_VM_SUSPEND)
				{
					Task task = vm.suspendVM_Task();
					task.waitForMe();
					VCenterInterface.setVmsNeedUpdate(true);
				}
				else if (action == VMData.ACTION_VM_OS_REBOOT)
				{
					// Guest operations return once requested and do not wait for the guest to act,
					// yet the cache is marked stale right away.
					vm.rebootGuest();
					VCenterInterface.setVmsNeedUpdate(true);
				}
				else if (action == VMData.ACTION_VM_OS_SUSPEND)
				{
					vm.standbyGuest();
					VCenterInterface.setVmsNeedUpdate(true);
				}
				else if (action == VMData.ACTION_VM_OS_SHUTDOWN)
				{
					vm.shutdownGuest();
					VCenterInterface.setVmsNeedUpdate(true);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception: " + e);
			handleError();
			error.hasErrors();
	    	error.setDesc(getExceptionName(e));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Prefers the exception's localized message. When that is null or empty it uses the class's
	 * simple name, so a java.net.SocketTimeoutException without a message yields
	 * 'SocketTimeoutException'.
	 */
	String getExceptionName(Exception e)
	{
		String name = e.getLocalizedMessage();
		if (name == null || name.length() == 0)
		{
			name = e.getClass().getName();
			if (name.lastIndexOf('.') > 0)
				name = name.substring(name.lastIndexOf('.') + 1);
		}		
		
		return name;
	}
}
