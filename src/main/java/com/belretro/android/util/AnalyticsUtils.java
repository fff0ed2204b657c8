/*
 * Holds analytics event and parameter names and sets up crash reporting through ACRA's
 * ErrorReporter with a HockeyApp sender. initAcraErrorReporter stores the Application and the
 * reporter in static fields, attaches the user name and debug flag, and registers the sender.
 * updateErrorReportingBasedOnLocation must come after it, because its background thread reads
 * those fields. Depending on the country code, that thread either initializes ACRA or removes the
 * senders and disables reporting.
 */
package com.belretro.android.util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.belretro.android.R;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.api.model.CountryCode;

import java.util.Map;

import net.hockeyapp.android.acra.HockeySender;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * This class centralizes all methods that interface with our analytics
 * and crash reporting utilities, and holds the event and parameter names.
 * 
 */
@ReportsCrashes(
		formKey = "",
		formUri = "http://crashes.example/v2/buglog/report",
		mode = ReportingInteractionMode.TOAST,
		forceCloseDialogAfterToast = false,
		resToastText = R.string.crash_toast_text)
public class AnalyticsUtils {
	static final String TAG = "AnalyticUtils";
	
	/**
	 * PARAM_SEARCH_TYPE, PARAM_BROWSE_TYPE, PARAM_ADDED_TO_QUEUE_TYPE and PARAM_DOWNLOAD_TYPE all
	 * use the key "Type"; in a single params map they would overwrite one another.
	 */
	public static final String
	// Event Strings
	EVENT_HOME_PRESSED = "Home Pressed",
	EVENT_BOTTOM_TAB_PRESSED = "Bottom Tab Pressed",
	EVENT_SEEK = "Track Seek",
	EVENT_PREVIOUS_TRACK_PRESSED = "Previous Track Pressed",
	EVENT_NEXT_TRACK_PRESSED = "Next Track Pressed",
	EVENT_PLAY_PRESSED = "Play Pressed",
	EVENT_PAUSE_PRESSED = "Pause Pressed",
	EVENT_SONG_STARTED_PLAYING = "Song Started Playing",
	EVENT_DOWNLOAD_PRESSED = "Download Pressed",
	EVENT_TITLEBAR_PLAYQUEUE_PRESSED = "Titlebar PlayQueue Pressed",
	EVENT_TITLEBAR_NOW_PLAYING_PRESSED = "Titlebar NowPlaying Pressed",
	EVENT_RADIO_TOGGLE_PRESSED = "Radio Toggle Pressed",
	EVENT_RADIO_SLIDER_MOVED = "Radio Slider Moved",
	EVENT_HOME_PAGE_BUTTON_PRESSED = "Home Page Button Pressed",
	EVENT_SEARCH = "Search",
	EVENT_BROWSE = "Browse",
	EVENT_ADDED_TO_QUEUE = "Added To Queue",
	EVENT_FIND_PRESSED = "Find Pressed",
	// Param Strings
	PARAM_BOTTOM_TAB_BUTTON = "Tab Button",
	PARAM_RADIO_SLIDER_VALUE = "Radio Slider Value",
	PARAM_HOME_PAGE_BUTTON = "Home Page Button",
	PARAM_SEARCH_TYPE =	"Type",
	PARAM_SEARCH_PHRASE = "Phrase",
	PARAM_BROWSE_TYPE = "Type",
	PARAM_ADDED_TO_QUEUE_TYPE = "Type",
	PARAM_DOWNLOAD_TYPE = "Type";

	static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
	/**
	 * app and er stay null until initAcraErrorReporter runs; the enable and disable paths below
	 * dereference them.
	 */
	static Application app;
	static ErrorReporter er;
	
	public static void startSession(Context context){
	}
	
	public static void endSession(Context context) {
	}
	
	public static void logEvent(String eventName, Map<String, String> eventParams) {
	}
	
	public static void initAcraErrorReporter(Application app) {
		AnalyticsUtils.app = app;
		String userName = Preferences.get(AnalyticsUtils.app.getApplicationContext(), "username");
		
		// Build crash report information
		er = ErrorReporter.getInstance();
        er.putCustomData("userName", userName);
        // The debug flag is stored as the text "TRUE" or "FALSE", taken from
        // MogUtils.IS_DEBUG_CLIENT.
        er.putCustomData("DEBUG", ((MogUtils.IS_DEBUG_CLIENT) ? "TRUE" : "FALSE"));
        
        // register a sender that can send to Hockeyapp.net
        er.setReportSender(new HockeySender(MogUtils.getHockeyAppAppId(AnalyticsUtils.app.getApplicationContext(), MogUtils.IS_DEBUG_CLIENT)));
	}
	
	/**
	 * Note: This MUST be called after initialization!!
	 */
	public static void updateErrorReportingBasedOnLocation() {
		// The country lookup runs on a new thread so the caller is not blocked; enabling or
		// disabling happens later, on that thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				CountryCode currentCode = RestAdapterProxy.getInstance(app).getCountryCode(app);
				
				// Only a non-null code equal to CountryCode.US enables reporting; a null code or
				// any other code disables it, logging either "no code" or the code itself.
				if (currentCode != null && currentCode.equals(CountryCode.US)) {
					Log.i(TAG, "enabling error reporting for: " + currentCode.toString());
					enableErrorReporting();
					
				} else {
					Log.i(TAG, "disabling error reporting for: "  + ((currentCode == null) ? "no code" : currentCode.toString()));
					disableErrorReporting();
				}
			}
		};
		t.start();
		
	}
	
	private static void enableErrorReporting() {
		ACRA.init(app);
	}
	
	private static void disableErrorReporting() {
		// Senders are removed before the reporter is disabled, so the HockeySender registered
		// during initialization is detached too.
		er.removeAllReportSenders();
		er.disable();
	}
}
