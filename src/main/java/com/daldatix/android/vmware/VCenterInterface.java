/*
 * Manages the single connection to a vSphere server through the vim25 ServiceInstance API, held in
 * static state. connect builds the /sdk URL from a "host" or "host:port" string and logs in. It
 * then records whether the server is version 4 and whether it is a direct host, and looks up the
 * performance counter keys for CPU, memory, disk and network usage. A registered
 * ConnectionObserver hears startConnecting followed by connected or disconnected; disconnect
 * reports startDisconnecting, then disconnected. Dirty flags tell data loaders to refetch after
 * each connect or disconnect, and getError keeps the last failure message.
 */
package com.daldatix.android.vmware;

import android.util.Log;

import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;

public class VCenterInterface
{
    private static final String TAG = "AVMC.VCenterInterface";
    
    /**
     * Callbacks run synchronously on the thread that calls connect or disconnect.
     */
    public static interface ConnectionObserver
    {
        void startConnecting();
        
        void connected();
        
        void startDisconnecting();

        void disconnected();
    };
    
    /**
     * Only one observer is kept; a later registration replaces the earlier one.
     */
    private static ConnectionObserver _connectionObserver = null;
    
    private static String _url = null;
    private static String _baseUrl = null;
    private static int _port;

    /**
     * The per-connection session. The owning instance lives in sharedInterface, which is null
     * whenever there is no connection.
     */
    private ServiceInstance _si = null;
    private static VCenterInterface sharedInterface = null;
    private static boolean vmInfoDirty = true;
    private static boolean hostInfoDirty = true;
    private static boolean datacenterInfoDirty = true;
    private static boolean isVer4 = false;

    private static boolean isEsx = false;
    private static boolean isSSL = false;
    /**
     * Indexed by the VMData.USAGE_ constants; null while disconnected.
     */
    private static int[] counterIds;

    /**
     * Last failure message. A successful connect does not clear it; only clearError does.
     */
    private static String error="";

    public static void setConnectionObserver( ConnectionObserver observer )
    {
        _connectionObserver = observer;
    }
    
    /**
     * Uses whatever ConnectionInfo holds, so restorePreferences or storePreferences must have run
     * first.
     */
    public static boolean connect()
    {
        return connect ( ConnectionInfo.getUrl(),
                            ConnectionInfo.getDomain(),
                            ConnectionInfo.getUser(),
                            ConnectionInfo.getPassword(),
                            ConnectionInfo.getSSL() );
    }
    
    public static boolean connect( String vmURL, String vmDomain, String user, String password, boolean ssl)
    {
        Log.d( TAG, "Start connecting" );

        if( _connectionObserver != null )
        {
            _connectionObserver.startConnecting();
        }
        
        // Names the SAX2 driver class that XMLReaderFactory instantiates when no driver is given.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
          
        try {
            isSSL = ssl;

            String protocol = ( isSSL ? "https" : "http" );
            String file = "/sdk";
            _port = -1;

            _url = vmURL;
            _baseUrl = _url;

            String[] tokens = vmURL.split( ":" );
            if( tokens.length == 2 ) {
                _baseUrl = tokens[0];    // IP address or hostname
                try
                {
                    _port = Integer.parseInt( tokens[1] );
                }
                catch( NumberFormatException e )
                {
                    // This fails before any network access; the observer gets disconnected right
                    // after its startConnecting.
                    error = "port number is wrong"; 
                    Log.d( TAG, " can not convert string to int"+ e );
                    if( _connectionObserver != null )
                    {
                        _connectionObserver.disconnected();
                    }
                    return false;
                }
                
            }
            URL fullUrl = new URL( protocol, _baseUrl, _port, file );

            String userName = user;
            
            // With domain CORP and user admin, the login name becomes CORP\admin; a null or empty
            // domain leaves the user name unchanged.
            if( vmDomain != null && vmDomain.length() != 0 ) 
                userName = "" + vmDomain + "\\" + user;

            Log.d( TAG, "Connecting to URL: " + fullUrl.toString() );
            ServiceInstance si = new ServiceInstance(fullUrl, userName, password, false);

            // Published before initCounterIds, which needs isConnected to be true and counterIds
            // to be allocated.
            sharedInterface = new VCenterInterface();
            sharedInterface.setServiceInstance(si);

            // Refresh data
            vmInfoDirty = true;
            hostInfoDirty = true;
            datacenterInfoDirty = true;
            isVer4 = false;
            isEsx = false;
            counterIds = new int[VMData.USAGE_MAX];

            initCounterIds();

            // Substring test, so any version string containing "4." sets the flag.
            if( si.getAboutInfo().getVersion().indexOf( "4." ) != -1 ) {
                isVer4 = true;
            }

            // Any API type that does not contain "VirtualCenter" counts as a direct host
            // connection.
            if( si.getAboutInfo().getApiType().indexOf( "VirtualCenter" ) == -1 ) {
                isEsx = true;
            }

        } catch( Exception e ) 
        {
            // Any failure after the port check, whether in login, the counter lookup or the
            // about-info queries, discards the half-built connection so that isConnected is false.
            error = "Check network connectivity and user credentials";
            e.printStackTrace();
            sharedInterface = null;
            
            if( _connectionObserver != null )
            {
                _connectionObserver.disconnected();
            }
            return false;
        }

        Log.d( TAG, "Done connecting" );
        
        if( _connectionObserver != null )
        {
            _connectionObserver.connected();
        }
        
        return true;
    }

