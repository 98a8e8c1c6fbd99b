/*
 * Screen for entering vCenter connection settings and toggling the connection. The button and the
 * automatic start both run ConnectTask. That task picks disconnect or connect from the live
 * connection state, shows any error, refreshes the status widgets, and on success saves the
 * settings and switches to the first tab. Each resume runs PollTask, which checks in the
 * background whether the connection is still alive and refreshes the same widgets. Both tasks
 * share mConnected and show a progress dialog until they finish.
 */
package com.daldatix.android.aVMControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldatix.android.vmware.ConnectionInfo;
import com.daldatix.android.vmware.VCenterInterface;

public class ConnectActivity extends Activity {

	public static final String TAG = "AVMC.ConnectActivity";

	private Button mConnectButton;

	private TextView mConnectionVCenter;
	private TextView mConnectionUser;
	private TextView mConnectionPassword;
	private TextView mConnectionDomain;
	private CheckBox mConnectionHTTPS;
	private TextView mConnectionVersion;

	private ImageView mConnectionStatus;        
	private Bitmap mConnectionEstablishedImage;
	private Bitmap mConnectionNotEstablishedImage;

	private View mConnectionPanel;

	/**
	 * Set on the UI thread before ConnectTask's background step, which reads it to choose between
	 * disconnecting and connecting; PollTask overwrites it with its liveness result.
	 */
	private boolean mConnected; 

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView (R.layout.connection);

		mConnected = false;

		mConnectionPanel = findViewById (R.id.connection_settings_panel);

		mConnectionVCenter = (TextView) findViewById (R.id.connect_preference_vcenter);
		mConnectionUser = (TextView) findViewById (R.id.connect_preference_user);
		mConnectionPassword = (TextView) findViewById (R.id.connect_preference_password);
		mConnectionDomain = (TextView) findViewById (R.id.connect_preference_domain);
		mConnectionHTTPS = (CheckBox) findViewById (R.id.connect_preference_https);

		mConnectionVersion = (TextView) findViewById (R.id.connection_version);
		mConnectionStatus = (ImageView) findViewById (R.id.connection_status_icon);
		mConnectButton = (Button) findViewById (R.id.connect_button);

		// Both status icons are decoded once and swapped by refreshUi.
		mConnectionEstablishedImage = BitmapFactory.decodeResource(
				getResources (), R.drawable.icon_connection_established);
		mConnectionNotEstablishedImage = BitmapFactory.decodeResource(
				getResources (), R.drawable.icon_connection_not_established);

		mConnectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				changeConnectionState ();
			}
		});

		// this is the default
		mConnectionVersion.setText(R.string.connection_not_connected);
		mConnectionStatus.setImageBitmap(mConnectionNotEstablishedImage);

		restorePreferences ();

		// This runs after the saved settings are in the fields, and the domain may be empty.
		// onResume follows onCreate, so at start a PollTask runs alongside this ConnectTask.
		if (mConnectionVCenter.getText().length() > 0 &&
				mConnectionUser.getText().length() > 0 &&
				mConnectionPassword.getText().length() > 0 &&
				!VCenterInterface.isConnected()) {

			// If we have some valid data connect automatically,
			// otherwise shows the empty template
			changeConnectionState ();

		}


	}

	protected void changeConnectionState () {

		// Connect or disconnect in the background
		new ConnectTask ().execute();
	}

	/**
	 * Reads VCenterInterface directly rather than mConnected, so the widgets follow the actual
	 * connection state.
	 */
	private void refreshUi() {

		if (VCenterInterface.isConnected ()) {

			final String serverVersion = VCenterInterface.getServerVersion();
			mConnectButton.setText(R.string.connection_button_label_disconnect);
			mConnectionVersion.setText(serverVersion);
			mConnectionStatus.setImageBitmap(mConnectionEstablishedImage);
			mConnectionPanel.setVisibility (View.GONE);

			Log.v(TAG, "Connected!!!");

		} else {

			mConnectionVersion.setText(R.string.connection_not_connected);
			mConnectionStatus.setImageBitmap(mConnectionNotEstablishedImage);
			mConnectButton.setText(R.string.connection_button_label_connect);
			mConnectionPanel.setVisibility (View.VISIBLE);


			Log.v (TAG, "Disconnected!!!");

		}

	}

	/**
	 * ConnectionInfo must load first; its getters then fill the five fields.
	 */
	private void restorePreferences () {

		ConnectionInfo.restorePreferences (this);
		mConnectionVCenter.setText (ConnectionInfo.getUrl ());
		mConnectionUser.setText (ConnectionInfo.getUser());
		mConnectionPassword.setText (ConnectionInfo.getPassword());
		mConnectionDomain.setText (ConnectionInfo.getDomain());
		mConnectionHTTPS.setChecked (ConnectionInfo.getSSL());

	}

	@Override
	protected void onResume() {

		// Poll the connection in the background
		new PollTask ().execute();


		super.onResume();
	}

	/**
	 * Saves what is in the fields now. It is called only after a successful connect, so settings
	 * that fail to connect are not saved.
	 */
	private void storePreferences () {
		final String vCenter = mConnectionVCenter.getText().toString();
		final String user = mConnectionUser.getText().toString();
		final String password = mConnectionPassword.getText().toString();
		final String domain = mConnectionDomain.getText().toString();
		final boolean https = mConnectionHTTPS.isChecked();
		ConnectionInfo.storePreferences (this,
				vCenter,
				user,
				password,
				domain,
				https);

	}


	private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute () {

			dialog = new ProgressDialog ( ConnectActivity.this);

			// Sampled once here so that doInBackground and onPostExecute agree on which direction
			// was attempted.
			mConnected = VCenterInterface.isConnected ();
			if (mConnected) {
				dialog.setMessage("Disconnecting");
			} else {
				dialog.setMessage (getString (R.string.progress_connecting));
			}
			dialog.setCancelable (true);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground (Void... params) {
			         
            if (mConnected) {

	            VCenterInterface.disconnect ();

	            // if there was and error what else other than pretending ?
	            return new Boolean (true);

            }

            // The fields are read on the worker thread at the moment of connecting.
            final boolean ret =
					VCenterInterface.connect(
							mConnectionVCenter.getText().toString(),
							mConnectionDomain.getText().toString(),
							mConnectionUser.getText().toString(),
							mConnectionPassword.getText().toString(),
							mConnectionHTTPS.isChecked());

			return new Boolean (ret);
		}

		@Override
		protected void onPostExecute (final Boolean result) {

		    // The disconnect branch always returns true, so a false result comes only from
		    // connect. The error text is read and then cleared before it is shown.
		    if (mConnected && result) {

		        // We were connected, and got a result, we disconnected
                mConnected = false;

            } else if (!mConnected && result) {

                // We were not connected, and got a result, we connected
                mConnected = true;

            } else {

                final String error = VCenterInterface.getError ();
                VCenterInterface.clearError ();

                new AlertDialog.Builder (ConnectActivity.this)
                .setMessage (error)
                .setTitle ("Connection Error")
                .setCancelable (true)
                .setNeutralButton (android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .show ();

            }

			// After a failed connect, mConnected stays false, so nothing is stored and the tab
			// does not change.
			refreshUi();

			if (!mConnected)
            { 
                // Log disconnection
                Log.v (TAG, "Disconnected!!!");
			    
			} else {
			     
			    // Log connection
			    Log.v (TAG, "Connected!!!");

	            // Everything is ok, store info in settings
	            storePreferences ();

			    // Switch to dashboard
			    mainVMControl.switchTab (0);

			}

            dialog.dismiss ();    

		}

	}


	private class PollTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute () {

			dialog = new ProgressDialog (ConnectActivity.this);

			dialog.setMessage ("Processing");
            dialog.setCancelable (true);
            dialog.show ();



		}

		@Override
		protected Boolean doInBackground (Void... params) {

			final boolean connected = VCenterInterface.isConnectionAlive ();

			return new Boolean (connected);
		}

		@Override
		protected void onPostExecute (final Boolean result) {

			// Replaces whatever ConnectTask recorded with the liveness result, which later button
			// presses do not use because ConnectTask re-reads the state.
			mConnected = result.booleanValue ();

			refreshUi();

			if (!mConnected)
			{
				Log.v (TAG, "Disconnected!!!");

			} else {

				Log.v(TAG, "Connected!!!");

			}

          
            refreshUi();

            dialog.dismiss ();

		} 

	}

}
