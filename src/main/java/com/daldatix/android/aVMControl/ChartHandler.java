/*
 * Drives one androidplot XYPlot that charts a virtual machine's usage history, plus a separate
 * title view. The constructor styles the plot once and attaches a single series. updateChart then
 * fetches the rows for the chosen usage option and tracks the largest Y. doneUpdatingChart puts
 * those rows into the series, sets the titles and ranges, records the visible window and redraws.
 * The two calls must come in that order, because drawing uses the option, name and values saved by
 * updateChart. After the first draw, handleTouch pans and zooms the domain of that window with one
 * or two fingers, and continues the motion with decaying inertia on a timer thread.
 */
package com.daldatix.android.aVMControl;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.ui.layout.AnchorPosition;
import com.androidplot.ui.layout.SizeLayoutType;
import com.androidplot.ui.layout.XLayoutStyle;
import com.androidplot.ui.layout.YLayoutStyle;
import com.androidplot.ui.widget.DomainLabelWidget;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.XYPlot;
import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;
import com.daldatix.android.vmware.VMUsageXYSeries;

import java.util.Timer;
import java.util.TimerTask;

public class ChartHandler {

    public static final String TAG = "AVMC.ChartHandler";
        
    private XYPlot mXYPlot;
    
    private TextView mTitle;

    private VMUsageXYSeries mXYSeries;

    private View.OnTouchListener mTouchParent;
    
    private Activity mParent;
    
    private VMData.DeviceInfo mDevice;
    
    private String mVmName;
    
    private int mOption;
    
    /**
     * Largest Y seen in any fetched row. It starts at 1 and is never lowered, so the range
     * headroom stays sized to the biggest spike across later updates.
     */
    private int mMaxY = 1;
    
    /**
     * Rows from the last updateChart, with X at index 0 and Y at index 1. The loop in updateData
     * allows this to be null.
     */
    int[][] mValues;
        
    /**
     * Stays false until drawGraph has filled mMinXY and mMaxXY. zoom and scroll dereference those
     * points, so touches that arrive before the first draw are refused.
     */
    private boolean mAllowTouch = false;
    
    /**
     * Corners of the visible window in data units. Pan and zoom move only the x values; the y
     * values keep what drawGraph set.
     */
    private PointF mMinXY;    
    private PointF mMaxXY;
    /**
     * Position of the first pointer at the previous event, so each move yields a delta since the
     * last one.
     */
    private PointF mFirstFinger;
    
    /**
     * Pointer distance in pixels at the previous event; a pinch zooms by the ratio of the old
     * distance to the new one.
     */
    private float mDistBetweenFingers;
    
    private static final int NONE = 0;
    private static final int ONE_FINGER_DRAG = 1;
    private static final int TWO_FINGERS_DRAG = 2;
    /**
     * Becomes ONE_FINGER_DRAG on ACTION_DOWN and TWO_FINGERS_DRAG once two pointers are more than
     * 5 px apart; nothing sets it back to NONE.
     */
    private int mMode = NONE;
    /**
     * With a largest Y of 50, the upper range bound becomes 50 + 0.2 * 50 = 60.
     */
    private static final double deltaY = 0.2; // 20% of range

    /**
     * Last per-move zoom factor, where 1 means no zoom, and last pan in pixels; the inertia loop
     * keeps decaying them after the finger lifts.
     */
    private float mLastZooming;
    private float mLastScrolling;

