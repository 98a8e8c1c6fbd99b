/*
 * Takes, saves and lists screenshots of one VM and drives the screenshot screen's buttons, image
 * view and list. A button tap starts TakeScreenshotTask, which calls downloadScreenshot off the UI
 * thread. That call fetches the image URL through VMData, saves the file under the app's external
 * files directory and keeps a Drawable. onPostExecute then shows that drawable and calls
 * displayList, which rebuilds the list from saved files whose names parse back to this VM.
 * mCurrUrl and mImageDrawable are written on the background thread and read on the UI thread after
 * the task completes.
 */
package com.daldatix.android.aVMControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;
import com.vmware.vim25.VirtualMachinePowerState;

import java.io.File;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScreenshotHandler {
	public static final String TAG = "AVMC.ScreenshotHandler";

	/**
	 * Holds one saved screenshot file with the VM name and readable time parsed from its name. It
	 * is an inner class because it uses the handler's mParent to show toasts and start activities.
	 */
	public class ImageData {
		private File mFile;
		private Bitmap mImage;
		private String mVMName, mTime;
		
		public ImageData(File f, String vm, String time) {
			mFile = f;
			mVMName = vm;
			mTime = time;
		}
		
		Bitmap getImage() {
			// The thumbnail is decoded once and cached; if decoding returned null, the next call
			// tries again.
			if (mImage != null) return mImage;
			
			// The size is read first, so the thumbnail is decoded at about 64 pixels across.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mFile.toString(), opts);
			// For example, a 640-pixel-wide image gives 640 / 64 = 10, and the decoder rounds this
			// down to the power of two 8, giving 80 pixels. Widths under 128 give 1, the full
			// size; a failed bounds read leaves outWidth negative, and max keeps the value at 1.
			opts.inSampleSize = Math.max(1, opts.outWidth / 64);
			opts.inJustDecodeBounds = false;
			mImage = BitmapFactory.decodeFile(mFile.toString(), opts);
			
			return mImage;
		}
		
		String getVMName() {return mVMName;}
		String getTimeAsString() {return mTime;}
		
		/**
		 * Display the image larger in an external gallery app.
		 */
		void displayInGallery() {
			Toast.makeText(mParent, R.string.screenshot_open_in_external, Toast.LENGTH_LONG).show();
			
			// if possible show in Gallery app
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Any app that can view images may handle this intent; the file URI points into the
			// app's external files directory.
			intent.setDataAndType(Uri.fromFile(mFile), "image/*" );
			mParent.startActivity(intent);
		}
	}

	private Vector<ImageData> mImageList;

	private Context mParent;
	private VMData.VMSystem mCurrentDevice;
	private String mCurrUrl;
	private Drawable mImageDrawable;
	private ImageView mImage;
	private ListView mListWidget;
	
	/**
	 * Group 1 is greedy, so in "avmc-screenshot-web-01-12345.png" it captures "web-01" and group 2
	 * captures "12345". Names built by getImageFileName match this pattern.
	 */
	private static final String mNameRegexString =
		"avmc-screenshot-(.*)-([0-9]+).png";
	private static Pattern mNameRegex = null;
	static {
		mNameRegex = Pattern.compile(mNameRegexString);
	}

	public ScreenshotHandler(Activity _parent, VMData.VMSystem v) {
		Log.d(TAG, "Initialize ScreenshotHandler");
				
		mParent = _parent;
		mCurrentDevice = v;
		
		mImageList = new Vector<ImageData>();

		mImage = (ImageView) _parent.findViewById(R.id.vms_screenshot_image);
		mListWidget = (ListView) _parent.findViewById(R.id.vms_screenshot_list);
		
		Button take_btn = (Button) _parent.findViewById(R.id.vms_screenshot_take_button);
		Button prev_btn = (Button) _parent.findViewById(R.id.vms_screenshot_prev_button);
		// The previous button starts hidden and nothing here shows it; its listener passes
		// mCurrUrl, which stays null until a download succeeds.
		prev_btn.setVisibility(View.GONE);
		
		take_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TakeScreenshotTask call = new TakeScreenshotTask();
				call.execute();
			}
		});
		prev_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TakeScreenshotTask call = new TakeScreenshotTask();
				call.execute(mCurrUrl);
			}
		});
		
		// The power value is compared as an ordinal, so only poweredOn shows the take button;
		// suspended and off hide it.
		if (mCurrentDevice.getCompletePower() != VirtualMachinePowerState.poweredOn.ordinal()) {
			// no "Take Screenshot" button unless the VM is running
			take_btn.setVisibility(View.GONE);
		} else {
			take_btn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs on the task's background thread. No argument means the current image; a null argument
	 * means the image before the current one; any other argument means the image before that URL.
	 * The result goes into err rather than a return value, and mCurrUrl and mImageDrawable change
	 * only when the URL lookup succeeded.
	 */
	void downloadScreenshot(String[] params, VMError err) {
		try {
			String url = null;
			if (params.length == 0) {
				url = VMData.getInstance().getImageUrl(mCurrentDevice.getMor(), err);
			} else if (params[0] == null) {
				url = VMData.getInstance().getImageUrl(mCurrentDevice.getMor(), err);
				url = VMData.getInstance().getPreviousImageUrl(url);
			} else {
				url = VMData.getInstance().getPreviousImageUrl(params[0]);
			}
			if (err.success()) {
				mCurrUrl = url;
				// The screenshot is also saved, so that it shows in the list of saved ones.
				VMData.getInstance().downloadImage(url, new File(mParent.getExternalFilesDir(null), getImageFileName()), err);
				// Sets the drawable read by onPostExecute; if an earlier step throws, the previous
				// drawable stays.
				mImageDrawable = VMData.getInstance().getImage(url);
			}
		} catch (Exception e) {
			VMData.getInstance().handleError();
			err.hasErrors();
			err.setDesc(e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Display the saved images of this VM in the list view.
	 */
	public void displayList() {
		// Each call rebuilds the list from disk and sets a new adapter, so a saved file shows up
		// on the next call.
		mImageList.clear();
		File[] files = mParent.getExternalFilesDir(null).listFiles();
		// listFiles returns null when the directory cannot be read, and the loop then adds
		// nothing.
		for (int i = 0; files != null && i < files.length; i++) {
			ImageData data = getImageData(files[i]);
			// Exact, case-sensitive name match; files of other VMs and files that do not parse are
			// left out.
			if (data != null && data.getVMName().equals(mCurrentDevice.getName())) {
				mImageList.add(data);
			}
		}
		mListWidget.setAdapter(new ScreenshotsListAdapter(mParent, this, mImageList));
	}

	private String getImageFileName() {
		Date ts = new Date();
		// The millisecond timestamp makes each name unique per capture, and the format parses back
		// through mNameRegex.
		return "avmc-screenshot-" + mCurrentDevice.getName() + "-" + ts.getTime() + ".png";
	}

	/**
	 * Parses the file name of a saved screenshot into ImageData,
	 * or returns null if the name does not match.
	 */
	private ImageData getImageData(File imageFile) {
		ImageData data;

		String name = imageFile.getName();
		String vm, time;

		Matcher matcher = mNameRegex.matcher(name);
		// find() searches anywhere in the name, not only the whole string. A digit run too large
		// for a long makes parseLong throw NumberFormatException, and this method does not catch
		// it.
		if (matcher != null && matcher.find()) {
			vm = matcher.group(1);
			time = matcher.group(2);
			long t = Long.parseLong(time);
			Date ts = new Date(t);
			
			data = new ImageData(imageFile, vm, ts.toLocaleString());
		} else {
			Log.e(TAG, "Bad file name: " + name);
			data = null;			
		}

		return data;
	}

	/**
	 * Shows a non-cancelable progress dialog, downloads on a background thread, then reports any
	 * failure and refreshes the image and the list on the UI thread.
	 */
	private class TakeScreenshotTask extends AsyncTask<String, Integer, VMError> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mParent);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage("Processing");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected VMError doInBackground(String... params) {
			VMError error = new VMError();
			downloadScreenshot(params, error);
	        // The bar jumps straight to 100; the short sleep below only keeps the full bar visible
	        // briefly.
	        publishProgress(100);

	        if (error.success()) {
	        	// fake progress, sleep for 100ms
	        	try {
	        		Thread.sleep(100);
	        	} catch (InterruptedException e) {
	        		VMData.getInstance().handleError();
	    			error.hasErrors();
	    			error.setDesc(e.getLocalizedMessage());
					Log.e(TAG, "Exception" + e);
	    			e.printStackTrace();
	        	}
	        }
			
			return error;
		}
		
		public void onProgressUpdate(Integer... progress) {
			Log.d(TAG, "Progress: " + progress[0].toString());
	        dialog.setProgress(progress[0]);
		}

		protected void onPostExecute(VMError results) {
			// An empty or missing description falls back to the generic download error text.
			if (!results.success()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
				if (results.getDesc() != null && results.getDesc().length() != 0) {
					builder.setMessage(results.getDesc());
				}else {
					builder.setMessage(mParent.getString(R.string.download_exception));
				}
				builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {}
				});
				builder.create().show();
			}
			// Runs even after a failure, so the image view shows whatever drawable was last kept,
			// or null if none was ever loaded.
			mImage.setImageDrawable(mImageDrawable);
			displayList();
			dialog.dismiss();
		}
	}

}
