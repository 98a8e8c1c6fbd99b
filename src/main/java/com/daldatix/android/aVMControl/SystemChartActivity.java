/*
 * Shows a usage chart for the current system, with the attribute to chart taken from the starting
 * intent. ChartHandler draws the chart: updateChart runs during the refresh, doneUpdatingChart
 * runs when it ends, and touches on the chart's views are passed to it. mChartHandler and mOption
 * are only set in populateUICallback, so onTouch and both data callbacks need that call to have
 * run first.
 */
package com.daldatix.android.aVMControl;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;

public class SystemChartActivity extends AbstractSystemActivity implements android.view.View.OnTouchListener {
	/**
	 * Intent extra key for an int that selects which VMData usage attribute the chart shows.
	 */
	public static final String EXTRA_CHART_ATTRIBUTE = "chart_attribute";
	
	private static final String TAG = "AVMC.SystemChartActivity";

	private int mOption;
	private ChartHandler mChartHandler;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Create SystemChartActivity");
		// Passing false for the last argument matches the other system screens here.
		initializeActivity(savedInstanceState, R.layout.chart_attribute, R.string.system_usage_header_title, false);
	}

	// Interface for OnTouchListener
	public boolean onTouch(View v, MotionEvent event) {
		// Returns the handler's result, so ChartHandler decides whether the touch is consumed.
		return mChartHandler.handleTouch(v, event);
	}
	
	@Override
	protected void refreshDataCallback() {
		// Only defers to the base class; the chart is redrawn through updateDataCallback.
		super.refreshDataCallback();
	}

	protected void updateDataCallback(VMError error, RefreshDataTask task) {
		Log.d(TAG, "Update chart for: " + mCurrentDevice + " option: " + mOption);
		mChartHandler.updateChart(mCurrentDevice, mOption, error);
	}

	protected void dataUpdatedCallback() {
		mChartHandler.doneUpdatingChart();
	}

	@Override
	protected void populateUICallback() {
		
		Intent intent = getIntent();
        // Gives USAGE_BAD when the intent carries no chart attribute; the value goes to
        // updateChart unchanged.
        int option = intent.getIntExtra(EXTRA_CHART_ATTRIBUTE, VMData.USAGE_BAD);

		// The activity is passed twice, as a Context and as the touch listener that sends touches
		// back to onTouch.
		mChartHandler = new ChartHandler(this, this);
		mOption = option;
	}

}
