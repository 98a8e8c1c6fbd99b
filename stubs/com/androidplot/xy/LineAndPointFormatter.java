/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot.xy;

/**
 * The colours a series is drawn in.
 */
public class LineAndPointFormatter {
    final int mLineColor;
    final int mVertexColor;
    final int mFillColor;

    /**
     * A null colour throws here on unboxing; androidplot takes null to leave that part of the
     * series undrawn.
     */
    public LineAndPointFormatter(Integer lineColor, Integer vertexColor, Integer fillColor) {
        mLineColor = lineColor;
        mVertexColor = vertexColor;
        mFillColor = fillColor;
    }
}
