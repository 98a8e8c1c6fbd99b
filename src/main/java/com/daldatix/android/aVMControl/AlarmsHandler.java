/*
 * Loads the alarms of one managed object from VMData into the data field inherited from
 * EventsHandler; the isVM flag is ignored.
 */
package com.daldatix.android.aVMControl;

import android.util.Log;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;
import com.vmware.vim25.ManagedObjectReference;

public class AlarmsHandler extends EventsHandler
{
    private static final String TAG = "AVMC.AlarmsHandler";

    public AlarmsHandler( AbstractSystemActivity parent )
    {
        super( parent );
        Log.d( TAG, "AlarmsHandler created." );
    }

    @Override
    public void updateData( boolean isVM, ManagedObjectReference moRef, VMError error )
    {
        mData = VMData.getInstance().getVMAlarms( moRef, error );
    }
}
