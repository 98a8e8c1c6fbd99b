/*
 * Checks the console screenshot screen of a VM. On a running VM the Take button fetches an image,
 * shows it and adds it to the list of saved screenshots, and tapping a saved row starts a gallery
 * view of the file. A VM that is not running has no Take button.
 */
package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.finishTasks;
import static com.daldatix.android.aVMControl.AppDriver.openRow;
import static com.daldatix.android.aVMControl.AppDriver.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screenshots of a VM's console. */
@RunWith(RobolectricTestRunner.class)
public class SystemScreenshotActivityTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void takeShowsTheConsoleImageAndSavesItAndATapOpensItInTheGallery() throws Exception {
        Activity screenshot = openRow(app.connectAndOpenPage("vms", "web-01"), R.id.system_control_screenshot_row_text);
        ListView saved = (ListView) screenshot.findViewById(R.id.vms_screenshot_list);
        // No screenshot of web-01 is saved when a test starts.
        assertEquals(0, saved.getAdapter().getCount());

        screenshot.findViewById(R.id.vms_screenshot_take_button).performClick();
        // The image and the new list row are checked only after finishTasks returns.
        finishTasks();
        assertNotNull(((ImageView) screenshot.findViewById(R.id.vms_screenshot_image)).getDrawable());
        assertEquals(1, saved.getAdapter().getCount());

        tapRow(saved, 0);
        // startedIntent gives the intent that the tap asked Android to start.
        Intent gallery = AppDriver.startedIntent();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // The file name begins with a fixed prefix and the VM name; the rest varies, so only the
        // start is checked.
        assertTrue(gallery.getData().getLastPathSegment().startsWith("avmc-screenshot-web-01-"));
    }

    @Test
    public void aVMThatIsNotRunningHasNoTakeButton() throws Exception {
        // build-01 is powered off, as its power icon in VMsActivityTest shows.
        Activity screenshot = openRow(app.connectAndOpenPage("vms", "build-01"), R.id.system_control_screenshot_row_text);
        assertEquals(View.GONE, screenshot.findViewById(R.id.vms_screenshot_take_button).getVisibility());
    }
}
