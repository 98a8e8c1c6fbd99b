/*
 * Keeps the full host array and a filtered vector, which is what the list actually displays.
 * notifyDataSetChanged is overridden to fetch the hosts again from VMData, so each call reloads
 * the data before filtering. filterData rebuilds the vector from the current filter string and
 * then notifies the list through the base class. Rows reuse SystemViewHolder, and a click passes
 * the held device to the context, cast to HostsActivity.
 */
package com.daldatix.android.aVMControl;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMData.DeviceInfo;
import com.daldatix.android.vmware.VMData.HostInfo;
import com.daldatix.android.vmware.VMError;

import java.util.Vector;

class HostsListAdapter extends BaseAdapter {

   private LayoutInflater  mInflater;

   private HostInfo[]              mData;
   private Vector<DeviceInfo>      mFilteredData;
   private Context mContext;
   private String mFilterString;

   static final String TAG = "AVMC.HostsListAdapter";

   public HostsListAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
      mData = null;
      mFilteredData = new Vector<DeviceInfo>();
      mContext = context;
   }

   public int getCount() {
      // Counts the filtered hosts, not the full array, so the list shows only matches.
      return (mFilteredData == null) ? 0 : mFilteredData.size();
   }

   public Object getItem(int position) {
      return position;
   }

   public long getItemId(int position) {
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {

      SystemViewHolder holder;
      if (convertView == null) {
         convertView = mInflater.inflate(R.layout.system_list_item, null);
         holder = new SystemViewHolder(convertView);         
         convertView.setTag(holder);
      } else {
         holder = (SystemViewHolder) convertView.getTag();
      }

      DeviceInfo host = mFilteredData.get(position);
      holder.updateFromDevice(host); 
      
      // Add listener for when this element is clicked
      convertView.setOnClickListener(new OnClickListener() {

         // Casts the adapter's context, so the adapter must be created with a HostsActivity.
         public void onClick(View view) {
            SystemViewHolder holder2 = (SystemViewHolder) view.getTag();
            DeviceInfo host = holder2.getData();

            ((HostsActivity) mContext).displayDeviceControlPage(host, null);
         }
      });

      return convertView;
   }

   public void notifyDataSetChanged() {
      Log.d(TAG, "Update list of Hosts systems");
      VMError error = new VMError();
      // Passes no task, and the returned array replaces mData before it is filtered again.
      mData = VMData.getInstance().getHostSystems(error, null);
      Log.d(TAG, "Notify List that data has changed");
      filterData();
   }

   /**
    * The vector is cleared first, so a null mData leaves the list empty.
    */
   private void filterData() {
      mFilteredData.clear();
      
      if (mData == null) {
         super.notifyDataSetChanged(); 
         return;
      }

      // A null or empty filter shows every host.
      if (mFilterString == null || mFilterString.length() <= 0) {
         for (int idx = 0; idx < mData.length; idx++) {
            mFilteredData.add(mData[idx]);
         }
      } else {
         // Case-insensitive match on the host name
         String filter = mFilterString.toLowerCase();
         for (int idx = 0; idx < mData.length; idx++) {
            String name = mData[idx].getName();
            // Matching is case-insensitive and by substring. For example, the filter "ESX" becomes
            // "esx" and matches a host named "prod-esx-01".
            if ((name.toLowerCase()).indexOf(filter) != -1) {
               mFilteredData.add(mData[idx]);
            }
         }
      }
      Log.d(TAG, "Notify List that data has changed");
      // Calls the base method directly, because this class's own notifyDataSetChanged calls
      // filterData and would loop.
      super.notifyDataSetChanged();
   }

   /**
    * Refilters the hosts already loaded without fetching again; null clears the filter.
    */
   public void setFilterString(String filterString) {
      mFilterString = filterString;
      filterData();
   }
}
