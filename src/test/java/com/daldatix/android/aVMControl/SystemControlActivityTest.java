/*
 * Exercises the host and VM control pages against the server AppDriver starts. It covers which
 * rows each page shows, moving between host, VM list and VM pages, refresh when the server goes
 * away or comes back, power and maintenance actions, vMotion, cloning and the VNC console dialog.
 * Each test acts through the page's dialogs, then reads the result back from the server with
 * onServer, so it checks what changed there as well as on screen. Helpers at the end open dialogs
 * by tapping a row's text, press their buttons and wait for background tasks.
 */
package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.alertMessage;
import static com.daldatix.android.aVMControl.AppDriver.finishTasks;
import static com.daldatix.android.aVMControl.AppDriver.follow;
import static com.daldatix.android.aVMControl.AppDriver.onServer;
import static com.daldatix.android.aVMControl.AppDriver.openRow;
import static com.daldatix.android.aVMControl.AppDriver.refresh;
import static com.daldatix.android.aVMControl.AppDriver.rowTexts;
import static com.daldatix.android.aVMControl.AppDriver.tapRow;
import static com.daldatix.android.aVMControl.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.daldatix.android.vmware.VCenterInterface;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vcenter.VCenterStandIn;

/**
 * The control pages of hosts and VMs: navigation between them, power actions, vMotion, clone and
 * the VNC console.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemControlActivityTest {

    /**
     * The package the console starts. A test registers a matching activity, or leaves it out, to
     * decide whether the viewer counts as installed.
     */
    private static final String VNC_VIEWER = "com.daldatix.android.androidVNC";

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void aVMPageShowsItsHostRowWhichOpensTheHostPage() throws Exception {
        SystemControlActivity vm = app.connectAndOpenPage("vms", "mail-01");
        // A VM page shows the row of its host and the row of its snapshots, but not the VMs row,
        // which belongs to host pages.
        assertEquals(View.VISIBLE, vm.findViewById(R.id.system_control_host_row_parent).getVisibility());
        assertEquals(View.GONE, vm.findViewById(R.id.system_control_vms_row_parent).getVisibility());
        assertEquals(View.VISIBLE, vm.findViewById(R.id.system_control_snapshots_row_parent).getVisibility());

        // The host row opens the page of the host that runs mail-01.
        Activity host = openRow(vm, R.id.system_control_host_row_text);
        assertEquals("Host: esx-02.lab.local", host.getTitle().toString());
        // Two pages deep, a host page leads no further down.
        assertEquals(View.GONE, host.findViewById(R.id.system_control_vms_row_parent).getVisibility());
    }

    @Test
    public void refreshingPagesWhoseHostIsNoLongerListedShowsTheError() throws Exception {
        SystemControlActivity host = app.connectAndOpenPage("hosts", "esx-01.lab.local");
        // Host page, then its VMs list, then a VM page: the same nesting a user follows.
        SystemControlActivity vm = vmPageOnHost(host, "web-01");
        // With the server stopped, refreshing the Hosts tab leaves its list without hosts, so both
        // open pages now refer to a host that is no longer listed.
        app.server.stop();
        refresh(app.openTab("hosts"));

        // The VM page reports a connection error, while the host page, whose own host is missing,
        // reports the host error.
        refresh(vm);
        assertEquals(vm.getString(R.string.connection_exception), alertMessage());
        refresh(host);
        assertEquals(host.getString(R.string.host_exception), alertMessage());
    }

    @Test
    public void aVMPageOpenedWhileTheServerIsDownShowsItsVMOnRefresh() throws Exception {
        ListView list = (ListView) app.connectAndOpen("vms").findViewById(R.id.vms_list_of_vms);
        tapRow(list, rowTexts(list, R.id.system_item_title).indexOf("web-01"));
        // The page's intent is taken before the server stops, so it carries the VM that was picked
        // while connected.
        Intent page = AppDriver.startedIntent();
        VCenterInterface.disconnect();
        // The port is kept so that the restarted server answers at the address the app saved.
        int port = app.server.getPort();
        app.server.stop();
        Activity vm = AppDriver.open(page);
        app.server = VCenterStandIn.start("stubs/vcenter/inventory.txt", port, AppDriver.USER, AppDriver.PASSWORD);

        refresh(vm);
        assertEquals("web-01", text(vm, R.id.system_item_title));
    }

    @Test
    public void aHostPageShowsItsVMsRowAndHidesTheRowsOfVMs() throws Exception {
        SystemControlActivity host = app.connectAndOpenPage("hosts", "esx-02.lab.local");
        assertEquals(View.VISIBLE, host.findViewById(R.id.system_control_vms_row_parent).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.system_control_host_row_parent).getVisibility());
        // None of the VM-only rows may show on a host page.
        for (int vmRow : new int[] { R.id.system_control_snapshots_row_parent, R.id.system_control_screenshot_row_parent,
                R.id.system_control_vmotion_row_parent, R.id.system_control_clone_row_parent,
                R.id.system_control_console_row_parent }) {
            assertEquals(View.GONE, host.findViewById(vmRow).getVisibility());
        }
    }

    @Test
    public void vmActionsChangeThePowerStateOnTheServer() throws Exception {
        SystemControlActivity page = app.connectAndOpenPage("vms", "web-01");

        // action waits for the task, so the server state can be read straight after. Each step
        // starts from the state the previous one left.
        action(page, "Power Off");
        assertEquals(VirtualMachinePowerState.poweredOff, vm("web-01").getRuntime().getPowerState());
        action(page, "Power On");
        assertEquals(VirtualMachinePowerState.poweredOn, vm("web-01").getRuntime().getPowerState());
        action(page, "Suspend");
        assertEquals(VirtualMachinePowerState.suspended, vm("web-01").getRuntime().getPowerState());
    }

    @Test
    public void hostActionsChangeTheHostOnTheServer() throws Exception {
        SystemControlActivity page = app.connectAndOpenPage("hosts", "esx-02.lab.local");

        // The actions run in pairs, so each second call undoes the first and the host ends as it
        // began.
        action(page, "Enter Maintenance");
        assertTrue(host("esx-02.lab.local").getRuntime().isInMaintenanceMode());
        action(page, "Exit Maintenance");
        assertFalse(host("esx-02.lab.local").getRuntime().isInMaintenanceMode());
        action(page, "Disconnect");
        assertEquals(HostSystemConnectionState.disconnected, host("esx-02.lab.local").getRuntime().getConnectionState());
        action(page, "Reconnect");
        assertEquals(HostSystemConnectionState.connected, host("esx-02.lab.local").getRuntime().getConnectionState());
    }

    @Test
    public void aFailedActionShowsItsMessage() throws Exception {
        SystemControlActivity page = app.connectAndOpenPage("vms", "build-01");

        // The server refuses the guest shutdown: the VM is powered off after the attempt, and the
        // alert carries the fault's name.
        action(page, "Shutdown Guest OS");
        assertEquals(VirtualMachinePowerState.poweredOff, vm("build-01").getRuntime().getPowerState());
        assertEquals("InvalidPowerState", alertMessage());
    }

    @Test
    public void vMotionMovesTheVMOfThePageToThePickedHost() throws Exception {
        // Row 1 of the vMotion dialog's host list is the second host, which the server accepts for
        // web-01.
        vMotion(vmPageOnHost(app.connectAndOpenPage("hosts", "esx-01.lab.local"), "web-01"), 1);
        assertEquals("esx-02.lab.local", hostOf("web-01"));
    }

    @Test
    public void vMotionToAnIncompatibleHostShowsAnError() throws Exception {
        // Row 2 is a host the server rejects as incompatible, so web-01 stays on its first host.
        vMotion(app.connectAndOpenPage("vms", "web-01"), 2);
        assertEquals("CPU/software not compatible", alertMessage());
        assertEquals("esx-01.lab.local", hostOf("web-01"));
    }

    @Test
    public void cloneCopiesTheVMOfThePageAndTheRefreshedListShowsIt() throws Exception {
        // The clone dialog's custom view is an EditText, and the name typed into it becomes the
        // new VM's name.
        AlertDialog clone = openDialog(vmPageOnHost(app.connectAndOpenPage("hosts", "esx-02.lab.local"), "build-01"),
                R.id.system_control_clone_row_text);
        ((EditText) shadowOf(clone).getView()).setText("build-02");
        press(clone, DialogInterface.BUTTON_POSITIVE);

        // The copy keeps the source's guest OS, so its full name matches build-01's.
        assertEquals("Red Hat Enterprise Linux 6 (64-bit)", vm("build-02").getConfig().getGuestFullName());
        Activity vms = app.openTab("vms");
        // The refresh reloads the list from the server so the new VM can appear in it.
        refresh(vms);
        assertTrue(rowTexts((ListView) vms.findViewById(R.id.vms_list_of_vms), R.id.system_item_title).contains("build-02"));
    }

    @Test
    public void aCloneTaskThatEndsInErrorShowsItsMessage() throws Exception {
        AlertDialog clone = openDialog(app.connectAndOpenPage("vms", "web-01"), R.id.system_control_clone_row_text);
        ((EditText) shadowOf(clone).getView()).setText("db-01");
        // db-01 already exists, so the clone task ends in error and its message names the clash.
        press(clone, DialogInterface.BUTTON_POSITIVE);

        String message = alertMessage();
        // The message is passed to assertTrue so that a failure shows the text that was received.
        assertTrue(message, message.contains("db-01"));
    }

    @Test
    public void consoleReconfiguresVncAndOpensTheViewer() throws Exception {
        // Registers a resolver entry for an ACTION_VIEW intent aimed at the viewer package, so the
        // app treats the viewer as installed.
        Intent viewer = new Intent(Intent.ACTION_VIEW).setPackage(VNC_VIEWER);
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = VNC_VIEWER;
        installed.activityInfo.name = VNC_VIEWER + ".VncCanvasActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(viewer, installed);

        AlertDialog console = openConsole(app.connectAndOpenPage("vms", "web-01"));
        // The dialog opens with web-01's current VNC settings as stored on the server.
        assertEquals("vncsecret", text(console, R.id.vms_console_password));
        assertEquals("5901", text(console, R.id.vms_console_port));
        ((EditText) console.findViewById(R.id.vms_console_port)).setText("5905");
        // Pressing OK writes the new port to the VM's extra config, then starts the viewer with a
        // ContentValues extra holding address, port and password.
        press(console, DialogInterface.BUTTON_POSITIVE);

        assertEquals("5905", vncSetting("web-01", "port"));
        Intent started = AppDriver.startedIntent();
        assertEquals(VNC_VIEWER, started.getPackage());
        ContentValues connection = started.getParcelableExtra(VNC_VIEWER + ".CONNECTION");
        assertEquals("127.0.2.21", connection.getAsString("ADDRESS"));
        // The viewer is given the new port, not the old one.
        assertEquals("5905", connection.getAsString("PORT"));
        assertEquals("vncsecret", connection.getAsString("PASSWORD"));
    }

    @Test
    public void withoutTheViewerTheConsoleOffersItOnMarket() throws Exception {
        // No resolve info is registered here, so the app offers the viewer's store page in a
        // second alert, whose positive button starts that view.
        press(openConsole(app.connectAndOpenPage("vms", "web-01")),
                DialogInterface.BUTTON_POSITIVE);

        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + VNC_VIEWER, AppDriver.startedIntent().getDataString());
    }

    @Test
    public void consoleChecksEnableAndPortBeforeReconfiguring() throws Exception {
        SystemControlActivity page = app.connectAndOpenPage("vms", "db-01");
        // Each case gives a port, the state of the enable box and the expected alert: disabled,
        // out of range, then already taken. None of them gets as far as the server.
        String[][] cases = { { "5999", "false", "Need to enable VNC. " },
                { "6000", "true", "Port number out of range(5900-5999). " },
                { "5901", "true", "Port number already in use. " } }; // web-01's port, on the same host
        for (String[] entry : cases) {
            AlertDialog console = openConsole(page);
            ((EditText) console.findViewById(R.id.vms_console_port)).setText(entry[0]);
            ((CheckBox) console.findViewById(R.id.vms_console_enable)).setChecked(Boolean.parseBoolean(entry[1]));
            press(console, DialogInterface.BUTTON_POSITIVE);
            assertEquals(entry[2], alertMessage());
        }
        // No case passed the checks, so db-01 still has no VNC enable key at all.
        assertNull(vncSetting("db-01", "enabled"));
    }

    @Test
    public void disableTurnsVncOff() throws Exception {
        // The neutral button turns VNC off, stored as the string false in extra config.
        press(openConsole(app.connectAndOpenPage("vms", "web-01")),
                DialogInterface.BUTTON_NEUTRAL);

        assertEquals("false", vncSetting("web-01", "enabled"));
    }

    private static String vncSetting(String vm, String name) throws Exception {
        // Scans the VM's extra config for a key under RemoteDisplay.vnc.; null means the key is
        // absent.
        for (OptionValue option : vm(vm).getConfig().getExtraConfig()) {
            if (option.getKey().equals("RemoteDisplay.vnc." + name)) {
                return (String) option.getValue();
            }
        }
        return null;
    }

    /** Opens the page of a VM from the VMs row of its host's page. */
    private static SystemControlActivity vmPageOnHost(SystemControlActivity hostPage, String vm) throws Exception {
        Activity vms = openRow(hostPage, R.id.system_control_vms_row_text);
        ListView list = (ListView) vms.findViewById(R.id.vms_list_of_vms);
        // Finds the VM by name among the host's VMs; a name that is not listed gives index -1.
        tapRow(list, rowTexts(list, R.id.system_item_title).indexOf(vm));
        return (SystemControlActivity) follow();
    }

    /** Moves the page's VM to the host in this row of the vMotion dialog. */
    private static void vMotion(SystemControlActivity page, int hostRow) {
        AlertDialog hosts = openDialog(page, R.id.system_control_vmotion_row_text);
        // clickOnItem selects the target host. The positive button then starts the move, and press
        // waits for it.
        shadowOf(hosts).clickOnItem(hostRow);
        press(hosts, DialogInterface.BUTTON_POSITIVE);
    }

    private static String hostOf(String vmName) throws Exception {
        VirtualMachine vm = vm(vmName);
        // The VM's runtime holds only a reference to its host, so it is wrapped as a HostSystem on
        // the same connection to read the name.
        return new HostSystem(vm.getServerConnection(), vm.getRuntime().getHost()).getName();
    }

    /** Picks an entry of the page's Actions dialog. */
    private static void action(SystemControlActivity page, String label) {
        AlertDialog actions = openDialog(page, R.id.system_control_actions_row_text);
        ListAdapter items = actions.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Every entry whose text equals the label is clicked. With no match nothing is
            // clicked, and the test's later check fails.
            if (label.equals(items.getItem(i).toString())) {
                shadowOf(actions).clickOnItem(i);
            }
        }
        finishTasks();
    }

    /**
     * Opens the console dialog. Android fills it in onPrepareDialog(int, Dialog, Bundle), which
     * Robolectric's showDialog leaves out when no Bundle is given, so it is called here.
     */
    private static AlertDialog openConsole(SystemControlActivity page) {
        AlertDialog console = openDialog(page, R.id.system_control_console_row_text);
        page.onPrepareDialog(3, console, null); // SystemControlActivity.DIALOG_CONSOLE
        return console;
    }

    static AlertDialog openDialog(Activity page, int rowTextId) {
        page.findViewById(rowTextId).performClick();
        // getLatestDialog returns whichever dialog was shown last, so a tap that shows no dialog
        // hands back an older one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // getButton returns null until the dialog has been shown.
        dialog.getButton(button).performClick();
        finishTasks();
    }

    static VirtualMachine vm(String name) throws Exception {
        // The cast fails if the entity is not a VM, and a name that is not found returns null.
        return (VirtualMachine) onServer("VirtualMachine", name);
    }

    private static HostSystem host(String name) throws Exception {
        return (HostSystem) onServer("HostSystem", name);
    }
}
