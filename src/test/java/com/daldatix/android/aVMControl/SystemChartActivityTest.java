/*
 * Opens the CPU usage chart from a VM's control page and checks its title and plotted range. It
 * then drags across the plot and checks that the visible X range has moved.
 */
package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.openRow;
import static com.daldatix.android.aVMControl.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.androidplot.xy.XYPlot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The usage charts. */
@RunWith(RobolectricTestRunner.class)
public class SystemChartActivityTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void plotsTheVMsSamplesAndDraggingScrollsThem() throws Exception {
        Activity chart = openRow(app.connectAndOpenPage("vms", "web-01"), R.id.system_control_cpu_total_usage_row_text);
        assertEquals("web-01: CPU usage (MHz)", text(chart, R.id.chart_title));

        XYPlot plot = (XYPlot) chart.findViewById(R.id.chart_xyplot);
        // The calculated bounds are read only after calculateMinMaxVals has updated them from the
        // current series.
        plot.calculateMinMaxVals();
        // Twenty samples, the newest at 0, around the VM's 1380 MHz.
        assertEquals(-19, plot.getCalculatedMinX().intValue());
        assertEquals(0, plot.getCalculatedMaxX().intValue());
        assertTrue(plot.getCalculatedMaxY().intValue() > 1000);

        // A drag from x 200 to x 100 moves 100 pixels left; afterwards the minimum X only has to
        // rise above -19.
        touch(plot, MotionEvent.ACTION_DOWN, 200);
        touch(plot, MotionEvent.ACTION_MOVE, 100);
        touch(plot, MotionEvent.ACTION_UP, 100);
        plot.calculateMinMaxVals();
        assertTrue(plot.getCalculatedMinX().floatValue() > -19);
    }

    private static void touch(XYPlot plot, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, y is fixed at 100, and a meta state of 0 means no
        // modifier keys.
        plot.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }
}
