/*
 * Sets up the process-wide state before any activity runs. It initialises utilities and default
 * preferences, resolves the client type, clears the token when the stored API version differs, and
 * binds the music service. The bound service and its flag are updated by the connection callbacks.
 */
package com.belretro.android.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.belretro.android.R;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.EasterEggUtils;
import com.belretro.android.util.HttpConnectionUtils;
import com.belretro.android.util.LoginUtils;
import com.belretro.android.util.MogUtils;
import com.belretro.android.util.PhoneUtils;
import com.belretro.android.util.PlaylistUtils;
import com.belretro.android.util.Preferences;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

//ACRA crash reporting configuration.
@ReportsCrashes(formKey = "",
    	formUri = "http://crashreports.example/v2/buglog/report",
    	forceCloseDialogAfterToast = false,
    	mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text
        )

/**
 * For providing an application context.
 */
public class MogApplication extends Application {
	private final String TAG = getClass().getName();
	/**
	 * Set and cleared only by musicServiceConnection's callbacks.
	 */
	boolean musicServiceIsBound = false;
		
	MogMediaPlayer musicService;
	
	@Override
	public void onCreate() {
		Log.d(TAG, "MogApplication starts");
		MogUtils.init(this);
	    // Assigned before super.onCreate and the rest of setup, so getInstance returns this object
	    // during the remaining initialisation.
	    instance = this;
		super.onCreate();
		
		setupDefaultPreferences();
    	EasterEggUtils.startupWithEasterEggs(this);
    	
		HttpConnectionUtils.init(this);
		PlaylistUtils.init(this);
        
        // Same resolution as in the loader: a stored override wins, otherwise the derived or
        // identifier type is saved when it differs.
        String thirdPartyClientType = Preferences.get(getApplicationContext(), "mogApiKeyOverride");
    	if (thirdPartyClientType == null || "".equals(thirdPartyClientType)) {
    		thirdPartyClientType = MogUtils.getThirdPartyClientType(this);
    	
	        if (Preferences.hasThirdPartyClientOverrideIdentifier(this)) {
	        	thirdPartyClientType = Preferences.getThirdPartyClientOverrideType(this);
	        }
	        
	        if (thirdPartyClientType != null && (Preferences.get(getApplicationContext(), "mogApiKeyOverride") == null 
	        		|| !thirdPartyClientType.equals(Preferences.get(getApplicationContext(), "mogApiKeyOverride")))) {
	        	Preferences.setupThirdPartyOverrideClient(this, thirdPartyClientType);
	        }
    	}
        
		// force token refresh if API version changes
		RestAdapterProxy.setApiKey(HttpConnectionUtils.getMogApiKey());
		// A missing stored version or a mismatch clears the token, which forces a fresh
		// authentication, and then stores the current version so this runs once per change.
		if (Preferences.get(this.getApplicationContext(), "mogApiVersion") == null 
				||!RestAdapterProxy.getApiVersion().equals(Preferences.get(this.getApplicationContext(), "mogApiVersion"))) {
	        LoginUtils.setApiTokenEverywhere(this.getApplicationContext(), null); // this will trigger a token authentication	
	        Preferences.put(this.getApplicationContext(), "mogApiVersion", RestAdapterProxy.getApiVersion());
		}

		startMusicService();
}

	/**
	 * Binds the MogMediaPlayer music service.
	 */
	public boolean startMusicService() {
		Log.d(TAG, "initializing MusicService");
		Intent intent = new Intent(this, MogMediaPlayer.class);
		// With BIND_AUTO_CREATE the service is created if needed; the result reports whether
		// binding started, not whether the service has connected.
		return bindService(intent, musicServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public ServiceConnection musicServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onMusicServiceConnected");	
			try {
				// Only a connection to MogMediaPlayer is used; the cast fails with
				// ClassCastException if the binder is not its local binder type.
				if (className.getClassName().equals(MogMediaPlayer.class.getName())) {
					MogMediaPlayer.MusicServiceBinder binder = (MogMediaPlayer.MusicServiceBinder) service;
					musicService = binder.getService();
					musicServiceIsBound = true;
				}
			} catch (ClassCastException cce) {
				Log.e(TAG, "ClassCastException: "+cce.getMessage());
				cce.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "Exception: "+e.getMessage());
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "onServiceDisconnected");
			musicService = null;
			musicServiceIsBound = false;
		}
    };
	
    protected void setupDefaultPreferences() {
    	String prefHighQualityStreams = Preferences.get(this,  "highQualityStreams");
    	
    	// Defaults are written only when the preference is unset or empty, so a user's choice is
    	// never replaced.
    	if (prefHighQualityStreams == null || prefHighQualityStreams.equals("")) {
    		Log.e("MANUFACTURER=", PhoneUtils.MANUFACTURER);
    		// Devices at SDK level 8 or above from the one named manufacturer default to
    		// low-quality streams; all others default to on.
    		if (PhoneUtils.SDK_LEVEL >= 8 && "HTC".equalsIgnoreCase(PhoneUtils.MANUFACTURER)) {
    			Preferences.put(this, "highQualityStreams", "off");
    		} else {
    			Preferences.put(this, "highQualityStreams", "on");
    		}
    	}
    	
    	Preferences.setTelephoneNumber(this);
    }
    
	static MogApplication instance;
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static MogApplication getInstance() {
	       return instance;
	}
}
