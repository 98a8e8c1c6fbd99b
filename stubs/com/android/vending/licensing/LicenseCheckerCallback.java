/*
 * Stand-in for the Android Market licensing library, which no registry serves. It has only the
 * members the app calls; see LicenseChecker.
 */
package com.android.vending.licensing;

/**
 * Receives the answer of a licence check.
 */
public interface LicenseCheckerCallback {

    /** Errors that stop a check before the licence server is asked. */
    public enum ApplicationErrorCode {
        /**
         * The library's enum also has other codes, such as INVALID_PUBLIC_KEY and
         * CHECK_IN_PROGRESS.
         */
        MISSING_PERMISSION
    }

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);
}
