/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot.ui.widget;

/**
 * Shows the domain label under the graph.
 */
public class DomainLabelWidget extends Widget {
}
