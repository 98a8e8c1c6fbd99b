/*
 * Binds an array of device events to list rows, each showing a name, an optional description, the
 * time and an optional icon. Rows are recycled through a ViewHolder stored as the view's tag. The
 * holder also records which event the row currently shows, so the click listener reads the event
 * back from the tag and passes it to EventsHandler.displayDetails.
 */
package com.daldatix.android.aVMControl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldatix.android.vmware.VMData.DeviceEvent;

public class EventsListAdapter extends BaseAdapter {

   private static final String TAG = "AVMC.EventsListAdapter";

   private LayoutInflater mInflater;
   private DeviceEvent[]  mData;
   private EventsHandler  mHandler;

   public EventsListAdapter(Context context, EventsHandler handler, DeviceEvent[] data) {
      mInflater = LayoutInflater.from(context);
      mData = data;
      mHandler = handler;
   }

   /**
    * A null array yields an empty list instead of an exception.
    */
   public int getCount() {
      if (mData == null) {
         Log.d(TAG, "Data is not set");
         return 0;
      }
      Log.d(TAG, "Data has size: " + mData.length);
      return mData.length;
   }

   /**
    * Returns the position itself rather than the event; the list never needs the event from here.
    */
   public Object getItem(int position) {
      return position;
   }

   public long getItemId(int position) {
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {

      Log.d(TAG, "Convert view: " + convertView + " (" + position + ")");

      ViewHolder holder;
      // A new row is inflated and its child views are cached only when the list has no recycled
      // view to hand back.
      if (convertView == null) {
         convertView = mInflater.inflate(com.daldatix.android.aVMControl.R.layout.events_list_item, null);
         holder = new ViewHolder();

         holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
         holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
         holder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
         holder.icon = (ImageView) convertView.findViewById(com.daldatix.android.aVMControl.R.id.icon);

         convertView.setTag(holder);

      } else {
         holder = (ViewHolder) convertView.getTag();
      }

      // position is below getCount, so it is always a valid index into mData.
      DeviceEvent event = mData[position];

      holder.text1.setText(event.getName());

      String descriptionText = event.getText();
      // Empty or null descriptions collapse the summary line; a recycled row that had one gets it
      // hidden again.
      if (descriptionText != null && descriptionText.length() > 0) {
         holder.summary.setVisibility(View.VISIBLE);
         holder.summary.setText(event.getText());
      } else {
         holder.summary.setVisibility(View.GONE);
      }

      holder.text2.setText(event.getTimeAsString());

      Bitmap b = event.getIcon();
      if (b != null) {
         holder.icon.setVisibility(View.VISIBLE);
         holder.icon.setImageBitmap(b);
      } else {
         holder.icon.setVisibility(View.GONE);
      }

      // Rebound on every call, so a click on a recycled row opens the event it now shows, not the
      // one it was first built for.
      holder.data = event;

      // A fresh listener replaces any earlier one on each bind. It reads the holder from the
      // clicked view, so it does not capture position.
      convertView.setOnClickListener(new OnClickListener() {

         public void onClick(View view) {
            ViewHolder holder2 = (ViewHolder) view.getTag();
            DeviceEvent event = holder2.data;

            mHandler.displayDetails(event);
         }

      });

      return convertView;
   }

   static class ViewHolder {
      TextView    text1;
      TextView    summary;
      TextView    text2;
      ImageView   icon;
      DeviceEvent data;
   }

}
