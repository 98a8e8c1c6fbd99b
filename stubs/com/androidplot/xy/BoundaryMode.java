/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot.xy;

/**
 * How a boundary set on a plot is kept.
 */
public enum BoundaryMode {
    AUTO
}
