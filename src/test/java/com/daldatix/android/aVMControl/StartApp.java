/*
 * Runs the whole app as a single test for a person to watch. It opens the launch screen's licence
 * dialog, then the Connect tab, using either a vCenter named by system properties or a
 * VCenterStandIn server. It then opens the Hosts and VMs tabs and prints what each screen shows to
 * standard output.
 */
package com.daldatix.android.aVMControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Starts the app in its host, Robolectric, as a person would: {@code mvn test -Dtest=StartApp}.
 * It connects to the vCenter named by -Dvcenter.address=host:port, -Dvcenter.user and
 * -Dvcenter.password, or else to a stand-in vCenter it starts itself, and prints what the Hosts and
 * VMs tabs show. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Building the launcher shows its licence dialog. Idling the looper lets the dialog appear
        // so its title can be printed.
        Robolectric.buildActivity(AboutActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Launcher: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        String address = System.getProperty("vcenter.address");
        // When the property is unset, the address is null, and start launches its own server on a
        // free port.
        AppDriver app = new AppDriver().start(address);
        try {
            ConnectActivity connect = app.connect(System.getProperty("vcenter.user", AppDriver.USER),
                    System.getProperty("vcenter.password", AppDriver.PASSWORD));
            System.out.println("Connect: " + AppDriver.text(connect, R.id.connection_version));
            print("Hosts", (ListView) app.openTab("hosts").findViewById(R.id.hosts_list_of_hosts));
            print("VMs", (ListView) app.openTab("vms").findViewById(R.id.vms_list_of_vms));
        } finally {
            // Runs even when a step throws, so the static connection is dropped and any server
            // started here stops.
            app.close();
        }
    }

    private static void print(String tab, ListView list) {
        List<String> titles = AppDriver.rowTexts(list, R.id.system_item_title);
        // Both lists come from the same adapter in the same order, so index i pairs a row's title
        // with its subtitle.
        List<String> subtitles = AppDriver.rowTexts(list, R.id.system_item_subtitle);
        System.out.println(tab + ":");
        for (int i = 0; i < titles.size(); i++) {
            System.out.println("  " + titles.get(i) + "  " + subtitles.get(i));
        }
    }
}
