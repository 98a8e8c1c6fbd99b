/*
 * Drives the app through AppDriver to open the Details row of one host and of one VM, then checks
 * the text of each field the Details screen fills in. Both tests use the same view ids, and each
 * ends by checking that the row for the other kind of system is GONE.
 */
package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.openRow;
import static com.daldatix.android.aVMControl.AppDriver.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Details screen of a host and of a VM. */
@RunWith(RobolectricTestRunner.class)
public class SystemDetailsActivityTest {

    /**
     * JUnit applies this rule around each test, and every test here starts from a connected page
     * it opens.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void hostDetails() throws Exception {
        // connectAndOpenPage opens esx-01.lab.local from the hosts tab, and openRow taps its
        // Details row and returns the activity that the tap starts.
        Activity details = openRow(app.connectAndOpenPage("hosts", "esx-01.lab.local"),
                R.id.system_control_details_row_text);

        assertEquals("esx-01.lab.local", text(details, R.id.system_details_hostname));
        // Vendor and model share one field, joined with " / ".
        assertEquals("Dell Inc. / PowerEdge R720", text(details, R.id.system_details_vendor_model));
        assertEquals("Intel(R) Xeon(R) CPU E5-2650 0 @ 2.00GHz", text(details, R.id.system_details_cpu_model));
        // Counts are shown as bare numbers, while the usage fields below carry their unit.
        assertEquals("4", text(details, R.id.system_details_number_nics));
        assertEquals("16", text(details, R.id.system_details_number_cores));
        // The host's own load plus that of its running VMs, web-01 and db-01.
        assertEquals("14822 MB", text(details, R.id.system_details_memory_usage));
        assertEquals("5380 MHz", text(details, R.id.system_details_cpu_usage));
        assertEquals("OK", text(details, R.id.system_details_operating_system_status_errors));
        assertEquals("Powered on", text(details, R.id.system_details_operating_system_powered));
        assertEquals("127.0.1.11", text(details, R.id.system_details_ip_address));
        // The tools row applies only to VMs, so a host's screen hides it completely (GONE) rather
        // than leaving it empty.
        assertEquals(View.GONE, details.findViewById(R.id.system_details_tools_row).getVisibility());
    }

    @Test
    public void vmDetails() throws Exception {
        // web-01 is a running VM, so its guest, CPU and memory fields are all filled.
        Activity details = openRow(app.connectAndOpenPage("vms", "web-01"), R.id.system_control_details_row_text);

        assertEquals("Microsoft Windows Server 2008 R2 (64-bit)", text(details, R.id.system_details_operating_system));
        assertEquals("1380 MHz", text(details, R.id.system_details_cpu_frequency));
        // The CPU count is given a " CPU(s)" suffix, unlike the bare number of cores on a host.
        assertEquals("2 CPU(s)", text(details, R.id.system_details_cpu_count));
        assertEquals("4096 MB", text(details, R.id.system_details_memory_total));
        assertEquals("3850 MB", text(details, R.id.system_details_memory_current));
        assertEquals("1720 MB", text(details, R.id.system_details_memory_active));
        assertEquals("9221 running", text(details, R.id.system_details_tools));
        assertEquals("OK", text(details, R.id.system_details_operating_system_status_errors));
        assertEquals("Powered on", text(details, R.id.system_details_operating_system_powered));
        assertEquals("127.0.2.21", text(details, R.id.system_details_ip_address));
        // Hardware fields belong to hosts, so the VM screen hides that row.
        assertEquals(View.GONE, details.findViewById(R.id.system_details_hardware_row).getVisibility());
    }
}
