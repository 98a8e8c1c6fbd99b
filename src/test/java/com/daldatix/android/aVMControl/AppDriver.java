/*
 * A JUnit rule that brings up the app's main window against a VCenterStandIn server it starts on a
 * free port. It then drives screens the way a user would: it opens a tab's screen from that tab's
 * spec intent, types into the Connect form, taps list rows and follows the intent of each screen
 * the app starts. After every tap, finishTasks idles the main looper until no progress dialog
 * shows, so background work has ended before a test asserts. The connection is held statically by
 * VCenterInterface, so close must run after each test.
 */
package com.daldatix.android.aVMControl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.daldatix.android.vmware.VCenterInterface;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import vcenter.VCenterStandIn;

/**
 * A rule that starts a stand-in vCenter in this JVM and the main window before each test, and drives
 * the app against it as a person would. Robolectric's TabHost keeps the tab specs without starting
 * them, so a tab's screen is started from its spec.
 */
class AppDriver extends ExternalResource {
    static final String USER = "admin";
    static final String PASSWORD = "vmware";

    /**
     * Set only when start made its own server; tests may stop it or replace it with a new one.
     */
    VCenterStandIn server;
    /**
     * The host:port that connect types into the form. Tests may change this and https before
     * calling connect.
     */
    String address;
    boolean https;
    mainVMControl main;

    /** Starts the main window for the vCenter at this address, or for a stand-in of its own. */
    AppDriver start(String address) throws Exception {
        if (address == null) {
            // Port 0 takes any free port, so the address is known only after start returns, from
            // getPort.
            server = VCenterStandIn.start("stubs/vcenter/inventory.txt", 0, USER, PASSWORD);
            address = "127.0.0.1:" + server.getPort();
        }
        this.address = address;
        main = Robolectric.buildActivity(mainVMControl.class).setup().get();
        return this;
    }

    /** Disconnects the app, whose connection is static, and stops the stand-in. */
    void close() {
        // Disconnecting first stops the static connection from carrying over into the next test.
        VCenterInterface.disconnect();
        if (server != null) {
            server.stop();
        }
    }

    @Override
    protected void before() throws Exception {
        start(null);
    }

    @Override
    protected void after() {
        close();
    }

    /** The intent that starts the screen of the tab with this tag. */
    Intent tabIntent(String tag) {
        TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tag);
        return shadowOf(spec).getContentAsIntent();
    }

    /** Opens the screen of the tab with this tag. */
    Activity openTab(String tag) throws Exception {
        return open(tabIntent(tag));
    }

    /** Fills in the Connect tab with this server and user, and presses Connect. */
    ConnectActivity connect(String user, String password) throws Exception {
        ConnectActivity connect = (ConnectActivity) openTab("connect");
        type(connect, R.id.connect_preference_vcenter, address);
        type(connect, R.id.connect_preference_user, user);
        type(connect, R.id.connect_preference_password, password);
        ((CheckBox) connect.findViewById(R.id.connect_preference_https)).setChecked(https);
        // Connecting runs behind a progress dialog. Once finishTasks returns, the app has either
        // connected or shown its error.
        connect.findViewById(R.id.connect_button).performClick();
        finishTasks();
        return connect;
    }

    /** Connects, then opens the screen of the tab with this tag. */
    Activity connectAndOpen(String tag) throws Exception {
        connect(USER, PASSWORD);
        return openTab(tag);
    }

    /** Connects, then opens the control page of the host or VM with this name from its tab. */
    SystemControlActivity connectAndOpenPage(String tag, String name) throws Exception {
        Activity tab = connectAndOpen(tag);
        // Only the Hosts and VMs tabs are told apart; any other tag is treated as the VMs tab.
        ListView list = (ListView) tab.findViewById(tag.equals("hosts") ? R.id.hosts_list_of_hosts : R.id.vms_list_of_vms);
        // A name that is not listed gives index -1, and that is the position the adapter is then
        // asked for.
        tapRow(list, rowTexts(list, R.id.system_item_title).indexOf(name));
        return (SystemControlActivity) follow();
    }

    /** The intent of the screen the app started last. */
    static Intent startedIntent() {
        // getNextStartedActivity removes the intent from the application's queue, so each started
        // screen can be followed only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            fail("no screen was started");
        }
        return intent;
    }

    /** Opens the screen the app started last. */
    static Activity follow() throws Exception {
        return open(startedIntent());
    }

    /** Taps a row of a control page, by the id of its text, and opens the screen it starts. */
    static Activity openRow(Activity page, int rowTextId) throws Exception {
        page.findViewById(rowTextId).performClick();
        finishTasks();
        return follow();
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        // The target class is loaded by name so that any screen can be built from the intent the
        // app made, extras included.
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        finishTasks();
        return activity;
    }

    /** Taps the refresh icon of a screen and waits for its refresh. */
    static void refresh(Activity screen) {
        screen.findViewById(R.id.system_refresh_item_icon).performClick();
        finishTasks();
    }

    /** Taps the list's row at this position. */
    static void tapRow(ListView list, int position) {
        // The click goes to a freshly built row view, which never belongs to the list. It reaches
        // only listeners set on the row itself, like the one VMSnapshotsListAdapter sets; the
        // list's item-click listener is not called.
        list.getAdapter().getView(position, null, list).performClick();
        finishTasks();
    }

    /** The texts of the view with this id in every row of the list. */
    static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The bitmap that the image view with this id shows in the list's row at this position. */
    static Bitmap rowImage(ListView list, int position, int imageId) {
        View row = list.getAdapter().getView(position, null, list);
        // The cast fails unless the image view holds a BitmapDrawable. Tests compare the bitmap by
        // identity with the icons VMData caches.
        return ((BitmapDrawable) ((ImageView) row.findViewById(imageId)).getDrawable()).getBitmap();
    }

    /** The host or VM with this name, as another client of the server sees it. */
    static ManagedEntity onServer(String type, String name) throws Exception {
        // Goes through VCenterInterface.getInstance(), so the app must still be connected. The
        // search starts at the root folder and returns null when no entity has this type and name.
        return new InventoryNavigator(VCenterInterface.getInstance().getRootFolder()).searchManagedEntity(type, name);
    }

    /** The message of the alert the app showed last. */
    static String alertMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until no progress dialog of a background task shows any more. */
    static void finishTasks() {
        // Idling the looper once is not enough while a task is still running. The loop idles,
        // looks for a ProgressDialog still showing, and sleeps 10 ms before trying again; after 30
        // seconds it fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also lists dialogs that have since been dismissed, hence the
                // isShowing check.
                busy |= dialog instanceof ProgressDialog && dialog.isShowing();
            }
            if (!busy) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("a background task did not finish");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
