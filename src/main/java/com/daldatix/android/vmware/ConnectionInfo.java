/*
 * Holds the server address, user, password, domain and HTTPS flag in static fields shared by the
 * whole app, and keeps them in a private SharedPreferences file. restorePreferences must run
 * before the getters are used; before that they return null and false. storePreferences updates
 * memory and disk together.
 */
package com.daldatix.android.vmware;

import android.content.Context;
import android.content.SharedPreferences;

public class ConnectionInfo
{
    public static final String PREFS_NAME = "ConnectPreferences";
    public static final String PREFERENCES_VCENTER = "vCenter";
    public static final String PREFERENCES_USER = "User";
    public static final String PREFERENCES_PASSWORD = "Password";
    public static final String PREFERENCES_DOMAIN = "Domain";
    public static final String PREFERENCES_HTTPS = "HTTPS";

    private static String mUser = null;
    private static String mUrl = null;
    private static String mPassword = null;
    private static String mDomain = null;
    private static boolean mSSL = false;
    private static boolean mInitialized = false;
    
    public static void restorePreferences( Context c )
    {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = c.getSharedPreferences( ConnectionInfo.PREFS_NAME, 0 );
        
        // Missing keys read as empty strings and HTTPS defaults to true, so after a restore no
        // getter returns null.
        mUrl = settings.getString( ConnectionInfo.PREFERENCES_VCENTER, "" );
        mUser = settings.getString( ConnectionInfo.PREFERENCES_USER, "" );
        mPassword = settings.getString( ConnectionInfo.PREFERENCES_PASSWORD, "" );
        mDomain = settings.getString( ConnectionInfo.PREFERENCES_DOMAIN, "" );
        
        mSSL = settings.getBoolean( ConnectionInfo.PREFERENCES_HTTPS, true );
        mInitialized = true;
    }
    
    /**
     * The static fields change before anything is written, so the getters reflect the new values
     * at once. commit then writes synchronously on the calling thread.
     */
    public static void storePreferences( Context c, String url, String user, String pass, String domain, boolean ssl )
    {
        mUrl = url;
        mUser = user;
        mPassword = pass;
        mDomain = domain;
        mSSL = ssl;
        
        SharedPreferences settings = c.getSharedPreferences( ConnectionInfo.PREFS_NAME, 0 );
        
        SharedPreferences.Editor editor = settings.edit();
        editor.putString( ConnectionInfo.PREFERENCES_VCENTER, mUrl );
        editor.putString( ConnectionInfo.PREFERENCES_USER, mUser );
        editor.putString( ConnectionInfo.PREFERENCES_PASSWORD, mPassword );
        editor.putString( ConnectionInfo.PREFERENCES_DOMAIN, mDomain );
        editor.putBoolean( ConnectionInfo.PREFERENCES_HTTPS, mSSL );
        editor.commit();
    }
    
    public static String getUser()
    {
        return mUser;
    }
    
    public static String getPassword()
    {
        return mPassword;
    }
    
    public static String getDomain()
    {
        return mDomain;
    }
    
    public static String getUrl()
    {
        return mUrl;
    }
    
    public static boolean getSSL()
    {
        return mSSL;
    }
    
    /**
     * True only after restorePreferences; calling storePreferences alone does not set it.
     */
    public static boolean isInitialized()
    {
        return mInitialized;
    }
}