    public ChartHandler (Activity parent, 
                         View.OnTouchListener touchParent) {
        
        Log.d (TAG, "Initialize ChartHandler");
        mTitle = (TextView) parent.findViewById (R.id.chart_title);
        mParent = parent;
        mTouchParent = touchParent;
        mXYPlot = (XYPlot) mParent.findViewById(R.id.chart_xyplot);
        
        // Disable the plot title, legend and axis labels
        mXYPlot.disableAllMarkup ();

        // The plot's touches go to the parent's listener; handleTouch then acts only when it is
        // given this plot as the view.
        mXYPlot.setOnTouchListener (mTouchParent);

        mXYPlot.getGraphWidget().setPaddingBottom (8); // Force some space at the bottom for the domain label

        mXYPlot.setBorderStyle(Plot.BorderStyle.NO_BORDER, null, null);
        mXYPlot.setDrawBorderEnabled(false);

        // Make the area where the graph is painted, transparent
        Paint transparentBackround = new Paint ();
        transparentBackround.setColor (Color.TRANSPARENT);
        mXYPlot.getGraphWidget ().setBackgroundPaint (transparentBackround);
        
        mXYPlot.getTitleWidget().setWidth (1, SizeLayoutType.FILL);

        // Clear the range, domain and plot labels; the title is shown on its own view
        final String plotTitle = "";
        mXYPlot.setRangeLabel (plotTitle);
        mXYPlot.setDomainLabel (plotTitle);
        mXYPlot.setTitle (plotTitle);
        
        mTitle.setText (plotTitle);        

        // Make room at the left to show the range
        final DomainLabelWidget domainLabelWidget = mXYPlot.getDomainLabelWidget ();
        // Anchors the domain label 45 px from the left edge at the bottom so that it clears the
        // range values; drawGraph repeats this after changing the label text.
        mXYPlot.position (domainLabelWidget,
                          45,
                          XLayoutStyle.ABSOLUTE_FROM_LEFT,
                          0,
                          YLayoutStyle.ABSOLUTE_FROM_BOTTOM,
                          AnchorPosition.LEFT_BOTTOM);
        
        mXYSeries = new VMUsageXYSeries ();
         
        // One series serves for the lifetime of the handler, and later updates replace its values
        // instead of adding series. The formatter draws the line green, the points red and the
        // fill transparent.
        mXYPlot.addSeries(mXYSeries, LineAndPointRenderer.class, new LineAndPointFormatter (Color.rgb(0,
                                                                                                      200,
                                                                                                      0),
                                                                                            Color.rgb(200, 
                                                                                                      0,
                                                                                                      0),
                                                                                            Color.TRANSPARENT));

        
    }    
        
    
    
    
    /**
     * Stores the option, VM name and device, and fetches the rows, passing error on to
     * VMData.getUsage. Nothing is drawn until doneUpdatingChart is called.
     */
    public void updateChart (final VMData.DeviceInfo deviceInfo,
                             final int option,
                             final VMError error) {
        
        Log.d (TAG, "Update Chart Handler for system" +
               deviceInfo.getName () + " and option: " +
               option);

        mOption = option;
        mVmName = deviceInfo.getName ();
        mDevice = deviceInfo;
                
        mValues = updateData (option, mDevice, error);
                
    }
    
    /**
     * Must follow updateChart. It applies a provisional range with headroom, hands the fetched
     * rows to the series and draws.
     */
    public void doneUpdatingChart () {

        Log.d (TAG, "Done processing, determine range, populate values, and redraw");

        // Set before drawGraph, which replaces it with 0..100 for CPU percentage and memory.
        mXYPlot.setRangeBoundaries(0, mMaxY + (deltaY * mMaxY), BoundaryMode.AUTO);

        mXYSeries.setValues (mValues);

        drawGraph ();

    }
    