    public static void disconnect()
    {
        // When not connected this only logs, so a second call changes nothing.
        if( isConnected() ) {
            if( _connectionObserver != null )
            {
                _connectionObserver.startDisconnecting();
            }
            
            Log.d( TAG, "Start disconnecting" );
            sharedInterface.getServiceInstance().getServerConnection().logout(); // disconnect
            // Dropped right after logout so that isConnected is already false when observers hear
            // disconnected.
            sharedInterface = null;

            // Clear data
            vmInfoDirty = true;
            hostInfoDirty = true;
            datacenterInfoDirty = true;
            isVer4 = false;
            isEsx = false;
            counterIds = null;

            if( _connectionObserver != null )
            {
                _connectionObserver.disconnected();
            }
        }

        Log.d( TAG, "Done disconnecting" );
    }

    public static boolean isConnected()
    {
        // Connected means an instance exists and holds a ServiceInstance; the server is not
        // contacted here, unlike in isConnectionAlive.
        return ( sharedInterface == null ) ? false : ( sharedInterface.getServiceInstance() != null );
    }

    /**
     * Reconnects with the saved ConnectionInfo only when there is no session; if one exists it
     * returns true at once.
     */
    public static boolean tryConnect()
    {
        boolean result = true;
        
        if( sharedInterface == null || sharedInterface.getServiceInstance() == null ) 
        {
            result = connect();
        }
        
        return result;
    }

    public static boolean isVer4()
    {
        return isVer4;
    }

    public static boolean isEsx()
    {
        return isEsx;
    }
    
    public static boolean isSSL()
    {
        return isSSL;
    }

    public static int getPort()
    {
        return _port;
    }
    
    public static String getBaseUrl()
    {
        return _baseUrl;
    }

    public static ServiceInstance getInstance()
    {
        // Throws NullPointerException when not connected, so callers check isConnected first.
        return sharedInterface.getServiceInstance();
    }

    public static boolean isConnectionAlive()
    {
        boolean alive = true;
        
        if (!VCenterInterface.isConnected() )
        {
            alive = false;
        } 
        else 
        { 
            ServiceInstance si = VCenterInterface.getInstance();
            try
            {
                // A round trip to the server. Any exception is treated as a lost session and
                // triggers disconnect.
                si.currentTime();
            }
            catch (Exception e)
            {
                Log.e( TAG, "Connection lost");
                VCenterInterface.disconnect();
                alive = false;
            }
        }
        
        return alive;
    }

    public static String getServerVersion()
    {
        String version = "";
        
        if ( !VCenterInterface.isConnected () )
        {
            return version;
        }
            
        ServiceInstance si = VCenterInterface.getInstance();
        
        // The result looks like "ESX(i) v. " or "vCenter v. ", followed by the version, a space
        // and the build; it is empty when disconnected.
        if (si.getAboutInfo().apiType.indexOf ( "HostAgent" ) != -1)
        {
            // Direct ESXi connection
            version = "ESX(i) v. ";
        }
        else
        {
            // Indirect connection via vCenter.
            version = "vCenter v. ";
        }

        version += si.getAboutInfo().getVersion();
        version += " ";
        version += si.getAboutInfo().getBuild();
        
        return version;
    }
    
