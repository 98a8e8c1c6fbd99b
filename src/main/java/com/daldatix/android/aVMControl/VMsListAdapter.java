/*
 * Supplies the rows for the list of virtual machines, optionally limited to one host and to names
 * containing a filter text. notifyDataSetChanged fetches a fresh array from the chosen host or
 * from the shared VMData instance into mData. filterData then copies the matching entries into
 * mFilteredData before the list is told to redraw. setFilterString reruns only the filtering on
 * the cached array. getView binds rows from mFilteredData, so every position refers to the
 * filtered list.
 */
package com.daldatix.android.aVMControl;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;

import java.util.Vector;

class VMsListAdapter extends BaseAdapter {

    static final String TAG = "AVMC.VMsListAdapter";

    private String mFilterString;
    private LayoutInflater mInflater;
    /**
     * Last unfiltered result; null until the first refresh, or when the fetch returned null.
     */
    private VMData.DeviceInfo[] mData;
    private Vector<VMData.DeviceInfo> mFilteredData;
    private VMData.HostInfo mFilterHost;
    private Context mContext;

    public VMsListAdapter( Context context )
    {
        mInflater = LayoutInflater.from(context);
        mData = null;
        mFilteredData = new Vector<VMData.DeviceInfo>();
        mFilterHost = null;

        mContext = context;
    }

    /**
     * Takes effect only on the next notifyDataSetChanged; until then the cached list still
     * reflects the previous host.
     */
    public void setFilterHost( VMData.HostInfo host )
    {
        mFilterHost = host;
    }

    public int getCount() {
        return mFilteredData == null ? 0 : mFilteredData.size();
        }

    public Object getItem(int position) {
        return position;
        }

    public long getItemId(int position) {
        return position;
        }

    /**
     * Rows are recycled. A new row gets a SystemViewHolder stored as its tag, a reused row gets
     * its existing holder back, and either way the holder is rebound to the VM at this position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        SystemViewHolder holder;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.system_list_item, null);
            holder = new SystemViewHolder( convertView );
            convertView.setTag(holder);
            } 
        else {
            holder = (SystemViewHolder) convertView.getTag();
            }

        VMData.DeviceInfo vm = mFilteredData.get( position );
        holder.updateFromDevice( vm );
        
        // The listener reads the VM from the clicked row's holder instead of capturing position,
        // so a recycled row opens whatever VM it currently shows. The context must be a
        // VMsActivity, or the cast throws.
        convertView.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                SystemViewHolder holder = (SystemViewHolder) view.getTag();
                VMData.DeviceInfo vm = holder.getData();

                VMsActivity activity = (VMsActivity) mContext;
                activity.displayDeviceControlPage( vm, mFilterHost ); 
                }
            });

        return convertView;
        }

    public void notifyDataSetChanged()
    {
        Log.d( TAG, "Update list of VM systems" );
        VMError error = new VMError();
        if( mFilterHost != null ) {
            mData = mFilterHost.getVMs( error, null );
            }
        else {
            mData = VMData.getInstance().getVMSystems( error, null );
        }
        
        filterData();
    }

    private void filterData()
    {
        // Cleared first so that a null fetch leaves the list empty rather than stale.
        mFilteredData.clear();
        
        if( mData == null ) 
            super.notifyDataSetChanged();
        else
        {
            if( mFilterString != null && mFilterString.length() > 0 ) {
                for( int idx = 0; idx < mData.length; idx++ ) {
                    String name = mData[idx].getName();
                    // Case-insensitive substring match: filter "web" keeps "Web01" and
                    // "my-webserver" but not "db01".
                    if( ( name.toLowerCase().indexOf( mFilterString.toLowerCase() ) != -1 ) ) 
                        mFilteredData.add( mData[idx] );
                    }
            } 
            else {
                for( int idx = 0; idx < mData.length; idx++ ) {
                    mFilteredData.add( mData[idx] );
                    }
            }
            
            Log.d( TAG, "Notify List that data has changed" );
            super.notifyDataSetChanged();
        }
    }
    
    public void setFilterString( String filterString )
    {
        mFilterString = filterString;
        filterData();
    }
    }
