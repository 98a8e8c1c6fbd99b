package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.openRow;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The control pages of hosts and VMs: job 17, navigation between them. */
@RunWith(RobolectricTestRunner.class)
public class SystemControlActivityTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void aVMPageShowsItsHostRowWhichOpensTheHostPage() throws Exception {
        SystemControlActivity vm = app.connectAndOpenPage("vms", "mail-01");
        assertEquals(View.VISIBLE, vm.findViewById(R.id.system_control_host_row_parent).getVisibility());
        assertEquals(View.GONE, vm.findViewById(R.id.system_control_vms_row_parent).getVisibility());
        assertEquals(View.VISIBLE, vm.findViewById(R.id.system_control_snapshots_row_parent).getVisibility());

        Activity host = openRow(vm, R.id.system_control_host_row_text);
        assertEquals("Host: esx-02.lab.local", host.getTitle().toString());
        // Two pages deep, a host page leads no further down.
        assertEquals(View.GONE, host.findViewById(R.id.system_control_vms_row_parent).getVisibility());
    }

    @Test
    public void aHostPageShowsItsVMsRowAndHidesTheRowsOfVMs() throws Exception {
        SystemControlActivity host = app.connectAndOpenPage("hosts", "esx-02.lab.local");
        assertEquals(View.VISIBLE, host.findViewById(R.id.system_control_vms_row_parent).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.system_control_host_row_parent).getVisibility());
        for (int vmRow : new int[] { R.id.system_control_snapshots_row_parent, R.id.system_control_screenshot_row_parent,
                R.id.system_control_vmotion_row_parent, R.id.system_control_clone_row_parent,
                R.id.system_control_console_row_parent }) {
            assertEquals(View.GONE, host.findViewById(vmRow).getVisibility());
        }
    }
}
