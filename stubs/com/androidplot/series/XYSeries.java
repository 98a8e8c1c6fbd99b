/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot.series;

/**
 * A series of x/y values to plot.
 */
public interface XYSeries {
    Number getX(int index);

    Number getY(int index);

    int size();

    String getTitle();
}
