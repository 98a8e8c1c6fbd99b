/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot.xy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.androidplot.Plot;
import com.androidplot.series.XYSeries;
import com.androidplot.ui.widget.DomainLabelWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Plots x/y series as lines, each in the colours of its formatter, inside the domain and range
 * boundaries where they are set, or else the extent of the series.
 */
public class XYPlot extends Plot {

    private final XYGraphWidget mGraphWidget = new XYGraphWidget();
    private final DomainLabelWidget mDomainLabelWidget = new DomainLabelWidget();
    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();
    private final List<LineAndPointFormatter> mFormatters = new ArrayList<LineAndPointFormatter>();
    private String mDomainLabel = "";
    private String mRangeLabel = "";
    private Number mDomainMin, mDomainMax, mRangeMin, mRangeMax;
    private Number mCalculatedMinX, mCalculatedMaxX, mCalculatedMinY, mCalculatedMaxY;

    public XYPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XYGraphWidget getGraphWidget() {
        return mGraphWidget;
    }

    public DomainLabelWidget getDomainLabelWidget() {
        return mDomainLabelWidget;
    }

    public void setDomainLabel(String label) {
        mDomainLabel = label;
    }

    public String getDomainLabel() {
        return mDomainLabel;
    }

    public void setRangeLabel(String label) {
        // The range label is only stored and never drawn here, while androidplot shows it beside
        // the graph.
        mRangeLabel = label;
    }

    public void addSeries(XYSeries series, Class<?> rendererClass, LineAndPointFormatter formatter) {
        // The renderer class is ignored: onDraw draws every series as a line with dots at its
        // points, while androidplot draws it with the given renderer.
        mSeries.add(series);
        mFormatters.add(formatter);
    }

    public void setDomainBoundaries(Number min, Number max, BoundaryMode mode) {
        // The mode is ignored, so a min and max given here always replace the series extent in
        // calculateMinMaxVals, and setRangeBoundaries does the same. androidplot keeps the given
        // values only with FIXED, and with AUTO fits the boundary to the data.
        mDomainMin = min;
        mDomainMax = max;
    }

    public void setRangeBoundaries(Number min, Number max, BoundaryMode mode) {
        mRangeMin = min;
        mRangeMax = max;
    }

    /**
     * Finds the smallest and largest x and y of all series; a boundary that is set takes the place
     * of the value it bounds. With neither values nor boundaries, the calculated values stay null.
     */
    public void calculateMinMaxVals() {
        Double minX = null, maxX = null, minY = null, maxY = null;
        for (XYSeries series : mSeries) {
            for (int i = 0; i < series.size(); i++) {
                double x = series.getX(i).doubleValue();
                double y = series.getY(i).doubleValue();
                minX = minX == null ? x : Math.min(minX, x);
                maxX = maxX == null ? x : Math.max(maxX, x);
                minY = minY == null ? y : Math.min(minY, y);
                maxY = maxY == null ? y : Math.max(maxY, y);
            }
        }
        mCalculatedMinX = mDomainMin != null ? mDomainMin : minX;
        mCalculatedMaxX = mDomainMax != null ? mDomainMax : maxX;
        mCalculatedMinY = mRangeMin != null ? mRangeMin : minY;
        mCalculatedMaxY = mRangeMax != null ? mRangeMax : maxY;
    }

    public Number getCalculatedMinX() {
        return mCalculatedMinX;
    }

    public Number getCalculatedMaxX() {
        return mCalculatedMaxX;
    }

    public Number getCalculatedMinY() {
        return mCalculatedMinY;
    }

    public Number getCalculatedMaxY() {
        return mCalculatedMaxY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calculateMinMaxVals();
        if (mGraphWidget.mBackgroundPaint != null) {
            canvas.drawPaint(mGraphWidget.mBackgroundPaint);
        }
        float bottom = getHeight() - mGraphWidget.mPaddingBottom - mTextPaint.getTextSize();
        if (mCalculatedMinX != null) {
            double spanX = Math.max(1e-9, mCalculatedMaxX.doubleValue() - mCalculatedMinX.doubleValue());
            double spanY = Math.max(1e-9, mCalculatedMaxY.doubleValue() - mCalculatedMinY.doubleValue());
            for (int s = 0; s < mSeries.size(); s++) {
                XYSeries series = mSeries.get(s);
                Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
                line.setStrokeWidth(2);
                Paint vertex = new Paint(Paint.ANTI_ALIAS_FLAG);
                line.setColor(mFormatters.get(s).mLineColor);
                vertex.setColor(mFormatters.get(s).mVertexColor);
                float lastX = 0, lastY = 0;
                for (int i = 0; i < series.size(); i++) {
                    float x = (float) ((series.getX(i).doubleValue() - mCalculatedMinX.doubleValue())
                            / spanX * getWidth());
                    float y = (float) (bottom - (series.getY(i).doubleValue() - mCalculatedMinY.doubleValue())
                            / spanY * bottom);
                    if (i > 0) {
                        canvas.drawLine(lastX, lastY, x, y, line);
                    }
                    canvas.drawCircle(x, y, 3, vertex);
                    lastX = x;
                    lastY = y;
                }
            }
        }
        canvas.drawText(mDomainLabel, getWidth() / 2f - mTextPaint.measureText(mDomainLabel) / 2f,
                getHeight() - mGraphWidget.mPaddingBottom, mTextPaint);
    }
}
