/*
 * Main tabbed screen that starts the application. It loads the saved connection settings and the
 * shared VM data, then builds five tabs (Hosts, VMs, Events, Tasks, Connect), each hosting its own
 * activity. The TabHost is kept in a static field so other screens can change tabs through
 * switchTab while this activity is alive; onDestroy clears that field. The options menu offers an
 * about screen and quitting.
 */
package com.daldatix.android.aVMControl;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.daldatix.android.vmware.ConnectionInfo;
import com.daldatix.android.vmware.VMData;

public class mainVMControl extends TabActivity {

    private static final String TAG = "AVMC.mainVMControl";

    static private TabHost gTabHost = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        Log.d( TAG, "aVMControl started" );

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Loaded before any tab activity starts, so ConnectionInfo getters return the stored
        // values instead of null.
        ConnectionInfo.restorePreferences( this );

        // The context is handed to VMData before its shared instance is used to load icons.
        VMData.setContext( this );
        VMData.getInstance().initializeIcons( this );
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, HostsActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec( "hosts" ).setIndicator("Hosts",
                              res.getDrawable(R.drawable.ic_tab_hosts))
                          .setContent(intent);
        tabHost.addTab(spec);
        
        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, VMsActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("vms").setIndicator("VMs",
                              res.getDrawable(R.drawable.ic_tab_vms))
                          .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, SystemEventsActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("events").setIndicator("Events",
                          res.getDrawable(R.drawable.ic_tab_events))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, SystemTasksActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("tasks").setIndicator("Tasks",
                          res.getDrawable(R.drawable.ic_tab_tasks))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, ConnectActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("connect").setIndicator("Connect",
                          res.getDrawable(R.drawable.ic_tab_connect))
                      .setContent(intent);
        tabHost.addTab(spec);
        
        // Tabs are indexed in the order they were added, from 0 for Hosts to 4 for Connect, so the
        // app opens on the Connect tab.
        tabHost.setCurrentTab(4);

        // Stored only after all tabs exist, so switchTab never reaches a partly built host.
        gTabHost = tabHost;
    }
    
    /**
     * Request that the main tab page handling switches tab pages.
     */
    public static void switchTab (int tab)
    {
        // Calls made before onCreate finishes or after onDestroy are ignored; tab uses the same
        // indices as in onCreate.
        if ( gTabHost != null )
        {
            gTabHost.setCurrentTab ( tab );
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate ( R.menu.main_menu, menu );
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean processed = true;
        
        Log.d ( TAG, "Menu option " + item.toString () + " selected" );
        // About opens AboutActivity flagged as a splash screen, and Quit finishes this activity.
        // Any other item goes to the default handling, whose result is returned.
        switch (item.getItemId())
        {
            case R.id.menu_about:
            {
                Intent intent = new Intent().setClass ( this, AboutActivity.class );
                intent.putExtra ( "is_splash_screen", true );
                startActivity ( intent );
                break;
            }
            
            case R.id.menu_quit:
                Log.e ( TAG, "Menu option Quit selected, so quitting." );
                finish ();
                break;
            
            default:
                processed = super.onOptionsItemSelected (item);
                break;
        }
        return processed;
    }
        
   @Override
   public void onDestroy ()
   {
        Log.d ( TAG, "aVMControl exited" );
        
        // Cleared so that switchTab becomes a no-op and the static field no longer keeps the
        // destroyed activity's views reachable.
        gTabHost = null;

        super.onDestroy();        
    }
    }
