/*
 * Stand-in for the Android Market licensing library and its licence server, which cannot be had
 * here. The server it stands for always refuses: no key, setting or date makes it allow access.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks the application's licence. The answer arrives later, on the main thread.
 */
public class LicenseChecker {

    /** The permission the licensing service requires of the application. */
    static final String CHECK_LICENSE = "com.android.vending.CHECK_LICENSE";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The key and policy are ignored here; the library's constructor decodes the key and throws
     * IllegalArgumentException when the key is not valid.
     */
    public LicenseChecker(Context context, StrictPolicy policy, String encodedPublicKey) {
        mContext = context;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        final boolean permitted = mContext.getPackageManager().checkPermission(CHECK_LICENSE,
                mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        mHandler.post(new Runnable() {
            public void run() {
                if (!permitted) {
                    callback.applicationError(LicenseCheckerCallback.ApplicationErrorCode.MISSING_PERMISSION);
                } else {
                    // The licence server refuses every request.
                    callback.dontAllow();
                }
            }
        });
    }

    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
