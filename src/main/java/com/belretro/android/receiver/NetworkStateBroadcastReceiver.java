/*
 * Watches connectivity broadcasts. When a connection is reported on a device whose model is
 * exactly "Droid", it marks the HTTP connection utilities dirty; in every other case it only logs.
 */
package com.belretro.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.belretro.android.util.HttpConnectionUtils;

public class NetworkStateBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction)) {
			// A broadcast without this extra counts as connected.
			Boolean hasNoConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (hasNoConnection) {
				Log.d("NetworkStateBroadcastReceiver", "CONNECTIVITY_ACTION event received, EXTRA_NO_CONNECTIVITY exists.");
			} else {
				String model = Build.MODEL;
				if ("Droid".equals(model)) {
					HttpConnectionUtils.setDirty();
				}
				Log.d("NetworkStateBroadcastReceiver", "CONNECTIVITY_ACTION event received.");
			}
		}
	}
	
}
