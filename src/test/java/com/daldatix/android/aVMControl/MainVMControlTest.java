/*
 * Checks the main window's five tabs by tag, label and target screen, and that the window opens on
 * the Connect tab. Its menu starts the About screen as a splash, and Quit finishes the activity.
 */
package com.daldatix.android.aVMControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main window. */
@RunWith(RobolectricTestRunner.class)
public class MainVMControlTest {

    @Test
    public void opensOnConnectTabAndItsMenuShowsAboutAndQuits() {
        mainVMControl activity = Robolectric.buildActivity(mainVMControl.class).setup().get();

        // Robolectric's TabHost keeps the tab specs; each tab names its screen by its intent.
        TabHost tabs = activity.getTabHost();
        // Each entry holds a tag, its indicator label and the class its intent names. Tabs are
        // looked up by tag, so their order is not checked.
        String[][] expected = { { "hosts", "Hosts", HostsActivity.class.getName() },
                { "vms", "VMs", VMsActivity.class.getName() },
                { "events", "Events", SystemEventsActivity.class.getName() },
                { "tasks", "Tasks", SystemTasksActivity.class.getName() },
                { "connect", "Connect", ConnectActivity.class.getName() } };
        for (String[] tab : expected) {
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tab[0]);
            assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
            assertEquals(tab[2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("connect", tabs.getCurrentTabTag());

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The default given here is false, so true means the menu set the extra.
        assertTrue(about.getBooleanExtra("is_splash_screen", false));

        shadowOf(activity).clickMenuItem(R.id.menu_quit);
        assertTrue(activity.isFinishing());
    }
}
