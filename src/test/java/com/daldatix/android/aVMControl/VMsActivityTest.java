/*
 * Checks the VM list of the VMs tab and of a host's page: rows with name, IP, OS icon and power
 * icon, a search that narrows the rows, and taps that open a VM's page. The host case shows that
 * the list holds only that host's VMs and that row positions then count within the shorter list.
 */
package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.follow;
import static com.daldatix.android.aVMControl.AppDriver.openRow;
import static com.daldatix.android.aVMControl.AppDriver.rowImage;
import static com.daldatix.android.aVMControl.AppDriver.rowTexts;
import static com.daldatix.android.aVMControl.AppDriver.tapRow;
import static com.daldatix.android.aVMControl.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import android.widget.ListView;

import com.daldatix.android.vmware.VMData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The VMs tab, and the VMs of a host. */
@RunWith(RobolectricTestRunner.class)
public class VMsActivityTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void listsAllVMsByNameWithIpAndIconsAndTapOpensTheVMPage() throws Exception {
        VMsActivity vms = (VMsActivity) app.connectAndOpen("vms");
        ListView list = (ListView) vms.findViewById(R.id.vms_list_of_vms);

        // The rows are in name order.
        assertEquals(Arrays.asList("bsd-01", "build-01", "db-01", "mail-01", "web-01"),
                rowTexts(list, R.id.system_item_title));
        // Row 4 is web-01.
        assertEquals("127.0.2.21", rowTexts(list, R.id.system_item_subtitle).get(4));
        // The OS icon follows the guest family: web-01 runs Windows (Windows Server 2008 R2 on its
        // Details screen), and row 1, build-01, is Red Hat.
        assertSame(VMData.getInstance().getOSIcon(VMData.VMSystem.WINDOWS), rowImage(list, 4, R.id.system_item_icon));
        assertSame(VMData.getInstance().getIcon(VMData.POWER_ON_SMALL_ICON), rowImage(list, 4, R.id.system_item_power_icon));
        assertSame(VMData.getInstance().getOSIcon(VMData.VMSystem.RED_HAT), rowImage(list, 1, R.id.system_item_icon));
        // build-01 is off, so it gets the small power-off icon.
        assertSame(VMData.getInstance().getIcon(VMData.POWER_OFF_SMALL_ICON), rowImage(list, 1, R.id.system_item_power_icon));

        // Row 2 is db-01; follow returns the activity that the tap started, whose title names the
        // VM.
        tapRow(list, 2);
        assertEquals("VM: db-01", follow().getTitle().toString());
    }

    @Test
    public void searchFiltersByNameIgnoringCase() throws Exception {
        VMsActivity vms = (VMsActivity) app.connectAndOpen("vms");
        // The search key comes first, then type enters text into the search box.
        vms.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        // "Web" differs in case from web-01 and still matches it.
        type(vms, R.id.search_box, "Web");

        ListView list = (ListView) vms.findViewById(R.id.vms_list_of_vms);
        assertEquals(Arrays.asList("web-01"), rowTexts(list, R.id.system_item_title));
    }

    @Test
    public void aHostPageListsOnlyThatHostsVMs() throws Exception {
        SystemControlActivity host = app.connectAndOpenPage("hosts", "esx-02.lab.local");

        VMsActivity vms = (VMsActivity) openRow(host, R.id.system_control_vms_row_text);
        ListView list = (ListView) vms.findViewById(R.id.vms_list_of_vms);
        // esx-02.lab.local has only build-01 and mail-01.
        assertEquals(Arrays.asList("build-01", "mail-01"), rowTexts(list, R.id.system_item_title));

        // Row 1 of the host's shorter list is mail-01, so a position is taken within that list.
        tapRow(list, 1);
        assertEquals("VM: mail-01", follow().getTitle().toString());
    }
}
