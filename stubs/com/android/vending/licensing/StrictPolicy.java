/*
 * Stand-in for the Android Market licensing library, which no registry serves. It has only the
 * members the app calls; see LicenseChecker.
 */
package com.android.vending.licensing;

/**
 * The policy that allows access only on a licensed answer from the server.
 */
public class StrictPolicy {
}