    /**
     * The VMData.USAGE_* options choose the title and domain label. Any other value logs an error
     * and keeps "no-title", because assert has no effect unless assertions are enabled.
     */
    private void drawGraph () {
               
        Log.d (TAG, "drawGraph for attribure: " + mOption);

        mXYPlot.getDomainLabelWidget().setWidth (1, SizeLayoutType.FILL);    
        mXYPlot.getTitleWidget().setWidth (1, SizeLayoutType.FILL);                
         
        // The pattern is formatted with the VM name first and then the option's title.
        final String titlePattern = (String) mParent.getText (R.string.usage_title);

        String plotTitle = "no-title";
         
        mXYPlot.setRangeLabel("");
        
        switch (mOption) {
        case VMData.USAGE_CPU_PERCENTAGE:
        {
            plotTitle = (String) mParent.getText (R.string.usage_cpu_percentage);
            mXYPlot.setDomainLabel((String) mParent.getText (R.string.usage_cpu_percentage_domain));
    
        }
        break;
        case VMData.USAGE_CPU_TOTAL:
        {
            plotTitle = (String) mParent.getText (R.string.usage_cpu_total);
            mXYPlot.setDomainLabel((String) mParent.getText (R.string.usage_cpu_total_domain));
        }
        break;
        case VMData.USAGE_MEMORY:
        {
            plotTitle = (String) mParent.getText (R.string.usage_memory);
            mXYPlot.setDomainLabel((String) mParent.getText (R.string.usage_memory_domain));
        }
        break;
        case VMData.USAGE_NETWORK:
        {
            plotTitle = (String) mParent.getText (R.string.usage_network);
            mXYPlot.setDomainLabel((String) mParent.getText (R.string.usage_network_domain));
             
        }
        break;
        case VMData.USAGE_HDD:
        {
            plotTitle = (String) mParent.getText (R.string.usage_hdd);
            mXYPlot.setDomainLabel((String) mParent.getText (R.string.usage_hdd_domain));              
        }
        break;
        default:
        {
            Log.e (TAG, "Bad attribute: " + mOption);
            assert (false);
        }
        }
        
        mXYPlot.setTitle(plotTitle);

        mTitle.setText (String.format (titlePattern,
                                       mVmName,
                                       plotTitle));

        final DomainLabelWidget domainLabelWidget = mXYPlot.getDomainLabelWidget ();
        mXYPlot.position (domainLabelWidget,
                          45,
                          XLayoutStyle.ABSOLUTE_FROM_LEFT,
                          0,
                          YLayoutStyle.ABSOLUTE_FROM_BOTTOM,
                          AnchorPosition.LEFT_BOTTOM);
        
        if (mOption == VMData.USAGE_CPU_PERCENTAGE ||
            mOption == VMData.USAGE_MEMORY) {                

            // Range will be between 0 and 100
            mXYPlot.setRangeBoundaries (0, 100, BoundaryMode.AUTO);
        }
        
        // The plot's computed bounds seed the pan and zoom window that touch handling edits.
        mXYPlot.calculateMinMaxVals ();

        Number minX = mXYPlot.getCalculatedMinX ();
        Number minY = mXYPlot.getCalculatedMinY ();
        Number maxX = mXYPlot.getCalculatedMaxX ();
        Number maxY = mXYPlot.getCalculatedMaxY ();

        // A bound the plot could not compute comes back null; each one falls back to 0 or 100 so
        // the window always has numbers.
        if (minX == null) {
            minX = new Float (0);
        }
        if (minY == null) {
            minY = new Float (0);
        }
        if (maxX == null) {
            maxX = new Float (100);
        }
        if (maxY == null) {
            maxY = new Float (100);
        }

        mMinXY = new PointF (minX.floatValue(),
                             minY.floatValue());
        mMaxXY = new PointF (maxX.floatValue(),
                             maxY.floatValue());
        Log.d (TAG, "Redraw");
        mXYPlot.redraw ();

        // The visible window is known now, so drags can move it.
        mAllowTouch = true;

    }

