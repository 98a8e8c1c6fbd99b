/*
 * Checks the events and tasks screens against a server that the tests also change directly:
 * powerOff reaches a VM through onServer and powers it off as another client would, so the app
 * must show events and tasks it did not start. Each test connects, changes the server if needed,
 * and only then opens a tab or a system's row, so the changes are on the server before the lists
 * are read. The tests cover order, filtering to one VM, task state icons, repeated refreshes and a
 * server that stops answering.
 */
package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.alertMessage;
import static com.daldatix.android.aVMControl.AppDriver.onServer;
import static com.daldatix.android.aVMControl.AppDriver.openRow;
import static com.daldatix.android.aVMControl.AppDriver.refresh;
import static com.daldatix.android.aVMControl.AppDriver.rowImage;
import static com.daldatix.android.aVMControl.AppDriver.rowTexts;
import static com.daldatix.android.aVMControl.AppDriver.tapRow;
import static com.daldatix.android.aVMControl.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.daldatix.android.vmware.VMData;
import com.vmware.vim25.mo.VirtualMachine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import vcenter.VCenterStandIn;

/** Events and tasks, of everything or of one host or VM. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsActivityTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void eventsTabListsLatestEventsAndTapShowsDetailsUntilBack() throws Exception {
        // Logs in and opens the events tab.
        Activity events = app.connectAndOpen("events");
        ListView list = (ListView) events.findViewById(R.id.events_list_of_events);
        List<String> names = rowTexts(list, android.R.id.text1);
        // The newest event comes first, and it is the login of this test's own session.
        assertTrue(names.get(0), names.get(0).startsWith("User admin@127.0.0.1 logged in"));

        // Tapping a row flips the ViewFlipper inside the same activity to the details view; no new
        // activity is started.
        tapRow(list, 0);
        ViewFlipper flipper = (ViewFlipper) events.findViewById(R.id.events_flipper);
        assertSame(events.findViewById(R.id.events_event_details), flipper.getCurrentView());
        assertEquals(names.get(0), text(events, R.id.event_selected_event_title));

        // Back is consumed (onKeyDown returns true) and flips back to the list instead of leaving
        // the activity.
        assertTrue(events.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertSame(list, flipper.getCurrentView());
    }

    @Test
    public void aVMPageShowsOnlyThatVMsEventsAndTasks() throws Exception {
        // The page is opened before the power-offs, and the events row opened later still shows
        // them.
        Activity page = app.connectAndOpenPage("vms", "db-01");
        // web-01 is powered off too, so an event for another VM exists on the server and must be
        // filtered out.
        powerOff("web-01");
        powerOff("db-01");

        ListView events = (ListView) openRow(page, R.id.system_control_events_row_text)
                .findViewById(R.id.events_list_of_events);
        List<String> names = rowTexts(events, android.R.id.text1);
        assertTrue(names.get(0), names.get(0).startsWith("db-01 on esx-01.lab.local in Lab-DC is powered off"));
        // Neither web-01's event nor the session's login may appear, so the list is filtered by
        // this VM and not just cut by time.
        assertFalse(names.toString().contains("web-01") || names.toString().contains("logged in"));

        ListView tasks = (ListView) openRow(page, R.id.system_control_tasks_row_text)
                .findViewById(R.id.events_list_of_events);
        // Only db-01's power-off task, since web-01's task belongs to another VM.
        assertEquals(1, tasks.getAdapter().getCount());
        assertEquals("PowerOffVM_Task", rowTexts(tasks, android.R.id.text1).get(0));
        // text1 holds the task's name, and summary holds the entity name and its type.
        assertEquals("db-01, VirtualMachine", rowTexts(tasks, android.R.id.summary).get(0));
        // The row must show the very icon object VMData holds for a task that succeeded.
        assertSame(VMData.getInstance().getIcon(VMData.TASK_SUCCESS_ICON),
                rowImage(tasks, 0, R.id.icon));
    }

    @Test
    public void tasksTabShowsEachTaskWithTheIconOfItsState() throws Exception {
        // Only connects; the tasks tab is opened after both power-offs.
        app.connect(AppDriver.USER, AppDriver.PASSWORD);
        powerOff("build-01"); // already off: the task ends in an error
        powerOff("web-01");

        ListView tasks = (ListView) app.openTab("tasks").findViewById(R.id.events_list_of_events);
        // Newest first: web-01's task, started last, is row 0, and build-01's failed one is row 1.
        assertEquals("web-01, VirtualMachine", rowTexts(tasks, android.R.id.summary).get(0));
        assertSame(VMData.getInstance().getIcon(VMData.TASK_SUCCESS_ICON),
                rowImage(tasks, 0, R.id.icon));
        assertEquals("build-01, VirtualMachine", rowTexts(tasks, android.R.id.summary).get(1));
        // A task that ended in an error gets VMData's error icon.
        assertSame(VMData.getInstance().getIcon(VMData.TASK_ERROR_ICON),
                rowImage(tasks, 1, R.id.icon));
    }

    @Test
    public void refreshingEventsAndTasksMoreOftenThanASessionKeepsCollectorsStillLists() throws Exception {
        app.connect(AppDriver.USER, AppDriver.PASSWORD);
        powerOff("web-01");

        for (String tag : new String[] {"events", "tasks"}) {
            Activity tab = app.openTab(tag);
            // Opening the tab plus this many refreshes reads the list one time more than
            // VCenterStandIn.COLLECTORS_PER_SESSION, and each list must still have rows
            // afterwards.
            for (int i = 0; i < VCenterStandIn.COLLECTORS_PER_SESSION; i++) {
                refresh(tab);
            }
            ListView list = (ListView) tab.findViewById(R.id.events_list_of_events);
            assertTrue(tag, list.getAdapter().getCount() > 0);
        }
    }

    @Test
    public void aServerThatStopsAnsweringShowsTheEventsError() throws Exception {
        app.connect(AppDriver.USER, AppDriver.PASSWORD);
        // Stops the server after the login, so the session exists but no later call is answered.
        app.server.stop();

        app.openTab("events");
        // alertMessage reads the message of the alert dialog the tab shows.
        String message = alertMessage();
        // Only the prefix is checked, because the failure's own text follows it.
        assertTrue(message, message.startsWith("Could not read the events:"));
    }

    /** Powers a VM off as another client of the server would. */
    static void powerOff(String name) throws Exception {
        ((VirtualMachine) onServer("VirtualMachine", name)).powerOffVM_Task().waitForTask(100, 100);
    }
}
