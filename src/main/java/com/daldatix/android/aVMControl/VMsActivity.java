/*
 * Shows the virtual machine list, filtered to one host when launched with the host extra. A row
 * toggled by the search key filters the adapter as the user types. Choosing a machine opens
 * SystemControlActivity with the machine index and, if given, the host index. Data loads through
 * the base class's callbacks, and dataUpdatedCallback only redraws the adapter built in
 * populateUICallback.
 */
package com.daldatix.android.aVMControl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldatix.android.vmware.VMData;
import com.daldatix.android.vmware.VMError;

public class VMsActivity extends AbstractSystemActivity {
	public static final String TAG = "AVMC.VMsActivity";
	private boolean mFilterByHost;
	/**
	 * Host id read from EXTRA_SYSTEM_ID, or -1 when that extra is absent.
	 */
	private int mFilterHost;
    private VMsListAdapter mListAdapter;
    private VMData.HostInfo mHost; 
    private ListView mList;
    private EditText mSearchEntry;
    private View mSearchRow;
    private ImageView mSearchButton;
 

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Create VMs Activity");
        initializeActivity(savedInstanceState, R.layout.vms, R.string.system_vms_header_title, false);

    }
    public void displayDeviceControlPage(VMData.DeviceInfo system, VMData.DeviceInfo host)
    {
    	// Switch to the control page when the device has been selected.
    	SpecialCommandArguments s = new SpecialCommandArguments();
    	// Only indices travel to the next activity; the host index stays unset when host is null.
    	s.mVMAttribute = system.getIndex();
		if (host != null) {
			s.mHostAttribute = host.getIndex();
			mHost = (VMData.HostInfo)host;
		}
        launchNewActivity(SystemControlActivity.class, s);
    }
    protected void updateDataCallback(VMError e, RefreshDataTask task)
    {
    	// Fetches every VM system only when this screen is for neither a host nor a VM.
    	if (!isHost() && !isVM())
    		VMData.getInstance().getVMSystems(e, task);
    }
    
    protected void dataUpdatedCallback()
    {

    	this.mListAdapter.notifyDataSetChanged();
    }
    
    protected void populateUICallback() {
    	Intent currentIntent = getIntent();
    	// Without the extra, the flag defaults to false and no host filter is applied.
    	this.mFilterByHost = currentIntent.getBooleanExtra(EXTRA_IS_HOST, false);
    	VMError e = new VMError();
    	if (this.mFilterByHost) {
    		this.mFilterHost = currentIntent.getIntExtra(EXTRA_SYSTEM_ID, -1);
    		Log.d(TAG, "Should filter by this host: " + this.mFilterHost);
    		VMData.HostInfo host = VMData.getInstance().getHostSystem(this.mFilterHost, e);
    		String pageTypeString = getString(R.string.system_type_host);
    		String titleStringFormat = getString(R.string.system_vms_header_title);
    		// The header format receives two arguments, the page type and then the host name.
    		setTitle(String.format(titleStringFormat, pageTypeString, host.getName()));
    	}
    	ImageView rightArrow = (ImageView)findViewById(R.id.system_right_arrow);
    	rightArrow.setVisibility(View.GONE);
		this.mList = (ListView)findViewById(R.id.vms_list_of_vms);
        this.mListAdapter = new VMsListAdapter(this);
        if (this.mFilterByHost)
        	this.mListAdapter.setFilterHost(VMData.getInstance().getHostSystem(this.mFilterHost, e));
        this.mList.setAdapter(this.mListAdapter);
    	if (!isHost()) {
    		TextView title = (TextView)findViewById(R.id.system_item_title);
    		title.setText(R.string.vms_list_label);
    	}
    	this.mSearchRow = findViewById(R.id.search_row);
    	this.mSearchEntry = (EditText)findViewById(R.id.search_box);
    	this.mSearchButton = (ImageView)findViewById(R.id.search_button);
    	this.mSearchEntry.addTextChangedListener(new TextWatcher() {
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    			
    		}
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			
    		}
    		public void afterTextChanged(Editable s) {
    			// Filters on every edit but leaves the keyboard open; only the search button hides
    			// it.
    			handleSearch(false);
    		}
    	});
    	
    	this.mSearchButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			handleSearch(true);
    		}
    	});
    }
    
    protected void handleSearch(boolean hide) {
    	Log.d(TAG, "Search for string: " + mSearchEntry.getText().toString());
    	this.mListAdapter.setFilterString(mSearchEntry.getText().toString());
    	if (hide) {
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(this.mSearchEntry.getWindowToken(), 0);
    	}
    }
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// While a data task runs, the search key goes to the default handling instead of toggling
    	// the row.
    	if (getTaskRunning())
    		return super.onKeyUp(keyCode, event);
    	
    	if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    		if (isSearchDisplayed()) {
    			stopSearching();
    		} else {
    			this.mSearchRow.setVisibility(View.VISIBLE);
    			this.mSearchEntry.requestFocus();
    		}
    		// Pressing the key when the row is open closes it; otherwise the row opens with focus
    		// in the entry.
    		return false;
    	}
    	return super.onKeyUp(keyCode, event);
    }
    private boolean isSearchDisplayed() {
    	return this.mSearchRow.getVisibility() == View.VISIBLE;
    }
    private void stopSearching() {
    	this.mSearchRow.setVisibility(View.GONE);
    	// Closing both clears the filter and hides the keyboard, undoing what the open path and
    	// search button did.
    	this.mListAdapter.setFilterString(null);
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(this.mSearchEntry.getWindowToken(), 0);
		
    }

  
}
