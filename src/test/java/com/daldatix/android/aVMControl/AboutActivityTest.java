/*
 * Checks what AboutActivity does with the licence check at launch under Robolectric. A refusal
 * shows an alert whose positive button opens the app's store page and finishes the activity. A
 * checker error shows its code in a toast. Each test idles the main looper after setup so that
 * work posted by the check has run before the asserts.
 */
package com.daldatix.android.aVMControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The licence check at launch. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void refusedLicenceShowsDialogWhoseBuyButtonOpensMarket() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Application Not Licensed", shadowOf(dialog).getTitle());
        // AlertDialog buttons deliver their click through a handler message, which is why the
        // looper is idled a second time before looking for the started intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.daldatix.android.aVMControl", market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkerErrorShowsItsCodeAsToast() {
        // Without the licensing permission the checker answers with an error code.
        Application app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo edits the installed package record in place, so the
        // activity built next sees only this one requested permission.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[] { Manifest.permission.INTERNET };

        Robolectric.buildActivity(AboutActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Error: MISSING_PERMISSION", ShadowToast.getTextOfLatestToast());
    }
}
