/*
 * Runs the startup screen and decides how the app starts. It first resolves the client type from
 * preferences. For the "vcast" type, a background license check runs first and then either
 * continues or shows an error dialog chosen by the license result. Other types go straight to
 * getTokenAndProceed. That method runs on its own thread and, depending on connectivity and
 * whether a token is stored, starts offline mode, shows an alert that exits the app, reuses the
 * token, or requests one before performStartupLogic. The license result is kept in
 * vcastLicenseType, written by the background task and read when the error dialog is chosen and
 * answered.
 */
package com.belretro.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.lists.PopupListAdapter;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.AnalyticsUtils;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ContextIndependentAlerter;
import com.belretro.android.util.EasterEggUtils;
import com.belretro.android.util.LoginUtils;
import com.belretro.android.util.MogUtils;
import com.belretro.android.util.Preferences;
import com.verizon.vcast.apps.LicenseAuthenticator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

/**
 * Shows the splash screen on startup and gets a token before the app proceeds.
 */
public class Loader extends BaseStartupActivity {
    private Context _context;
    private ImageView splashImageView;
    private AlertDialog offlineAlertDialog;
        
    /**
     * Appended to the fixed URI prefix in launchVCastClientWithKeyword; the license task uses its
     * own constant of the same value.
     */
    private String keyword = "mog";
    /**
     * Counts consecutive touch events inside the top-left 50×50 pixel square of the screen; any
     * touch elsewhere resets it to zero.
     */
    int topCornerCount = 0;
    int GO_TO_SEARCH_PAGE_TAP_COUNT = 5;
    private final String TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "Loader starts");
    	// Set before super.onCreate runs, so the value is already in place during the base class's
    	// creation.
    	shouldStartService = true;
    	_context = this;
    	// Error reporting is configured before super.onCreate and before the rest of startup.
    	AnalyticsUtils.initAcraErrorReporter(MogApplication.getInstance());
    	AnalyticsUtils.updateErrorReportingBasedOnLocation();
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this has to stay above that
        // call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        EasterEggUtils.startupWithEasterEggs(this);
         
        setContentView(R.layout.loader);
        
        // Must follow setContentView because it looks up the splash image view in the inflated
        // layout.
        adjustSplashScreenFor854Display();
        
        // repeated taps in the top left corner open the search page
        findViewById(R.id.splash_image_view).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				float x = me.getRawX();
				float y = me.getRawY();
				
				// Raw coordinates are relative to the screen, not the view, so only the physical
				// top-left corner counts; a touch at (30, 40) increments the counter, while one at
				// (60, 10) resets it.
				if (x <= 50 && y <= 50) {
					topCornerCount++;
				} else {
					topCornerCount = 0;
				}
				
				// The counter is not reset after reaching the threshold, so every further corner
				// touch after the fifth calls onSearchRequested again.
				if (topCornerCount >= GO_TO_SEARCH_PAGE_TAP_COUNT) {
					((BaseActivity) _context).onSearchRequested();
				}
				
				// Returning false leaves the event unconsumed for the view's own handling.
				return false;
			}
        });        
        
        // A non-empty stored override is used as is. Otherwise the type is derived, replaced by
        // the override identifier's type when one exists, and written back only if it differs from
        // the stored value.
        String thirdPartyClientType = Preferences.get(getApplicationContext(), "mogApiKeyOverride");
    	if (thirdPartyClientType == null || "".equals(thirdPartyClientType)) {
    		thirdPartyClientType = MogUtils.getThirdPartyClientType(this);
    	
	        if (Preferences.hasThirdPartyClientOverrideIdentifier(getApplicationContext())) {
	        	thirdPartyClientType = Preferences.getThirdPartyClientOverrideType(getApplicationContext());
	        }
	        
	        if (thirdPartyClientType != null && (Preferences.get(getApplicationContext(), "mogApiKeyOverride") == null 
	        		|| !thirdPartyClientType.equals(Preferences.get(getApplicationContext(), "mogApiKeyOverride")))) {
	        	Preferences.setupThirdPartyOverrideClient(getApplicationContext(), thirdPartyClientType);
	        }
    	}
        
        // For the vcast type the license task calls getTokenAndProceed itself, but only when the
        // result is 0 or 1.
        boolean isVcastClient = ("vcast".equals(thirdPartyClientType));
        if (isVcastClient) {
        	Log.d("Loader","isVcastClient=true!");
        	Preferences.put(getApplicationContext(), "isVcastClient", "true"); 
        	doVcastLicenseCheck();
        } else {
        	getTokenAndProceed();
        }     
        // Runs on every startup path, but registers the update check only in debug builds.
        checkForUpdates();
    }
    
	@Override
    protected void onResume() {
        super.onResume();
    }

	private void checkForCrashes() {
        CrashManager.register(this, MogUtils.getHockeyAppAppId(getApplicationContext(), MogUtils.IS_DEBUG_CLIENT), new CrashManagerListener() {
        	@Override
        	public Boolean ignoreDefaultHandler() {
        		return true;
        	}
        	
        	@Override
        	public String getContact() {
        		return Preferences.get(getApplicationContext(), "username");
        	}
        	
        	@Override
        	public String getDescription() {
        		// Returned unchanged as an empty string if reading the log fails.
        		String description = "";
        		
        		java.lang.Process process;
        		
        		BufferedReader bufferedReader;
        		try {
        			// The -d flag dumps the current log and exits, so the read loop ends at end of
        			// output. The filter keeps HockeyApp-tagged lines at debug level and above and
        			// silences every other tag.
        			process = Runtime.getRuntime().exec("logcat -d HockeyApp:D *:S");
        			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));  
        			StringBuilder log = new StringBuilder();  
        			String line;  
        			while ((line = bufferedReader.readLine()) != null) {
        				log.append(line);
        				log.append(System.getProperty("line.separator"));
        			}
        			bufferedReader.close();

        			description = log.toString();
        			return description;
        		} catch (IOException e) {
        		}
        		
        		return description;
        	}
        	
        	@Override
        	public Boolean onCrashesFound() {
        		// Yes, automatically send
        		return true;
        	}
        	
        	@Override    
        	public void onCrashesSent() {    
        		// The toast is posted through runOnUiThread because this callback is not
        		// guaranteed to arrive on the UI thread.
        		runOnUiThread(new Runnable() {    
        			public void run() {    
        				Toast.makeText(Loader.this, R.string.crash_toast_text, Toast.LENGTH_LONG).show();
        				}    
        			});    
        		}
 
        	});
    }
	
	private void checkForUpdates() {
		if (MogUtils.IS_DEBUG_CLIENT) {
			UpdateManager.register(this, MogUtils.getHockeyAppAppId(getApplicationContext(), MogUtils.IS_DEBUG_CLIENT));
		}
	}
    
    /**
     * Any exception during the sleep, including an interrupt, is only logged, and the caller
     * continues.
     */
    protected void sleepThreadFor1s() {
    	try { 
    		Thread.sleep(1000);      	
    	} catch (Exception e) { 
    		Log.e("Loader.doNewLoginLogic", "trouble sleeping thread when waiting for mogService");
    	}
    }
    
    /**
     * Works on a new thread so connectivity checks and token requests stay off the UI thread. UI
     * work in the offline alert branch is posted to handler.
     */
    protected void getTokenAndProceed() {
    	new Thread() { 
    		public void run() {
		        if (!ConnectivityUtils.isConnected(appContext)) {
		        	String token = Preferences.getApiToken(appContext);
		        	// Offline with a saved token is enough to start in offline mode. Offline with
		        	// a null or empty token shows a connection-required alert whose action exits
		        	// the app and stops services.
		        	if (token != null && token.length() > 0) {
		        		startInOfflineMode(handler);
		        	} else {
		        		handler.post(new Runnable() { public void run() { 
		        			CachedContentService.setLastSavedActivity(Loader.this);
		        			ContextIndependentAlerter.showAlert(_context.getString(R.string.title_connection_required),
		        					_context.getString(R.string.text_error_new_account_not_connected),
		        					new Runnable() { public void run() {
		        						LoginUtils.exitAppAndStopServices(Loader.this);
		        					}});
		        		}});
		        	}

		        } else { // is connected 
		        	String token = Preferences.getApiToken(appContext);
		        	Long tokenExpiration = Preferences.getApiTokenExpiration(appContext);
		        	String username = Preferences.get(appContext, "username");
		        	if (token != null && token.length() > 0) {
		        		Log.d("Loader.getTokenAndProceed", "== existing token ==");
		        		// The stored token and its expiration are pushed to every holder before
		        		// startup logic runs.
		        		LoginUtils.setApiTokenEverywhere(appContext, token, tokenExpiration);
		        		performStartupLogic(appContext, assetManager, loaderContext, handler);
		        	} else {
		        		Log.d("Loader.getTokenAndProceed", "== authenticating... ==");
		        		CachedContentService.setLastSavedActivity(Loader.this);
		        		// Waits once, for one second, and then continues whether or not the
		        		// service instance has appeared.
		        		if (MogService.getInstance() == null) {
		            		sleepThreadFor1s();
		            	}

		        		// performStartupLogic is passed as the continuation, so startup resumes
		        		// only from this callback.
		        		RestAdapterProxy.getApiToken(username, "", new Runnable() {
		        			@Override
		        			public void run() {
		        				performStartupLogic(appContext, assetManager, loaderContext, handler);
		        			}
		        		});
		        	}
		        } 
    		}}.start();
    }

    protected void adjustSplashScreenFor854Display() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);      

        // Only an exact height of 854 pixels swaps in the dedicated drawable; every other height
        // keeps the layout's image.
        if (metrics.heightPixels == 854) {
        	splashImageView = (ImageView)findViewById(R.id.splash_image_view);
        	splashImageView.setImageResource(R.drawable.mog_splash_screen_854);           
        }        
    }
    
    protected void showContinueInOfflineModePrompt(final Handler handler) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	
    	ListView listView = new ListView(this);

    	listView.setCacheColorHint(Color.TRANSPARENT);
    	TextView tv = new TextView(this);
    	tv.setText(getString(R.string.text_offline_prompt_not_connected));
    	tv.setTextSize(22);
    	tv.setPadding(10, 3, 10, 5);
    	tv.setTextColor(Color.WHITE); 
    	tv.setGravity(Gravity.CENTER_HORIZONTAL);
    	// The false argument makes the header non-selectable, so clicks on it do not reach the
    	// item listener.
    	listView.addHeaderView(tv, null, false);
    	
    	TextView line = new TextView(this);
    	line.setBackgroundColor(Color.WHITE);
    	// A one-size text on a white background renders as a thin divider line under the title.
    	line.setTextSize(1);
    	listView.addHeaderView(line, null, false);
    	
    	PopupListAdapter adapter = new PopupListAdapter(this, 0, new ArrayList<>());
    	adapter.add(getString(R.string.action_go_offline));
    	adapter.add(getString(R.string.action_close_mog));
    	
    	listView.setAdapter(adapter);

    	// positions are offset by the two header views
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
    			// The two headers occupy positions 0 and 1, so the first adapter item, go offline,
    			// is at 2 and close is at 3.
    			if (pos == 2) {
    				startInOfflineMode(handler);
    			} 

    			if (pos == 3) {
    				finish();
    			} 

    			// Runs after either choice, so the dialog closes once any item has been handled.
    			if (offlineAlertDialog != null) {
    				offlineAlertDialog.dismiss();
    			}
    		}
    		
    	});
        
    	alert.setView(listView);
            
    	alert.setNegativeButton(getString(R.string.command_cancel), null);          
    	// Stored so the item listener above can dismiss the dialog that show() returns.
    	offlineAlertDialog = alert.show();
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press of a held key counts; auto-repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			LoginUtils.finishAllActivities(this);
        	return true; 
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Created in doVcastLicenseCheck, shown in the task's onPreExecute and dismissed in
     * onPostExecute or by the back key.
     */
    private ProgressDialog checkLicenseDialog;
    /**
     * Holds the latest license result; it is set in doInBackground and read on the UI thread
     * afterwards, which AsyncTask orders.
     */
    private int vcastLicenseType;
    
    protected void doVcastLicenseCheck() {
    	checkLicenseDialog = new ProgressDialog(this);
    	checkLicenseDialog.setMessage("Checking VCAST Subscription Status...");
    	checkLicenseDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    		@Override
    		public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
    			// Back during the check dismisses the progress dialog and finishes the activity;
    			// other keys are left unhandled.
    			if (keyCode == KeyEvent.KEYCODE_BACK) {
    				checkLicenseDialog.dismiss();
    				finish();
    				return true;
    			}
                return false;
    		}	
    	});
    	
    	// start async task
    	GetVcastLicense getLicense = new GetVcastLicense();
    	getLicense.execute(null, null, null);


    }

    private Runnable showVcastAlertDialog = new Runnable() {
    	public void run() {
 			// The license result doubles as the dialog id; onCreateDialog builds the dialog only
 			// on the first showDialog for each id, and later calls reuse it.
 			showDialog(vcastLicenseType);
    	}
    };
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder vcastDialogBuilder = new AlertDialog.Builder(this);


    	// Codes 50 to 52 get license messages, 100 to 102, 106 and 107 a connection message, and
    	// any other id the unknown-error text.
    	switch (id) {
    	case 50: {
    		vcastDialogBuilder.setMessage("You have not purchased this application or the purchase or trial period has expired.  " +
    				"MOG will exit and launch VCAST.");
    		break;
    	}
    	case 51: {
    		vcastDialogBuilder.setMessage("MOG no longer available through VCAST.  " +
    				"Contact MOG Customer Support.  CODE="+id);
    		break;
    	}
    	case 52: {
    		vcastDialogBuilder.setMessage("MOG cannot find a subscription through VCAST.  " +
    				"To use MOG, start either a trial or full subscription within VCAST.  " +
    		"MOG will exit and launch VCAST.");
    		break;
    	}
    	case 100:
    	case 101:
    	case 102:
    	case 106:
    	case 107:{
    		vcastDialogBuilder.setMessage("MOG is unavailable to contact Verizon for your subscription status.  " +
    			"Please check your connection and try again later."); 
    		break;
    	}
    	default: {
    		vcastDialogBuilder.setMessage("Unknown VCAST Error.  Please try again later or contact Customer Support.");
    	}
    	}
    	
    	vcastDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			// Switches on the field rather than the click's id argument. Results 50 and 52
    			// open the keyword URI before exiting; all others only exit.
    			switch (vcastLicenseType) {
    				case 50:
    				case 52:{
    					launchVCastClientWithKeyword();
    					LoginUtils.exitAppAndStopServices(_context);
    					break;
    				}
    				default: {
    					LoginUtils.exitAppAndStopServices(_context);
    					break;
    				}
    			}
    		}
    	});
    	AlertDialog vcastDialog = vcastDialogBuilder.create();
    	return vcastDialog;

    }

    
    /**
     * Launches the VCast client with the keyword.
     */
    public void launchVCastClientWithKeyword(){
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse("vzw://ky/" + keyword));
    	startActivity(intent);
    }

    
    /**
     * Checks the VCAST license off the UI thread while the progress dialog is shown.
     */
    class GetVcastLicense extends AsyncTask<Object, Void, Integer> {

    	private static final String TAG = "Loader.GetVcastLicense";
    	private static final String VCAST_KEYWORD = "mog";
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// onPreExecute runs on the UI thread before doInBackground, so the progress dialog is
    		// visible for the whole check.
    		checkLicenseDialog.show();
    	}

    	@Override
    	protected void onPostExecute(Integer result) {
    		super.onPostExecute(result);
    		
    		// Only results 0 and 1 continue startup; every other value, including -1, shows the
    		// dialog keyed by vcastLicenseType.
    		switch (result) {
    		case 0: {
    			getTokenAndProceed();
    			break;
    		}
    		case 1: {
    			getTokenAndProceed();
    			break;
    		}
    		default: {
    			showVcastAlertDialog.run();
    			break;
    		}
    		}
    		// Dismissed after the outcome is chosen, whichever branch ran.
    		checkLicenseDialog.dismiss();
    	}
    	
    	@Override
    	protected Integer doInBackground(Object... params) {
    		// Stays -1 when the override holds a value other than 0, 1 or 52, which leads to the
    		// unknown-error dialog.
    		int retval = -1;

    		try {
    			LicenseAuthenticator licenseAuthenticator = new LicenseAuthenticator(_context);
    	    	if (vcastOverrideNotSet()) {
    	    		//do not test, get real license
    	    		retval = licenseAuthenticator.checkLicense(VCAST_KEYWORD);
    	    	} else {
    	    		//test vcast license
    	    		int license = Preferences.getInt(_context, "vcastLicenseQAOverride");
    	    		switch (license) {
    	    		case 0:
    	    		case 1:
    	    		case 52:
    	    			// Test mode passes the override value itself as the license to simulate.
    	    			retval = licenseAuthenticator.checkTestLicense(VCAST_KEYWORD, license);
    	    			break;
    	    		}
    	    		
    	    	}
    	    	vcastLicenseType = retval;
    	    	// Read before the switch below overwrites it, so it still holds the result of the
    	    	// previous launch.
    	    	Integer previousLicense = Preferences.getInt(_context.getApplicationContext(), "vastLicenseResult");
    	    	
    	    	// Only results 0, 1 and 52 are saved with a subscription type; other results leave
    	    	// the earlier saved result in place.
    	    	switch (vcastLicenseType) {
    	    	case 0: {
    	    		Preferences.put(_context.getApplicationContext(), "vastSubType", "sub");
    	    		Preferences.putInt(_context.getApplicationContext(), "vastLicenseResult", vcastLicenseType);
    	    		break;
    	    	}
    	    	case 1: {
    	    		Preferences.put(_context.getApplicationContext(), "vastSubType", "trial");
    	    		Preferences.putInt(_context.getApplicationContext(), "vastLicenseResult", vcastLicenseType);
    	    		break;
    	    	}
    	    	case 52:{
    	    		Preferences.put(_context.getApplicationContext(), "vastSubType", "none");
    	    		Preferences.putInt(_context.getApplicationContext(), "vastLicenseResult", vcastLicenseType);
    	    		break;
    	    	}
    	    	}
    	    	
    	    	// A change triggers renewal only when a token exists and the new result is 0. For
    	    	// example, a previous 1 and a current 0 renews the token, while a previous 0 and a
    	    	// current 1 renews nothing.
    	    	if ((previousLicense != null) && (previousLicense.intValue() != vcastLicenseType)) {
    	    		if (Preferences.getApiToken(_context) != null) {
    	    			// trigger token renewal.
    	    			switch (vcastLicenseType) {
    	    			case 0: {
    	    				RestAdapterProxy.renewApiTokenWithCarrierParams(Preferences.getApiToken(_context));
    	    				break;  		
    	    			}
    	    			}
    	    		} 
    	    	}
    	    	
    		} catch (Exception e){
    			// Any failure is treated as code 50, which shows the not-purchased message and
    			// then opens the keyword URI and exits.
    			retval = 50;
    			vcastLicenseType = retval;
    			Log.e(TAG,  "trouble getting vcast license");
    		}
    		return retval;
    	}

		private boolean vcastOverrideNotSet() {
			Integer override = Preferences.getInt(_context, "vcastLicenseQAOverride");
			// A missing override or -1 means the real license check is used.
			if (override == null || override == -1) {
				return true;
			}
			return false;
		}
    }
}
