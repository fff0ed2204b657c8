/*
 * Startup-screen base: onCreate captures the activity, application context and assets, and
 * performStartupLogic migrates the database schema, picks a HomePage intent by connectivity and
 * the forced-offline preference, then posts the launch through a Handler. startInOfflineMode shows
 * an offline-mode dialog whose OK button records a temporary offline flag and reruns
 * performStartupLogic on a worker thread, using the fields captured in onCreate.
 */
package com.belretro.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.service.DBManager;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.Preferences;

public class BaseStartupActivity  extends BaseActivity {
	
	protected TextView loaderTextView;
	protected AlertDialog alertDialog;
	protected Activity loaderContext;
	protected Context appContext;
	protected AssetManager assetManager;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These three fields feed the rerun in startInOfflineMode, so onCreate must have completed
		// before that dialog's OK button is pressed.
		loaderContext = this;
		appContext = getApplicationContext();
		assetManager = getAssets();
	}
	
	public void performStartupLogic(Context context, AssetManager assetManager, final Context loaderContext, final Handler handler) {
		
		// The schema is brought up to date before the next activity is chosen or launched.
		DBManager.initAndMigrateToLatestSchema(context, assetManager);
		
		//check if we're online or offline
		Intent i;
		// Online means connected and not forced offline; in any other case HomePage is still the
		// target but gets the startMyDownloads extra instead.
		if( ConnectivityUtils.isConnected(context) && !Preferences.forceOfflineMode(context) ) {
			i = new Intent(loaderContext, HomePage.class);
			// The playback flag is forwarded only in the online branch and only when this
			// activity's own intent data is exactly startPlayback; comparing from the constant
			// makes a null data string simply fail the check.
			if( "startPlayback".equals(BaseStartupActivity.this.getIntent().getDataString()) ) {
				//pass the playback request on to the home page
				i.putExtra("startPlayback", true);
			}
		} else {
			i = new Intent(loaderContext, HomePage.class);
			i.putExtra("startMyDownloads", true);
		}
		// Copied to a final local so the anonymous Runnable can capture it.
		final Intent intentToStart = i;
		
		//start up the activity through the handler
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Run through the handler so these calls happen on its looper thread rather than
				// the caller's; finish drops the startup screen so back does not return to it.
				startActivity(intentToStart);
				finish();
			}
		});
	}
	
	protected void showInfoText(final String text) {
		// Does nothing while loaderTextView is null.
		if( loaderTextView != null )
			loaderTextView.setText(text);
	}
	
	protected void startInOfflineMode(final Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(BaseStartupActivity.this);
				alert.setTitle(getString(R.string.title_offline_mode));
				alert.setMessage(getString(R.string.text_offline_mode_no_network));
				alert.setNegativeButton(getString(R.string.command_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						try {
							// A failure to dismiss is reported and swallowed so the offline flag
							// and restart below still happen.
							BaseStartupActivity.this.alertDialog.dismiss();
						} catch(Throwable t) {
							ExceptionUtils.caughtThrowable(t, "BaseStartupActivity.startInOfflineMode");
						}
						Preferences.put(BaseStartupActivity.this, "temporaryOfflineMode", "on");
						// Runs startup again off the main thread, as performStartupLogic asks.
						new Thread(new Runnable() {
							public void run() {
								BaseStartupActivity.this.performStartupLogic(appContext, assetManager, loaderContext, handler);
							}
						}).start();
					}
				});
				BaseStartupActivity.this.alertDialog = alert.show();
			}
		});
	}
}
