/*
 * Checks the Hosts tab after connecting to the server AppDriver starts. The rows list each host's
 * name and IP in order, with power and status icons. A tap opens that host's control page. The
 * search key reveals a box that filters rows by name regardless of case.
 */
package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.follow;
import static com.daldatix.android.aVMControl.AppDriver.rowImage;
import static com.daldatix.android.aVMControl.AppDriver.rowTexts;
import static com.daldatix.android.aVMControl.AppDriver.tapRow;
import static com.daldatix.android.aVMControl.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.daldatix.android.vmware.VMData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The Hosts tab. */
@RunWith(RobolectricTestRunner.class)
public class HostsActivityTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void listsHostsByNameWithIpAndIconsAndTapOpensTheHostPage() throws Exception {
        HostsActivity hosts = (HostsActivity) app.connectAndOpen("hosts");
        ListView list = (ListView) hosts.findViewById(R.id.hosts_list_of_hosts);

        // The names come from the inventory file that VCenterStandIn loads, so adding or renaming
        // hosts there changes these lists.
        assertEquals(Arrays.asList("esx-01.lab.local", "esx-02.lab.local", "esx-03.lab.local"),
                rowTexts(list, R.id.system_item_title));
        assertEquals(Arrays.asList("127.0.1.11", "127.0.1.12", "127.0.1.13"),
                rowTexts(list, R.id.system_item_subtitle));
        // assertSame checks identity, so the rows must show the very bitmaps VMData caches, not
        // equal copies.
        assertSame(VMData.getInstance().getIcon(VMData.POWER_ON_SMALL_ICON), rowImage(list, 0, R.id.system_item_power_icon));
        assertSame(VMData.getInstance().getIcon(VMData.STATUS_OK_SMALL_ICON), rowImage(list, 0, R.id.system_item_status_icon));

        tapRow(list, 1);
        SystemControlActivity page = (SystemControlActivity) follow();
        assertEquals("Host: esx-02.lab.local", page.getTitle().toString());
    }

    @Test
    public void searchKeyShowsTheSearchRowAndTypingFiltersByNameIgnoringCase() throws Exception {
        HostsActivity hosts = (HostsActivity) app.connectAndOpen("hosts");
        View searchRow = hosts.findViewById(R.id.search_row);
        assertEquals(View.GONE, searchRow.getVisibility());

        // onKeyUp is called directly; no key event goes through the window.
        hosts.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        assertEquals(View.VISIBLE, searchRow.getVisibility());
        // The filter applies as the text changes, so reading the rows right after typing already
        // sees the narrowed list, and upper-case input still matches lower-case names.
        type(hosts, R.id.search_box, "ESX-02");

        ListView list = (ListView) hosts.findViewById(R.id.hosts_list_of_hosts);
        assertEquals(Arrays.asList("esx-02.lab.local"), rowTexts(list, R.id.system_item_title));
    }
}