    /**
     * Returns true, consuming the event, only when touch is enabled and the event is on the plot;
     * false leaves the event to the caller.
     */
    public boolean handleTouch(View v, 
                            MotionEvent event) {

        if ( !mAllowTouch ) {

            // Touch handling is disabled
            return false;
        }

        if (v != mXYPlot) {
            return false;
        }               

        // Masking strips the pointer-index bits so that multi-touch actions match the constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE:
        {

            if (mMode == ONE_FINGER_DRAG) {

                // Scroll graph according to movement
                final PointF oldFirstFinger = mFirstFinger;
                mFirstFinger = new PointF(event.getX(), event.getY());
                
                // Dragging left gives a positive pan in pixels, and scroll moves the window toward
                // larger X.
                mLastScrolling = oldFirstFinger.x - mFirstFinger.x;
                scroll (mLastScrolling);
                
                // Zoom according to movement
                mLastZooming = (mFirstFinger.y - oldFirstFinger.y) / mXYPlot.getHeight();
                if (mLastZooming < 0) {
                    mLastZooming = 1 / (1 - mLastZooming);
                } else {
                    mLastZooming += 1;
                }
                
                zoom (mLastZooming);

                // Redraw the plot
                mXYPlot.setDomainBoundaries (mMinXY.x, mMaxXY.x, BoundaryMode.AUTO);
                mXYPlot.setRangeBoundaries (mMinXY.y, mMaxXY.y, BoundaryMode.AUTO);

                mXYPlot.redraw();

            } else if (mMode == TWO_FINGERS_DRAG) {

                // Zooming in or out, depending on the movement of the two fingers
                final float oldDistBetweenFingers = mDistBetweenFingers;
                mDistBetweenFingers = spacing(event);

                // Fingers spreading from 100 px to 200 px give 0.5, which halves the span;
                // pinching closer gives a factor above 1.
                mLastZooming = oldDistBetweenFingers / mDistBetweenFingers;
                zoom (mLastZooming);

                // Redraw the plot
                mXYPlot.setDomainBoundaries (mMinXY.x, mMaxXY.x, BoundaryMode.AUTO);
                mXYPlot.setRangeBoundaries (mMinXY.y, mMaxXY.y, BoundaryMode.AUTO);

                mXYPlot.redraw();
            }
        }
        break;
        case MotionEvent.ACTION_DOWN:
        {

            mFirstFinger = new PointF(event.getX(), event.getY());

            mMode = ONE_FINGER_DRAG;
        }
        break;
        case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP:
        {
            // Start a timer to continue scrolling and zooming
            final Timer timer = new Timer();
            // Runs once, right away, on the timer's own thread, and reads and writes the same
            // window fields that the UI thread uses.
            timer.schedule (new TimerTask () {

                @Override
                public void run () {

                
                     
                    // Each pass multiplies the pan by 0.8, so a pan of 10 px drops to 1 px or
                    // below after 11 passes. The loop ends only when both the pan and the zoom
                    // have settled.
                    while (Math.abs (mLastScrolling) > 1 ||
                           Math.abs (mLastZooming - 1) > 0.01) {

                        // Apply inertia

                        // Deaccelerate fast
                        mLastScrolling *= .8;
                        scroll (mLastScrolling);
                        // The zoom moves 20% of the way back to 1 on each pass: 1.5 becomes 1.4,
                        // then 1.32.
                        mLastZooming += (1 - mLastZooming) * .2;
                        zoom (mLastZooming);

                        mXYPlot.setDomainBoundaries (mMinXY.x, 
                                                     mMaxXY.x,
                                                     BoundaryMode.AUTO);
                        // Asks the plot to redraw from this thread; an interruption is printed and
                        // the loop goes on.
                        try {
                            mXYPlot.postRedraw ();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }


                    }

                }
            }, 0);
        }
        // Falls through to measure the finger spacing
        case MotionEvent.ACTION_POINTER_DOWN:
        {
            // On ACTION_UP the event reports one pointer, so spacing is 0 and the mode is kept. On
            // ACTION_POINTER_UP the lifting pointer is still counted, so a wide pinch stays
            // TWO_FINGERS_DRAG.
            mDistBetweenFingers = spacing(event);

            if (mDistBetweenFingers > 5f) {
                mMode = TWO_FINGERS_DRAG;

            }
        }
        break;
        }
        return true;
    }

    /**
     * Scales the domain span about its midpoint. A window of 0..100 with scale 0.5 has midpoint 50
     * and offset 25, giving 25..75.
     */
    private void zoom(final float scale) {
        // Zoom in, around the center of the interval
        final float domainSpan = mMaxXY.x - mMinXY.x;
        final float domainMidPoint = mMaxXY.x - domainSpan / 2f;
        final float offset = domainSpan * scale / 2f;
        mMinXY.x = domainMidPoint - offset;
        mMaxXY.x = domainMidPoint + offset;
    }

    /**
     * Converts a pixel pan into data units. With a span of 100 on a 400 px plot, each pixel is
     * 0.25, so a pan of 40 px shifts 0..100 to 10..110.
     */
    private void scroll(final float pan) {
        final float domainSpan = mMaxXY.x - mMinXY.x;
        final float step = domainSpan / mXYPlot.getWidth();
        final float offset = pan * step;
        mMinXY.x += offset;
        mMaxXY.x += offset;
    }

    /**
     * Distance between pointers 0 and 1, or 0 when the last finger goes up and only one is left.
     */
    private float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }


    
    
    /**
     * Fetches rows for the option and the VM's getMor() value, raising mMaxY to the largest Y
     * found; error is handed to getUsage unchanged.
     */
    private int[][] updateData (final int option, 
                              final VMData.DeviceInfo vm,
                              final VMError error) {

        Log.d (TAG, "Get data to chart");

        final int[][] values = VMData.getInstance ().getUsage (option,
                                                               vm.getMor (),
                                                               error);                 

        // Each row needs at least two entries, because index 1 is read as the Y value.
        for (int i = 0; values != null && i < values.length; i++) {
            if (mMaxY < values[i][1]) {
                mMaxY = values[i][1];
            }
            
            Log.d (TAG, "Chart value: " + values[i][0] + " = " + values[i][1]);
        }
        
        Log.d (TAG, "Done getting data to chart");
        
        Log.d (TAG, "max Y: " + mMaxY);
        
        return values;
    }

}
