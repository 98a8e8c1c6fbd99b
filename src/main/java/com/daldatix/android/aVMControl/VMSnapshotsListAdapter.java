/*
 * Feeds an array of VMSnapshot objects into a list view. setData swaps in the array, and getCount
 * sizes the list from it. getView inflates a row or reuses a recycled one, fills in the name, the
 * optional description and the time, and keeps the snapshot in the row's ViewHolder tag. A click
 * on a row reads that snapshot back from the tag and passes it to the VMSnapshotsHandler given to
 * the constructor. Until setData supplies a non-null array, getCount reports 0, so no rows exist.
 */
package com.daldatix.android.aVMControl;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldatix.android.vmware.VMSnapshot;

/**
 * Lists the snapshots of a VM; clicking a row opens that snapshot's details through the handler.
 */
public class VMSnapshotsListAdapter extends BaseAdapter {

   private static final String TAG = "AVMC.VMSnapshotsListAdapter";

   private LayoutInflater     mInflater;
   /**
    * Kept exactly as setData received it, with no copy; null until setData is called.
    */
   private VMSnapshot[]       mData;
   private VMSnapshotsHandler mHandler;

   public VMSnapshotsListAdapter(Context context, VMSnapshotsHandler handler) {
      mInflater = LayoutInflater.from(context);
      mHandler = handler;
   }

   public void setData(VMSnapshot[] data) {
      mData = data;
   }

   /**
    * A null array shows as an empty list.
    */
   public int getCount() {
      if (mData == null) {
         Log.d(TAG, "Data is not set");
         return 0;
      }
      return mData.length;
   }

   public Object getItem(int position) {
      return position;
   }

   /**
    * Ids are just row positions, so a row's id changes if setData installs a reordered array.
    */
   public long getItemId(int position) {
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder holder;
      // A null convertView means there is no recycled row: inflate a new one and cache its three
      // text views in a holder. Otherwise the holder stored as the row's tag is reused.
      if (convertView == null) {
         convertView = mInflater.inflate(R.layout.vms_snapshot_item, null);
         holder = new ViewHolder();

         holder.name = (TextView) convertView.findViewById(android.R.id.text1);
         holder.description = (TextView) convertView.findViewById(android.R.id.summary);
         holder.time = (TextView) convertView.findViewById(android.R.id.text2);

         convertView.setTag(holder);

      } else {
         holder = (ViewHolder) convertView.getTag();
      }

      VMSnapshot snapshot = mData[position];

      holder.name.setText(snapshot.getName());

      String description = snapshot.getDescription();
      // A null or empty description hides the view with GONE, so the row collapses instead of
      // leaving a blank line.
      if (description != null && description.length() > 0) {
         holder.description.setVisibility(View.VISIBLE);
         holder.description.setText(description);
      } else {
         holder.description.setVisibility(View.GONE);
      }

      holder.time.setText(snapshot.getTimeAsString());

      // The snapshot is stored on the holder so that the row's click listener always finds the
      // snapshot of the latest binding, even after the view is recycled for another position.
      holder.data = snapshot;

      convertView.setOnClickListener(new OnClickListener() {

         // Reads the holder from the clicked view's tag at click time, rather than using the
         // snapshot bound when the listener was made.
         public void onClick(View view) {
            ViewHolder holder2 = (ViewHolder) view.getTag();
            mHandler.displaySnapshotDetails(holder2.data);
         }

      });

      return convertView;
   }

   /**
    * Cached child views of one row plus the snapshot currently shown in it.
    */
   static class ViewHolder {
      TextView   name;
      TextView   description;
      TextView   time;
      VMSnapshot data;
   }

}
