/*
 * Opens the alarms screen from a VM's control page and checks the one triggered alarm's name and
 * red icon. It then selects the alarm and acknowledges it, confirming the change both on the
 * server and in the refreshed list.
 */
package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.finishTasks;
import static com.daldatix.android.aVMControl.AppDriver.onServer;
import static com.daldatix.android.aVMControl.AppDriver.openRow;
import static com.daldatix.android.aVMControl.AppDriver.rowImage;
import static com.daldatix.android.aVMControl.AppDriver.rowTexts;
import static com.daldatix.android.aVMControl.AppDriver.tapRow;
import static com.daldatix.android.aVMControl.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.daldatix.android.vmware.VMData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The alarms triggered on a VM. */
@RunWith(RobolectricTestRunner.class)
public class SystemAlarmsActivityTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void listsTriggeredAlarmsAndAcknowledgesOneOnTheServer() throws Exception {
        // The alarms row is reached through db-01's control page; openRow taps it and builds the
        // screen it starts.
        Activity alarms = openRow(app.connectAndOpenPage("vms", "db-01"), R.id.system_control_alarms_row_text);
        ListView list = (ListView) alarms.findViewById(R.id.events_list_of_events);
        assertEquals(Arrays.asList("Virtual machine CPU usage"), rowTexts(list, android.R.id.text1));
        assertSame(VMData.getInstance().getIcon(VMData.ALERT_RED_ICON),
                rowImage(list, 0, R.id.icon));

        // Selecting a row fills the detail views below the list with that alarm's description,
        // plus an acknowledge button that shows here because the alarm is not yet acknowledged.
        tapRow(list, 0);
        assertEquals("Default alarm to monitor virtual machine CPU usage",
                text(alarms, R.id.event_selected_event_description));
        View acknowledge = alarms.findViewById(R.id.event_selected_event_acknowledge);
        assertEquals(View.VISIBLE, acknowledge.getVisibility());
        acknowledge.performClick();
        // Waits for the acknowledge call and for the list reload that the second tap relies on.
        finishTasks();

        // Index 0 works because the list showed db-01 with exactly one triggered alarm.
        assertTrue(onServer("VirtualMachine", "db-01").getTriggeredAlarmState()[0].acknowledged);
        // The refreshed list shows the alarm acknowledged.
        tapRow(list, 0);
        assertEquals(View.VISIBLE, alarms.findViewById(R.id.event_selected_event_acknowledged).getVisibility());
        assertEquals(View.GONE, acknowledge.getVisibility());
    }
}
