/*
 * Shows details of a host or VM chosen by intent extras, and refreshes them in the background.
 * initializeActivity reads the extras, looks the device up in VMData and fills the header.
 * onResume and the refresh icon call invokeRefershTask, which may mark VCenterInterface data stale
 * and then starts a RefreshDataTask unless one is flagged running. The task's background step
 * reloads the device and asks the subclass for its data. Its completion step updates the header,
 * calls dataUpdatedCallback and clears the running flag. Subclasses open child screens through
 * addCommand, which passes on the id, the parent id and the depth plus one.
 */
package com.daldatix.android.aVMControl;

import helper.ContextHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.daldatix.android.vmware.VCenterInterface;
import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;

/**
 * Abstract base class for the system detail activities of hosts and VMs.
 * Exposes the api for child classes to implement for UI specific calls.
 *
 */


public abstract class AbstractSystemActivity
    extends Activity
{
    private static final String TAG = "AVMC.AbstractSystemActivity";

    /// Parameters for the intent
    public static final String EXTRA_IS_HOST = "extra_is_host";
    public static final String EXTRA_IS_VM = "extra_is_vm";
    /**
     * Index used to look the device up; for a VM with a parent host it is a position in that
     * host's VM array.
     */
    public static final String EXTRA_SYSTEM_ID = "extra_system_id";
    /**
     * Navigation depth; each launched child gets this activity's depth plus one.
     */
    public static final String EXTRA_DEPTH = "extra_depth";
    /**
     * Host index when a VM was reached through a host; -1 means the VM is looked up directly.
     */
    public static final String EXTRA_PARENT_ID = "extra_parent_id";

    /// This modifies the command argument based on what activity is to be
    /// launched
    public static class SpecialCommandArguments
    {
        /**
         * -1 in any field means no override; launchNewActivity acts only on fields set to another
         * value.
         */
        public int mChartAttribute = -1;
        public int mHostAttribute = -1;
        public int mVMAttribute = -1;
    };

    /**
     * Read from EXTRA_SYSTEM_ID, -1 when missing.
     */
    protected int mCurrentId;
    /// this is the object's parent ID
    protected int mParentId;
    protected int mCurrentDepth;
    /**
     * Null until a lookup succeeds; isVM and isHost are derived from its runtime class, so both
     * return false while it is null.
     */
    protected VMData.DeviceInfo mCurrentDevice;
    /**
     * Chooses which stale flag a forced refresh sets when no device is loaded: hosts if true, VMs
     * if false.
     */
    protected boolean mForceHost;
    protected SystemViewHolder mCurrentDeviceHolder;
    ////////////////////////////////////////////////////////////////////////////
    /// setup background task mechanism
    ////////////////////////////////////////////////////////////////////////////
    protected boolean mTaskRunning;

    /**
     * Calls Activity.onCreate itself, so a subclass's onCreate should call this instead of
     * super.onCreate. The title resource is formatted with the device type, then the device name.
     * Lookup failures go into a local VMError that is not checked here, so a failed lookup just
     * leaves mCurrentDevice null and hides the icons panel.
     */
    public void initializeActivity( Bundle savedInstanceState, int layoutId, int titleStringId, boolean forceHost )
    {

        Log.d( TAG, "Create System Activity: " + getClass() );

        // Set up the window layout
        super.onCreate( savedInstanceState );
        setContentView( layoutId );

        Intent intent = getIntent();
        boolean isHost = intent.getBooleanExtra( EXTRA_IS_HOST, false );
        boolean isVM = intent.getBooleanExtra( EXTRA_IS_VM, false );
        mCurrentId = intent.getIntExtra( EXTRA_SYSTEM_ID, -1 );
        mParentId = intent.getIntExtra( EXTRA_PARENT_ID, -1 );
        mCurrentDepth = intent.getIntExtra( EXTRA_DEPTH, 0 );
        // Reset so the first refresh from onResume is allowed to start.
        mTaskRunning = false;
        mForceHost = forceHost;

        String deviceType = null;
        mCurrentDevice = null;
        VMError error = new VMError();
        if ( isHost )
        {
            mCurrentDevice = VMData.getInstance().getHostSystem( mCurrentId, error );
            deviceType = getString( R.string.system_type_host );
        }else if ( isVM ) {
            if ( mParentId != -1 )
            {
                VMData.HostInfo hostInfo = VMData.getInstance().getHostSystem( mParentId, error );
                if ( hostInfo != null )
                {
                    VMData.DeviceInfo[] vms = hostInfo.getVMs( error, null );
                    // For example, id 2 needs a host with at least 3 VMs; otherwise the device
                    // stays null.
                    if ( vms != null && vms.length > mCurrentId )
                        mCurrentDevice = vms[mCurrentId];
                }
            } else {
                mCurrentDevice = VMData.getInstance().getVMSystem( mCurrentId, error );
            }
            deviceType = getString( R.string.system_type_vm );
        }
        else
        {
            Log.e( TAG, "Intent did not specify Host or VM" );
            // With assertions disabled, a missing type only logs and continues with a null device.
            if ( !assertionsOff )
            {
                AssertionError assertionError = new AssertionError();
                ContextHelper.setStackTrace( assertionError );
                throw assertionError;
            }
        }

        final View rightArrow = findViewById( R.id.system_right_arrow );
        final View headerView = findViewById( R.id.system_header );
        // The arrow is always hidden on this screen.
        rightArrow.setVisibility( View.GONE );

        // mCurrentDeviceHolder is created here when a device was found, else by the first refresh
        // that loads one.
        if ( mCurrentDevice != null )
        {
            String param = getString( titleStringId );
            setTitle( String.format( param, deviceType, mCurrentDevice.getName() ) );

            mCurrentDeviceHolder = new SystemViewHolder( headerView );
            mCurrentDeviceHolder.updateFromDevice( mCurrentDevice );
        }
        else
            findViewById( R.id.system_item_icons_panel ).setVisibility( View.GONE );

        final View refreshButton = findViewById( R.id.system_refresh_item_icon );
        Log.d( TAG, "Setup refresh icon: " + refreshButton );
        refreshButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View v )
            {
                /// TODO: Centralize in subclass
                invokeRefershTask( true );
            }
        } );

        // Subclass UI setup runs last, after the header and the refresh listener exist.
        populateUICallback();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        VMData.setContext( this );
        // VMData gets this activity as its context first; every resume then triggers a non-forced
        // refresh, which reloads data without marking caches stale.
        invokeRefershTask( false );
    }

    /**
     * True when assertions are disabled for this class; the missing-type checks then only log.
     */
    private static final boolean assertionsOff = !AbstractSystemActivity.class.desiredAssertionStatus();

    /**
     * Copies the current device's identity into the intent, preferring the loaded device's index
     * over the raw extra id. With only host attribute 3, the child is a host with id 3. With VM
     * attribute 5 and host attribute 3, it is a VM with id 5 and parent 3, which the child
     * resolves as entry 5 of host 3's VMs. Depth 2 becomes 3.
     */
    protected final void launchNewActivity( Class<?> newActivity, SpecialCommandArguments args )
    {
        Log.d( TAG, "launchingActivity: " + newActivity.toString() );
        Intent intent = new Intent().setClass( this, newActivity );
        boolean isHost = isHost();
        boolean isVM = isVM();
        int id = mCurrentId;
        int parentId = mParentId;
        if ( mCurrentDevice != null )
            id = mCurrentDevice.getIndex();

        /// if args are not null, handle fixup here
        if ( args != null )
        {
            if ( args.mChartAttribute != -1 )
            {
                intent.putExtra( SystemChartActivity.EXTRA_CHART_ATTRIBUTE, args.mChartAttribute );
            }
            /// IF special case override, then simply fix it up
            /// if host, then fixed up. if vm, then fixup and set parent appropriately
            if ( args.mHostAttribute != -1 )
            {
                isHost = true;
                isVM = false;
                id = args.mHostAttribute;
            }

            // Checked after the host override, so a VM override wins the type and id, and the host
            // value is reused as the parent.
            if ( args.mVMAttribute != -1 )
            {
                isHost = false;
                isVM = true;
                id = args.mVMAttribute;
                if ( args.mHostAttribute != -1 )
                    parentId = args.mHostAttribute;
            }
        }
        intent.putExtra( EXTRA_IS_HOST, isHost );
        intent.putExtra( EXTRA_IS_VM, isVM );
        intent.putExtra( EXTRA_SYSTEM_ID, id );
        intent.putExtra( EXTRA_PARENT_ID, parentId );
        /// exceuting the new activity using start activity
        intent.putExtra( EXTRA_DEPTH, mCurrentDepth + 1 );
        startActivity( intent );
    }

    /**
     * The entry wires itself up during construction by showing its row and hooking the click, so
     * the returned object need not be kept.
     */
    protected ListCommandEntry addCommand( int viewResId, int textResId, View.OnClickListener listener,
            Class<?> activityClass, SpecialCommandArguments args )
    {
        return new ListCommandEntry( this, viewResId, textResId, listener, activityClass, args );
    }

    /**
     * Ties a layout row and its clickable text to an optional listener and an optional child
     * activity.
     */
    protected class ListCommandEntry
    {
        private Activity mParent;
        private View.OnClickListener mListener;
        private Class<?> mActivityClass;
        private int mViewId;
        private int mWidgetId;
        private SpecialCommandArguments mSpecialCommandArguments;

        public ListCommandEntry( Activity parent, int viewId, int widgetId, View.OnClickListener listener,
                Class<?> activityClass, SpecialCommandArguments specialCommandArguments )
        {
            Log.d( TAG, "New command for activity: " + activityClass );

            mParent = parent;
            mViewId = viewId;
            mWidgetId = widgetId;
            mListener = listener;
            mActivityClass = activityClass;
            mSpecialCommandArguments = specialCommandArguments;
            createListCommand();
        }

        private void createListCommand()
        {
            mParent.findViewById( mViewId ).setVisibility( View.VISIBLE );

            final TextView entryView = (TextView) mParent.findViewById( mWidgetId );
            entryView.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick( View v )
                {
                    onClickCallback( v );
                }
            } );
        }

        /**
         * The listener runs before the child activity is launched; either one may be null.
         */
        private void onClickCallback( View v )
        {
            Log.d( TAG, "Click callback for the activity: " + mActivityClass );
            if ( mListener != null )
            {
                mListener.onClick( v );
            }
            if ( mActivityClass != null )
            {
                launchNewActivity( mActivityClass, mSpecialCommandArguments );
            }
        }
    }

    /**
     * With force, first marks cached data stale so the task refetches: datacenters always; then,
     * for a VM, its parent host's cache or the VM flag; for a host, the host flag; with no device
     * loaded, the flag mForceHost picks. The refresh starts only when no task is flagged running,
     * so a request made during a run is dropped rather than queued. refreshDataCallback runs on
     * the calling thread just before the task.
     */
    protected void invokeRefershTask( boolean force )
    {
        if ( force )
        {
            Log.d( TAG, "Force update" );

            VCenterInterface.setDatacentersNeedUpdate( true );

            if ( isVM() )
            {
                /// is VM, then check if its within another host
                if ( mParentId != -1 )
                {
                    // A VM inside a host is refreshed by clearing that host's cache instead of
                    // setting the global VM flag.
                    VMError error = new VMError();
                    VMData.HostInfo parentHost = VMData.getInstance().getHostSystem( mParentId, error );
                    if ( parentHost != null )
                        parentHost.clearCache();
                }
                else
                    VCenterInterface.setVmsNeedUpdate( true );
            }
            else if ( isHost() )
            {
                VCenterInterface.setHostsNeedUpdate( true );
            }
            else
            {
                if ( !mForceHost )
                    VCenterInterface.setVmsNeedUpdate( true );
                else
                    VCenterInterface.setHostsNeedUpdate( true );
            }
        }

        if ( !getTaskRunning() )
        {
            setTaskRunning( true );
            refreshDataCallback();
            new RefreshDataTask().launch();
        }
    }

    /**
     * Shows a non-cancelable horizontal progress dialog while data reloads off the UI thread. It
     * switches the dialog message between connecting and processing as VCenterInterface reports
     * connection events to the observer registered in launch.
     */
    public class RefreshDataTask
        extends AsyncTask<Void, Integer, VMError>
        implements VCenterInterface.ConnectionObserver
    {
        /**
         * Null outside a run; the handler checks it before changing the message.
         */
        ProgressDialog dialog;

        private static final int CONNECTING = 0;
        private static final int PROCESSING = 1;
        private String mProgressString;
        private Handler mHandler;
        private boolean mRunning = false;

        /**
         * Registers this task as the global connection observer before executing; onPostExecute
         * unregisters it. An AsyncTask instance can execute only once, so each refresh builds a
         * new task.
         */
        public synchronized void launch()
        {
            if ( mRunning )
            {
                Log.e( TAG, "Task already running. Bailing out" );
            }
            mRunning = true;
            VCenterInterface.setConnectionObserver( this );
            execute();
        }

        /**
         * Lets background code report progress on the dialog's default 0 to 100 scale.
         */
        public void updateStatus( int progress )
        {
            publishProgress( new Integer( progress ) );
        }

        private synchronized void completeTask()
        {
            mRunning = false;
        }

        @Override
        protected void onPreExecute()
        {

            ///@TODO: This will take a while, persist with it.
            dialog = new ProgressDialog( AbstractSystemActivity.this );
            mProgressString = getString( R.string.progress_processing );
            dialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
            dialog.setMessage( mProgressString );
            dialog.setCancelable( false );
            dialog.show();

            // Created here on the UI thread, so observer events sent as messages change the dialog
            // text on that thread.
            mHandler = new Handler(){
                @Override
                public void handleMessage( Message m )
                {
                    super.handleMessage( m );

                    if ( dialog != null )
                    {
                        switch ( m.what )
                        {
                            case CONNECTING:
                                dialog.setMessage( getString( R.string.progress_connecting ) );
                                break;
                            case PROCESSING:
                                dialog.setMessage( mProgressString );
                                break;
                        }
                    }

                }
            };
        }

        @Override
        protected VMError doInBackground( Void... nothing )
        {
            publishProgress( new Integer( 0 ) );

            VMError error = new VMError();
            // Subclass fetches can publish intermediate progress through the task passed along
            // here.
            updateData( error, this );

            publishProgress( new Integer( 100 ) );

            return error;
        }

        @Override
        public void onProgressUpdate( Integer... progress )
        {
            dialog.setProgress( progress[0] );
        }

        @Override
        protected void onPostExecute( VMError error )
        {
            Log.d( TAG, "Done processing, update data" );
            // A failure shows an alert but still falls through, so the header and subclass views
            // update with whatever data was loaded.
            if ( !error.success() )
            {
                AlertDialog.Builder builder = new AlertDialog.Builder( AbstractSystemActivity.this );
                builder.setMessage( error.getDesc() );
                builder.setNeutralButton( android.R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                    }
                } );
                builder.create().show();
            }
            dataUpdated();
            dialog.dismiss();
            dialog = null;
            mHandler = null;
            // Cleared together with the handler so connection events after this run change
            // nothing.
            VCenterInterface.setConnectionObserver( null );
            completeTask();
            // Only after this can invokeRefershTask start another task.
            setTaskRunning( false );
        }

        @Override
        public void startConnecting()
        {
            if ( mHandler != null )
                mHandler.sendEmptyMessage( CONNECTING );
        }

        /* (non-Javadoc)
         * @see com.daldatix.android.vmware.VCenterInterface.ConnectionObserver#connected()
         */
        @Override
        public void connected()
        {
            if ( mHandler != null )
                mHandler.sendEmptyMessage( PROCESSING );
        }

        @Override
        public void startDisconnecting()
        {
        }

        @Override
        public void disconnected()
        {
        }

    }

    /**
     * Runs on the UI thread after a refresh; if the device first appeared in this refresh, it
     * shows the icons panel and creates the header holder.
     */
    private void dataUpdated()
    {
        if ( mCurrentDevice != null )
        {
            if ( mCurrentDeviceHolder == null )
            {
                findViewById( R.id.system_item_icons_panel ).setVisibility( View.VISIBLE );
                mCurrentDeviceHolder = new SystemViewHolder( findViewById( R.id.system_header ) );
            }
            mCurrentDeviceHolder.updateFromDevice( mCurrentDevice );
        }
        dataUpdatedCallback();
    }

    /**
     * Runs on the background thread. It reloads the device by the same rules as
     * initializeActivity, from the same intent extras, then lets the subclass fetch its own data
     * with the same error object and task.
     */
    private void updateData( VMError error, RefreshDataTask task )
    {
        if ( getIntent().getBooleanExtra( EXTRA_IS_HOST, false ) )
        {
            mCurrentDevice = VMData.getInstance().getHostSystem( mCurrentId, error );
            // getHostSystem yields a HostInfo, so the cast only recovers that type; a null result
            // stays null.
            VMData.HostInfo host = (VMData.HostInfo) mCurrentDevice;
            if ( host != null )
                host.getVMs( error, task );
        }
        else if ( getIntent().getBooleanExtra( EXTRA_IS_VM, false ) )
        {
            /// is VM, then check if its within another host
            if ( mParentId != -1 )
            {
                VMData.HostInfo parentHost = VMData.getInstance().getHostSystem( mParentId, error );
                if ( parentHost != null )
                {
                    VMData.DeviceInfo[] vms = parentHost.getVMs( error, task );
                    // Same index rule as at creation: the system id is a position in the parent
                    // host's VM array.
                    if ( vms != null && vms.length > mCurrentId )
                        mCurrentDevice = vms[mCurrentId];
                }
            }
            else
                mCurrentDevice = VMData.getInstance().getVMSystem( mCurrentId, error );
        }
        else
        {
            Log.e( TAG, "Intent did not specify Host or VM" );
            if ( !assertionsOff )
            {
                AssertionError assertionError = new AssertionError();
                ContextHelper.setStackTrace( assertionError );
                throw assertionError;
            }
        }
        // Runs even when the lookups above failed, with the error already filled in.
        updateDataCallback( error, task );
    }

    /**
     * Called on the UI thread after each refresh, whether or not it succeeded.
     */
    protected abstract void dataUpdatedCallback();

    /**
     * Called on the background thread; failures it records in the error are shown by
     * onPostExecute.
     */
    protected abstract void updateDataCallback( VMError error, RefreshDataTask task );

    /**
     * Called once, at the end of initializeActivity.
     */
    protected abstract void populateUICallback();

    protected void showView( int viewid )
    {
        findViewById( viewid ).setVisibility( View.VISIBLE );
    }

    protected void hideView( int viewid )
    {
        findViewById( viewid ).setVisibility( View.GONE );
    }

    protected void hideViews( int[] viewids )
    {
        for ( int i = 0; i < viewids.length; i++ )
            hideView( viewids[i] );
    }

    protected boolean isVM()
    {
        // Compares exact classes, so an instance of a subclass of VMSystem would not count.
        return mCurrentDevice == null ? false : mCurrentDevice.getClass() == VMData.VMSystem.class;
    }

    protected boolean isHost()
    {
        return mCurrentDevice == null ? false : mCurrentDevice.getClass() == VMData.HostInfo.class;
    }

    protected void refreshDataCallback()
    {
    }

    @Override
    public void onDestroy()
    {
        Log.d( TAG, "Task exited: " + getClass() );
        super.onDestroy();
    }

    private synchronized void setTaskRunning( boolean on )
    {
        mTaskRunning = on;
    }

    protected synchronized boolean getTaskRunning()
    {
        return mTaskRunning;
    }

}