    public static boolean datacentersNeedUpdate() {
        // All three dirty flags start true and are set true by every connect and disconnect;
        // callers clear them through the setters.
        return datacenterInfoDirty;
    }

    public static void setDatacentersNeedUpdate( boolean flag ) {
        datacenterInfoDirty = flag;
    }

    public static boolean vmsNeedUpdate() {
        return vmInfoDirty;
    }

    public static void setVmsNeedUpdate( boolean flag ) {
        vmInfoDirty = flag;
    }

    public static boolean hostsNeedUpdate() {
        return hostInfoDirty;
    }

    public static void setHostsNeedUpdate( boolean flag ) {
        hostInfoDirty = flag;
    }

    public static int[] getCounterIds() {
        return counterIds;
    }
    
    public static String getURL() {
        return _url;
    }

    
    public static String getError(){
    	return error;
    }
    
    public static void clearError(){
    	error = "";
    }
    
    private void setServiceInstance(ServiceInstance si) {
        _si = si;
    }

    private ServiceInstance getServiceInstance() {
        return _si;
    }

    /**
     * Scans every counter the server defines and keeps only those with an average rollup. A
     * counter fills a slot when its group and name keys match cpu/usage, cpu/usagemhz, mem/usage,
     * disk/usage or net/usage, compared case-insensitively. A later match overwrites an earlier
     * one, and a slot with no match stays 0.
     */
    private static void initCounterIds() {
        if (!isConnected()) {
            Log.e( TAG, "Cannot events: Not connected.");
        } else {
            ServiceInstance si = getInstance();
            PerformanceManager perfMgr = si.getPerformanceManager();
            PerfCounterInfo[] perfCounters = perfMgr.getPerfCounter();
            for( int i = 0; i < perfCounters.length; i++ ) {
                if( perfCounters[i].getRollupType().name().equalsIgnoreCase( "average" ) ) {
                    if( perfCounters[i].getGroupInfo().getKey().equalsIgnoreCase( "cpu" ) &&
                        perfCounters[i].getNameInfo().getKey().equalsIgnoreCase( "usage" ) ) {
                        counterIds[VMData.USAGE_CPU_PERCENTAGE] = perfCounters[i].getKey();
                        Log.d( TAG, "usage counter: " + perfCounters[i].getKey() );
                    }
                    if( perfCounters[i].getGroupInfo().getKey().equalsIgnoreCase( "cpu" ) &&
                        perfCounters[i].getNameInfo().getKey().equalsIgnoreCase( "usagemhz" ) ) {
                        counterIds[VMData.USAGE_CPU_TOTAL] = perfCounters[i].getKey();
                        Log.d( TAG, "usage counter: " + perfCounters[i].getKey() );
                    }
                    if( perfCounters[i].getGroupInfo().getKey().equalsIgnoreCase( "mem" ) &&
                        perfCounters[i].getNameInfo().getKey().equalsIgnoreCase( "usage" ) ) {
                        counterIds[VMData.USAGE_MEMORY] = perfCounters[i].getKey();
                        Log.d( TAG, "usage counter: " + perfCounters[i].getKey() );
                    }
                    if( perfCounters[i].getGroupInfo().getKey().equalsIgnoreCase( "disk" ) &&
                        perfCounters[i].getNameInfo().getKey().equalsIgnoreCase( "usage" ) ) {
                        counterIds[VMData.USAGE_HDD] = perfCounters[i].getKey();
                        Log.d( TAG, "usage counter: " + perfCounters[i].getKey() );
                    }
                    if( perfCounters[i].getGroupInfo().getKey().equalsIgnoreCase( "net" ) &&
                        perfCounters[i].getNameInfo().getKey().equalsIgnoreCase( "usage" ) ) {
                        counterIds[VMData.USAGE_NETWORK] = perfCounters[i].getKey();
                        Log.d( TAG, "usage counter: " + perfCounters[i].getKey() );
                    }
                }
            }
        }
    }
}
