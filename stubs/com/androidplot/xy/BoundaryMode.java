/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot.xy;

/**
 * AUTO boundaries widen to take in every value of the series.
 */
public enum BoundaryMode {
    AUTO
}
