package com.daldatix.android.aVMControl;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldatix.android.vmware.VMData;

/**
 * Holds one list row's child views so they are looked up once and refilled for each device shown
 * in the row.
 */
class SystemViewHolder {
	private TextView mTitle;
	private TextView mSubTitle;
	private ImageView mIcon;
	private ImageView mPowerIcon;
	private ImageView mStatusIcon;
	private VMData.DeviceInfo mData;
	
    public SystemViewHolder(View view) {
    	mTitle = (TextView)view.findViewById(R.id.system_item_title);
    	mSubTitle = (TextView)view.findViewById(R.id.system_item_subtitle);
    	mIcon = (ImageView)view.findViewById(R.id.system_item_icon);
    	mPowerIcon = (ImageView)view.findViewById(R.id.system_item_power_icon);
    	mStatusIcon = (ImageView)view.findViewById(R.id.system_item_status_icon);
    }
    
    public void updateFromDevice(VMData.DeviceInfo device) {
		Log.d("AVMC.HostsListAdapter", "Update view from device: " + device.getName());
    	mTitle.setText(device.getName());
    	
    	// Show the IP address as subtitle, or hide the subtitle if there is none.
    	if (device.getIP().length() != 0) {
		    mSubTitle.setText(device.getIP());
		    mSubTitle.setVisibility(View.VISIBLE);
		} else {
			mSubTitle.setVisibility(View.GONE);
		}
		
		// Set the system icon if one is present.
		Bitmap icon = device.getIcon();
		// A null icon clears the image the row showed for another device.
		if (icon != null) {
			mIcon.setImageBitmap(icon);
		} else {
			mIcon.setImageDrawable(null);
		}
		mPowerIcon.setImageBitmap(device.getPowerIconSmall());
		mStatusIcon.setImageBitmap(device.getStatusIconSmall());
		// Kept so getData returns the device last shown in this row.
		mData = device;
    }
    
    public VMData.DeviceInfo getData() {
    	return mData;
    }
    
}
