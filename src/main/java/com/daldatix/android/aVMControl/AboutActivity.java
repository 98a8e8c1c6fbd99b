package com.daldatix.android.aVMControl;

import helper.ContextHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.StrictPolicy;

/**
 * Startup screen that checks the application license.
 */
public class AboutActivity extends Activity {
  private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

  private static final String TAG = "AVMC.AboutActivity";
  private LicenseCheckerCallback mLicenseCheckerCallback;
  private LicenseChecker mChecker;

  /**
   * The id is ignored, so every showDialog call gets this license dialog. It cannot be cancelled,
   * so the user must pick Buy App or Exit.
   */
  @Override
  protected Dialog onCreateDialog(int id){
    // We have only one dialog.
    return new AlertDialog.Builder(this)
        .setTitle("Application Not Licensed")
        .setCancelable(false)
        .setMessage("This application is not licensed. Please purchase it from Android Market")
        .setPositiveButton("Buy App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The Market link uses this application's own package name.
              Intent marketIntent = new Intent(
                  Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=" + getPackageName()));
                  startActivity(marketIntent);
                  // This activity closes once Market has been launched.
                  finish();
                 }
               })
         .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
               finish();
             }
         })
         .create();
  }

  // Shows a short toast message
  public void toast(String string){
  Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    if( this instanceof Context ){
      ContextHelper.init( this );
    }else if( this instanceof Activity ){
      ContextHelper.init( getBaseContext() );
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_screen);

    // This is our one "strict" policy
    StrictPolicy serverPolicy = new StrictPolicy();
    mLicenseCheckerCallback = new MyLicenseCheckerCallback();
   // Construct the LicenseChecker with our Policy.
    mChecker = new LicenseChecker(
        this, serverPolicy, BASE64_PUBLIC_KEY);
    // The check runs asynchronously, and its result arrives later through mLicenseCheckerCallback.
    mChecker.checkAccess(mLicenseCheckerCallback);

    mIsRunning = false;

    // Without the extra, the activity behaves as a non-splash screen.
    mIsSplashScreen =
      this.getIntent().getBooleanExtra("is_splash_screen", false);

    mImage = (ImageView)findViewById(R.id.splash_image);
    mImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.e(TAG, "About clicked: " + mIsRunning);
      }
    });

    /*
     * Create a thread that sleeps until the timeout passes or
     * mIsRunning is cleared
     */
    mSplashThread = new Thread() {
      @Override
      public void run() {
        mIsRunning = true;
        int waited = 0;
        try {
          // The loop waits at most 10000 ms, in 100 sleeps of 100 ms. Clearing mIsRunning ends it
          // after the current 100 ms step.
          while (waited < 10000 && mIsRunning) {
            sleep(100);
            waited += 100;
          }
        } catch (InterruptedException e) {
          return;
        } finally {
          // The finally block also runs on the interrupt return, so an interrupt with mIsRunning
          // still set logs here as well.
          if (mIsRunning) {
            Log.e(TAG, "About timer expired: " + mIsRunning);
          }
        }
      }
    };
    mSplashThread.start();
  } /* onCreate */

  private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

    @Override
    public void allow() {
       // A result that arrives after finish() must not start another activity.
       if (isFinishing()) {
           // Don't update UI if Activity is finishing.
           return;
       }
    // Should allow user access.
    Log.w("LicenseChecker", "Allow");
    Intent i = new Intent(AboutActivity.this, mainVMControl.class);
    startActivity(i);
    // This screen closes so that only the main activity stays open.
    AboutActivity.this.finish();
    }

    @Override
    public void dontAllow() {
      if (isFinishing()) {
          // Don't update UI if Activity is finishing.
          return;
      }
      // Should not allow access: show a dialog that takes the user to Market.
      Log.w("LicenseChecker", "Don't Allow");
      // The id 0 is not checked, because onCreateDialog builds the same dialog for any id.
      showDialog(0);
    }

    @Override
    public void applicationError(ApplicationErrorCode errorCode) {
       if (isFinishing()) {
         // Don't update UI if Activity is finishing.
         return;
       }
       // The license checker reported an error; show its code.
       toast( "Error: " + errorCode.name() );
    } /* applicationError */
  } /* MyLicenseCheckerCallback */

  /** The thread that splash option */
  private Thread mSplashThread;

  /** If the activity is to be splash */
  private boolean mIsSplashScreen = false;

  /** If the splash screen will run */
  private boolean mIsRunning;

  /** The view */
  private ImageView mImage;

  private void dismiss() {
    // Clearing the flag stops the splash thread's wait loop.
    mIsRunning = false;
    this.finish();

    if (!mIsSplashScreen) {
      // The activity is not being run as a splash screen, so start the
      // main activity
      Intent i = new Intent().setClass(this, mainVMControl.class);
      startActivity(i);
    }
  }

  @Override
  public void onDestroy() {
      super.onDestroy();
      // The LicenseChecker releases its connection to the licensing service here.
      mChecker.onDestroy();
  }
}
