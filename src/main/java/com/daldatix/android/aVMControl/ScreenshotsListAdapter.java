/*
 * Adapts the handler's list of ImageData to list rows: each row shows a screenshot's time and
 * thumbnail, and tapping a row opens that file in an external viewer. Rows are recycled through a
 * ViewHolder kept as the view's tag, and the holder also remembers which image the row currently
 * shows.
 */
package com.daldatix.android.aVMControl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class ScreenshotsListAdapter extends BaseAdapter {

    private static final String TAG = "AVMC.ScreenshotsListAdapter";

    private LayoutInflater mInflater;
    private Vector<ScreenshotHandler.ImageData> mData;
    
    public ScreenshotsListAdapter(Context context, ScreenshotHandler vmd, Vector<ScreenshotHandler.ImageData> data) {
        mInflater = LayoutInflater.from(context);
        // Keeps the caller's Vector itself, so the handler's later clear and add calls change what
        // this adapter shows.
        mData = data;
        }
        
    @Override
	public int getCount() {
    	int size;
    	
    	// A null list counts as empty, so the list shows no rows instead of failing.
    	if (mData == null) {
    		Log.d(TAG, "Data is not set");
    		size = 0;
    	} else {
        	Log.d(TAG, "Data has size: " + mData.size());
        	size = mData.size();
    	}
    	
    	return size; 
	}

    @Override
    public Object getItem(int pos) {
    	// Returns the position, not the ImageData; getView reads mData directly.
    	return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
        }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

    	ViewHolder holder;
        Log.d(TAG, "Convert view: " + convertView + " ("+pos+")");

 		if (convertView == null) {
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // saved on that view is reused.
            convertView = mInflater.inflate(R.layout.screenshots_list_item, null);
 			holder = new ViewHolder();
 			holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
 			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
 			convertView.setTag(holder);
 		} else {
 			holder = (ViewHolder) convertView.getTag();
        }
        
 		ScreenshotHandler.ImageData image = mData.get(pos);
 		holder.text1.setText(image.getTimeAsString());
 		// Decodes the thumbnail on the UI thread the first time an image is bound; later binds use
 		// ImageData's cached bitmap.
 		Bitmap b = image.getImage();
 		holder.icon.setImageBitmap(b);
 		// Updated on every bind, because a recycled row now shows another image and the click
 		// listener reads the image from the tag at click time.
 		holder.data = image;
 		
 		convertView.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View view) {
 				ViewHolder holder = (ViewHolder) view.getTag();
 				ScreenshotHandler.ImageData image = holder.data;
 				image.displayInGallery();
 			}
 		});
 		
 		return convertView;
    }

    /**
     * Caches one row's child views and the image it currently shows.
     */
    static class ViewHolder {
    	TextView text1;
    	ImageView icon;
    	ScreenshotHandler.ImageData data;
    }
    
}
