/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot.ui.layout;

public enum XLayoutStyle {
    ABSOLUTE_FROM_LEFT
}
