/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot.ui.widget;

import com.androidplot.ui.layout.SizeLayoutType;

/**
 * A part of a plot, laid out by the plot.
 */
public class Widget {
    protected float mWidth;
    protected SizeLayoutType mWidthType;

    /**
     * Stores the size only; androidplot sizes the widget by it, while this stub lays nothing out.
     */
    public void setWidth(float width, SizeLayoutType type) {
        mWidth = width;
        mWidthType = type;
    }
}
