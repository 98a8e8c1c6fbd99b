/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot.xy;

import android.graphics.Paint;

import com.androidplot.ui.widget.Widget;

/**
 * The area of an XYPlot where the series are drawn.
 */
public class XYGraphWidget extends Widget {
    float mPaddingBottom;
    Paint mBackgroundPaint;

    public void setPaddingBottom(float padding) {
        mPaddingBottom = padding;
    }

    public void setBackgroundPaint(Paint paint) {
        mBackgroundPaint = paint;
    }
}
