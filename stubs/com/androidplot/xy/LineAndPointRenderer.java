/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot.xy;

/**
 * Names the way a series is drawn: as a line through its points.
 */
public class LineAndPointRenderer {
}
