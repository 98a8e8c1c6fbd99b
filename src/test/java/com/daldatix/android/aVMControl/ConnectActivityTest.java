/*
 * Drives the Connect tab against the server AppDriver starts. It covers a good login, a wrong
 * password, an HTTPS server whose certificate the app does not accept, and saved settings that
 * connect again when the tab is rebuilt. Each case checks both the screen, such as the version
 * text and the settings panel's visibility, and the static connection state in VCenterInterface.
 */
package com.daldatix.android.aVMControl;

import static com.daldatix.android.aVMControl.AppDriver.finishTasks;
import static com.daldatix.android.aVMControl.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import com.daldatix.android.vmware.ConnectionInfo;
import com.daldatix.android.vmware.VCenterInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Connect and disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void connectShowsVersionSavesSettingsAndSwitchesToHostsThenDisconnects() throws Exception {
        ConnectActivity connect = app.connect(AppDriver.USER, AppDriver.PASSWORD);

        assertTrue(text(connect, R.id.connection_version).startsWith("vCenter v. 5.1"));
        assertEquals(View.GONE, connect.findViewById(R.id.connection_settings_panel).getVisibility());
        assertEquals("hosts", app.main.getTabHost().getCurrentTabTag());
        SharedPreferences saved = connect.getSharedPreferences(ConnectionInfo.PREFS_NAME, 0);
        // The default here is an empty string, so a match shows that the typed address was saved.
        assertEquals(app.address, saved.getString(ConnectionInfo.PREFERENCES_VCENTER, ""));
        // The default passed is true, so reading false proves the flag was stored and not just
        // defaulted.
        assertFalse(saved.getBoolean(ConnectionInfo.PREFERENCES_HTTPS, true));

        // Once connected, the same button disconnects, and the settings panel shows again
        // afterwards.
        connect.findViewById(R.id.connect_button).performClick();
        finishTasks();
        assertFalse(VCenterInterface.isConnected());
        assertEquals(View.VISIBLE, connect.findViewById(R.id.connection_settings_panel).getVisibility());
    }

    @Test
    public void wrongPasswordShowsConnectionErrorWithTheReason() throws Exception {
        ConnectActivity connect = app.connect(AppDriver.USER, "wrong");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection Error", shadowOf(dialog).getTitle());
        assertEquals("Check network connectivity and user credentials", shadowOf(dialog).getMessage());
        assertFalse(VCenterInterface.isConnected());
        assertEquals(View.VISIBLE, connect.findViewById(R.id.connection_settings_panel).getVisibility());
    }

    @Test
    public void httpsToAServerWhoseCertificateIsNotTrustedSendsItNothing() throws Exception {
        // The empty temp file is deleted before keytool runs, since keytool would otherwise try to
        // read it as an existing store. It is deleted again once the keys are loaded.
        File store = File.createTempFile("server", ".p12");
        store.delete();
        char[] secret = "changeit".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-keystore", store.getPath(), "-storepass", "changeit")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, secret);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are passed; null trust managers and a null random source make the JDK
        // use its defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicInteger requests = new AtomicInteger();
        // Each request is counted and answered with 500. A request can reach this handler only
        // after the client accepts the server's certificate, so a count of 0 shows the app stopped
        // at the TLS handshake.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            // The app is pointed at this HTTPS server on its free port instead of at the rule's
            // server.
            app.address = "127.0.0.1:" + server.getAddress().getPort();
            app.https = true;
            app.connect(AppDriver.USER, AppDriver.PASSWORD);
        } finally {
            // Stopping the server in finally frees its port even when connect throws.
            server.stop(0);
        }

        assertEquals(0, requests.get());
        assertFalse(VCenterInterface.isConnected());
    }

    @Test
    public void savedSettingsConnectAtStartAndReturningToTheTabPollsTheConnection() throws Exception {
        app.connect(AppDriver.USER, AppDriver.PASSWORD);
        // Disconnecting keeps the saved preferences, so a newly built ConnectActivity finds them
        // and connects by itself.
        VCenterInterface.disconnect();

        ActivityController<ConnectActivity> tab =
                Robolectric.buildActivity(ConnectActivity.class, app.tabIntent("connect")).setup();
        finishTasks();
        assertTrue(VCenterInterface.isConnected());

        // With the server gone, pause then resume makes the tab check the connection again. That
        // check now fails, and the tab shows the not-connected text.
        app.server.stop();
        tab.pause().resume();
        finishTasks();
        ConnectActivity connect = tab.get();
        assertFalse(VCenterInterface.isConnected());
        assertEquals(connect.getString(R.string.connection_not_connected), text(connect, R.id.connection_version));
    }
}
