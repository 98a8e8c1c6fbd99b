/*
 * Shows the host systems as a searchable list, built on the AbstractSystemActivity hooks.
 * initializeActivity supplies the layout and title, and updateDataCallback asks VMData for the
 * hosts. dataUpdatedCallback makes the adapter reload them, and populateUICallback wires up the
 * list and the search row. Typing in the search box or tapping the search icon filters the list by
 * the current text, and the hardware search key toggles the search row unless a task is running.
 * Tapping a host launches SystemControlActivity with that host's index.
 */
package com.daldatix.android.aVMControl;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMData.DeviceInfo;
import com.daldatix.android.vmware.VMError;

/**
 * This is the primary page that shows the list of hosts.
 * 
 */
public class HostsActivity extends AbstractSystemActivity {

   private static final String TAG        = "AVMC.HostActivity";

   private ListView              mList;
   private HostsListAdapter      mListAdapter;
   private View                  mSearchRow;
   private ImageView             mSearchButton;
   private EditText              mSearchEntry;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Log.d(TAG, "Task exited: " + getClass());

      initializeActivity(savedInstanceState, R.layout.hosts, R.string.system_hosts_header_title, true);
   }

   /**
    * Only the index of system is passed on to the next activity.
    */
   public void displayDeviceControlPage(DeviceInfo system, DeviceInfo host) {

      // Go to details of this hosts
      SpecialCommandArguments s = new SpecialCommandArguments();
      s.mHostAttribute = system.getIndex();

      launchNewActivity(SystemControlActivity.class, s);
   }

   @Override
   protected void updateDataCallback(VMError error, RefreshDataTask task) {
      // The returned array is not kept here; the adapter reads the hosts again from VMData when
      // dataUpdatedCallback triggers its notifyDataSetChanged.
      VMData.getInstance().getHostSystems(error, task);
   }

   @Override
   protected void dataUpdatedCallback() {
      // The adapter's override reloads the hosts and reapplies the current filter before the list
      // redraws.
      mListAdapter.notifyDataSetChanged();
   }

   @Override
   protected void populateUICallback() {
      ((TextView)findViewById(R.id.system_item_title)).setText(R.string.hosts_list_label);
      
      mList = (ListView) findViewById(R.id.hosts_list_of_hosts);

      mListAdapter = new HostsListAdapter(this);
      mList.setAdapter(mListAdapter);

      mSearchRow = findViewById(R.id.search_row);
      mSearchEntry = (EditText) findViewById(R.id.search_box);
      mSearchButton = (ImageView) findViewById(R.id.search_button);

      mSearchEntry.addTextChangedListener(new TextWatcher() {

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing
         }

         @Override
         public void afterTextChanged(Editable s) {
            // Runs after every edit, so the list narrows live as the user types.
            handleSearch(false);
         }

      });

      mSearchButton.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v) {
            handleSearch(true);
         }
      });

   }

   /**
    * Hands the current search text to the adapter, which rebuilds the visible list from it at
    * once.
    */
   protected void handleSearch(boolean hide) {

      Log.d(TAG, "Search for string: " + mSearchEntry.getText().toString());
      mListAdapter.setFilterString(mSearchEntry.getText().toString());
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      boolean callSuper = false;

      // While a task is running, every key goes to the superclass and the search key is not
      // intercepted.
      if (getTaskRunning()) {
         callSuper = super.onKeyUp(keyCode, event);
      } else {
         switch (keyCode) {
         // The search key toggles the row: it closes an open search, otherwise it shows the row
         // and focuses the entry box.
         case KeyEvent.KEYCODE_SEARCH:
            if(isSearchDisplayed()) { 
               stopSearching();            
            } else {
               mSearchRow.setVisibility(View.VISIBLE);
               mSearchEntry.requestFocus();
            }
            break;
         default:
            callSuper = super.onKeyUp(keyCode, event);
         }
      }
      // For the search key this is false, because callSuper stays false when the key is handled
      // here.
      return callSuper;
   }

   private boolean isSearchDisplayed() {
      return mSearchRow.getVisibility() == View.VISIBLE;     
   }
   
   /**
    * Clearing the filter restores the full host list, and the soft keyboard is dismissed along
    * with the row.
    */
   private void stopSearching() {
      mSearchRow.setVisibility(View.GONE);
      mListAdapter.setFilterString(null);
      InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mSearchEntry.getWindowToken(), 0);
   }

   
}
