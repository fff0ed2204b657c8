package com.belretro.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.belretro.android.R;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.OfflinePlayReporterService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.ContextIndependentAlerter;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.LoginUtils;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Token;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends BaseActivity {
	
	
	protected WebView webView;
	/**
	 * Id passed to showDialog and dismissDialog. It starts as LOADING_DIALOG and processUrl
	 * switches it to REDIRECTING_DIALOG, so later page starts show the redirecting message.
	 */
	protected int CURRENT_DIALOG = LOADING_DIALOG;
	protected ProgressDialog dialog;
	private Context _context;
	static final int LOADING_DIALOG = 1;
	static final int REDIRECTING_DIALOG = 2;

	/**
	 * True only between onResume and onPause, so dialogs are not shown or dismissed while the
	 * activity is not in the foreground.
	 */
	private boolean canUseDialogs = false;
	private final String TAG = getClass().getName();
	private Timer timer;
	private WebChromeClient chromeClient;
	/**
	 * Latest page progress, 0 to 100, written by the chrome client on the UI thread and read by
	 * URLTimeoutTask on the Timer thread.
	 */
	private int loadingProgress;
	
	private final static int TIMEOUT_1 = 20000;
	private final static int TIMEOUT_1_LONG = 45000;
	private final static int TIMEOUT_2 = 30000;
	private final static int TIMEOUT_2_LONG = 60000;
	private final static int MIN_PERCENT_LOADED_1 = 75;
	private final static int MIN_PERCENT_LOADED_2 = 100;

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	_context = this;
    	// The no-title feature must be requested before setContentView, or the window request
    	// fails.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Configuration config = getResources().getConfiguration();
    	// Portrait is forced unless the device reports a hardware QWERTY keyboard.
    	if (config.keyboard != Configuration.KEYBOARD_QWERTY) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	} 
        setContentView(R.layout.webview);
        
        // To track the loading progress (for timeout handling) we're employing the WebChromeClient, which is silly.
    	chromeClient = new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				super.onProgressChanged(view, newProgress);
				loadingProgress = newProgress;
				
			}

    		
    	};
    	
    	webView = (WebView) findViewById(R.id.embedded_web_view);
    	webView.setBackgroundColor(Color.TRANSPARENT);
      	webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
       	webView.getSettings().setLoadsImagesAutomatically(true);
       	webView.getSettings().setJavaScriptEnabled(true);
	    webView.setWebViewClient(new EmbeddedWebViewClient());
	    
	    webView.setWebChromeClient(chromeClient);
	    
		//restore state
    	if (savedInstanceState != null){
    		// On recreation the WebView restores its saved history instead of fetching the intent
    		// url again.
    		webView.restoreState(savedInstanceState);
    	} else {

    		CURRENT_DIALOG = LOADING_DIALOG;
    		showDialog(CURRENT_DIALOG);
    		String url = this.getIntent().getExtras().getString("url");
    		
    		if(url != null && url.startsWith("mog://facebook")) {
    			
    			processUrl(url);
    			
    		} else {    		
    			new FetchURL(url).execute(null, null, null);
    		}
    	}
	    		 
    }
    
    @Override
	protected void onDestroy() {

    	// clean up cookies
    	CookieManager cm = CookieManager.getInstance();
    	// Every cookie is dropped when the activity is destroyed, so a web session does not
    	// outlive this screen.
    	cm.removeAllCookie();
    	cm.removeSessionCookie();
    	
    	super.onDestroy();
    	
	}

	@Override
	public void onPause(){
		 super.onPause();

		canUseDialogs = false;
		
	}
	
	@Override
	public void onResume(){
		 super.onResume();
		canUseDialogs = true;

	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Only the WebView's state goes into the bundle, and onCreate reads it back through
		// restoreState.
		webView.saveState(outState);
	}
	
	
    private int getTimeout(boolean isError) {
    	// The isError flag is not used, so both timer tasks are scheduled at the same 120000 ms
    	// delay.
    	return 120000;
    }
    /**
     * Resets progress and schedules task 1 (75 percent threshold) and task 2 (100 percent
     * threshold). Example: if the page is at 80 percent after 120 s, task 1 stays quiet but task 2
     * posts the connection alert.
     */
    public void startTimers() {
    	loadingProgress = 0;
    	
    	// A java.util.Timer cannot take new tasks once cancelled, so stopTimers nulls the field
    	// and a fresh Timer is created here.
    	if (timer == null) {
	    	timer = new Timer();
    	}
    	timer.schedule(new URLTimeoutTask(1), getTimeout(false));
    	timer.schedule(new URLTimeoutTask(2), getTimeout(true));
    }
    public void stopTimers(boolean cancelAlertAlso) {
    	if (timer != null) {
	    	// Cancelling the Timer also discards every task it has not yet run.
	    	timer.cancel();
    	}
    	timer = null;
    	loadingProgress = 0;
    	
    	if (cancelAlertAlso) {
        	// Also dismisses the connection alert, so a stall alert goes away once the page
        	// finishes loading.
        	ContextIndependentAlerter.dismissAlert();
    	}
    }
    public void restartTimers() {
    	stopTimers(false);
    	startTimers();
    	
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the Facebook SDK so an authorize flow started in processUrl that
        // left this activity can complete and call its DialogListener.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
    		// Back walks the WebView history. With no history left it exits the app, and the key
    		// is always consumed.
    		if (webView != null && webView.canGoBack()) {
      		  webView.goBack();
    		}else{
    			LoginUtils.exitAppAndStopServices(_context);
    		}
            
            return true;
        } else {
        	return super.onKeyDown(keyCode, event);
		}
    }

    
    class EmbeddedWebViewClient extends WebViewClient {
    	@Override
    	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    		super.doUpdateVisitedHistory(view, url, isReload);
    		Log.d("WebViewActivity", "onUpdateVisitedHistory:" + url);
    	}
    	@Override
    	  public void onLoadResource(WebView view, String url) {
    		super.onLoadResource(view, url);
    		Log.d("WebViewActivity", "onLoadResource:" + url);    	  
    	}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		Log.d("WebViewActivity", "onPageStarted:" + url);    	  

    		// The dialog is only shown if none is already visible, so redirects that start several
    		// pages in a row keep a single dialog.
    		if (canUseDialogs) {
	            
    			if (dialog == null || !dialog.isShowing()) {
    				showDialog(CURRENT_DIALOG);
	            }
    		}
    		startTimers();
    	  }
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
               // the login redirect carries the api token in its query
               Log.d(TAG, "shouldOverrideUrlLoading:" + (url != null && url.startsWith("mog://login") ? "mog://login" : url));    	  
			return processUrl(url);
		}
		
    	@Override
    	public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
    		Log.d("WebViewActivity", "onReceivedSslError");    	  

    		Log.d("WebViewActivity", "ssl error: " + sslError.toString());

    		   // Any SSL error cancels the load; the error is only logged.
    		   handler.cancel();
    	}
    	
    	  @Override
    	  public void onPageFinished(WebView view, String url) {
    		  super.onPageFinished(view, url);
    	    	try {			
    				
    	    		Log.d("WebViewActivity", "onPageFinished:" + url + "(canuseDialog=" + (canUseDialogs ? "true)" : "false)"));    	  

    				// dismissDialog alone keeps the dialog cached for its id. removeDialogById is
    				// called as well so that onCreateDialog builds a new one next time.
    				if (canUseDialogs && dialog != null && dialog.isShowing()) {
						dismissDialog(CURRENT_DIALOG);
						removeDialogById(CURRENT_DIALOG);
					}
    				
        			// A finished page cancels both stall checks.
        			stopTimers(true);
    			} catch(Throwable t) {
    				ExceptionUtils.caughtThrowable(t, "Search.postBindInitControls");
    			}

    	    
    	  }

          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              Log.e("WebViewActivity", "onReceivedError:" + failingUrl + ":" + description);
              super.onReceivedError(view, errorCode, description, failingUrl);
              AlertDialog alertDialog = new AlertDialog.Builder(WebViewActivity.this).create();
              alertDialog.setTitle(_context.getString(R.string.title_error));
              alertDialog.setMessage(description);
              alertDialog.setButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { return; } });      
              // The alert is built on every error but only shown while the activity is in the
              // foreground; its OK button only closes it.
              if (canUseDialogs) {
                  alertDialog.show();
              }
          }

    	};



    
    /**
     * Posts a load of the given url to the UI thread. A null url loads nothing, but the task still
     * reports true.
     */
    class FetchURL extends AsyncTask<Object, Void, Boolean> {
		private static final String TAG = "WebViewActivity.FetchURL";
		private String mUrl;
		
		public FetchURL(String url) {
			mUrl = url;
	
		}
		
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    	
    	}
    	
		@Override
		protected Boolean doInBackground(Object... params) {
			
			if(mUrl != null){
				Log.d(TAG, "About to load the following url " + mUrl);
				// The web view may only be used on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						webView.loadUrl(mUrl);
					}
				});
			}
			
			return true;
		}
    	
    }
    
    /**
     * Reads the Facebook token on the UI thread in onPreExecute, then runs the sign-in from
     * doInBackground.
     */
    class SignInWithFacebookToken extends AsyncTask<Object, Void, Boolean> {
    	private static final String TAG = "WebViewActivity.SignInWithFacebookToken";
    	long expires;
    	String token;
    		
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		expires = mFacebook.getAccessExpires();
    		token = mFacebook.getAccessToken();
    		// Shows whichever dialog CURRENT_DIALOG names while the token exchange runs.
    		showDialog(CURRENT_DIALOG);
    	}

    	
    	@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
    	
    	@Override
    	protected Boolean doInBackground(Object... params) {
    		 
    		// Returns right after starting the sign-in thread, so the task finishes before the
    		// exchange completes.
    		signInWithFacebookToken(token, expires);
    		return true;
    	}
    	
    }
    
    
    /**
     * Exchanges the Facebook token for an api Token on a new thread, then posts the result
     * handling to the inherited handler. With a token it stores the login and api token, starts
     * offline reporting, saves the Facebook session and opens HomePage. With null it clears the
     * Facebook credentials and cookies so the next authorize starts over.
     */
    public void signInWithFacebookToken(String token, long expires){
    	final String _token = token;
    	final long _expires = expires;

    	new Thread(new Runnable() {

    		@Override
    		public void run() {
    			
    			final Token mogToken = RestAdapterProxy.getApiTokenFromFBCredentials(_token, _expires);
    			
    			final Runnable runOnSuccess = new Runnable() {
					
					@Override
					public void run() {
		    			if (mogToken != null) {
		    					String login = mogToken.getLogin();
		    					Preferences.put(_context, "username", login);
		    					
		    					// The local expiry is set a fixed 604800000 ms (seven days) ahead
		    					// of now, whatever the Facebook expiry is.
		    					Long apiExpiration = (new Date()).getTime() + 604800000L;
		    					String apiToken = mogToken.getApiToken();
		    					LoginUtils.setApiTokenEverywhere(_context, apiToken, apiExpiration);
		    					
		    	        		OfflinePlayReporterService.getInstance().start();

		    					
		    					Log.d(TAG, "Saving facebook context post login!!!!!");
		    					
		    					SessionStore.save(mFacebook, _context);
		    					
		    					Intent intent = new Intent(_context, HomePage.class);
		    					
		    					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		        	startActivity(intent);

		    			}else{
		    				mFacebook.setAccessExpires(0L);
		    				mFacebook.setAccessToken(null);
		    				Util.clearCookies(WebViewActivity.this);
		    			}
					}
				};
    			
    			WebViewActivity.this.handler.post(runOnSuccess);

    		}
    	}).start(); 

    }

    /**
     * Removes the cached dialog from whatever activity CachedContentService reports as active,
     * which need not be this one. Any exception is logged and ignored.
     */
    public void removeDialogById(int id){
    	try {
			
			Activity activity = CachedContentService.getActiveActivity();

			if( activity != null)
				activity.removeDialog(id);

		} catch (Exception e) {
			Log.e("WebViewActivity.dismissDialogById", "");

		}
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		
		// A reused instance loads the new intent's url without showing the loading dialog.
		String url = intent.getStringExtra("url");
		new FetchURL(url).execute(null, null, null);

	}
	

	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Before a new dialog is built, any visible one is dismissed and dropped from the cache so
		// that two progress dialogs never overlap.
		if (canUseDialogs) {
			
			if (dialog != null && dialog.isShowing()) {
				
				dialog.dismiss();
				removeDialogById(id);
				
			}
		}
		
	    // Both known ids share one builder and only the message differs; any other id gets a
	    // generic message.
	    switch(id) {
		    case LOADING_DIALOG:
		    case REDIRECTING_DIALOG:
		    	dialog = new ProgressDialog(this);
		        dialog.setMessage(id == LOADING_DIALOG ? getString(R.string.text_loading) : getString(R.string.text_redirecting));
		        dialog.setIndeterminate(true);
		        dialog.setCancelable(true);
		        dialog.setTitle(getString(R.string.text_please_wait));
		        return dialog;		    	

		    default:
		    	dialog = new ProgressDialog(this);
		    	dialog.setMessage(getString(R.string.unknown));
		    	dialog.setIndeterminate(true);
		    	dialog.setCancelable(true);
		    	dialog.setTitle(getString(R.string.text_please_wait));
		    	return dialog;
	    }
	}
	
	public boolean processUrl(String url) {
		boolean result = true;
		
		if (url != null && url.startsWith("mog://login")) {

            Uri uri = Uri.parse(url);
            String apiToken = uri.getQueryParameter("api_token");
            Long apiExpiration = (new Date()).getTime() + 604800000L;
            String login = uri.getQueryParameter("login");
            // An empty or missing api_token leaves the user on this page; the URL is still
            // consumed.
            if (apiToken != null && apiToken.length() > 0){                           
            	
            	Preferences.put(_context, "username", login);
            	LoginUtils.setApiTokenEverywhere(_context, apiToken, apiExpiration);	
	    		OfflinePlayReporterService.getInstance().start();
	    		// Extends the expiry of offline tracks along with the new token.
	    		DBManager.renewOfflineTracksExpiration();
	    		
		    	Intent intent = new Intent(_context, HomePage.class);
            	
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// The activity finishes after HomePage starts, so back from HomePage does not
				// return to the login page.
				finish();

            } else { 
            	Log.e(TAG, "Failed to extract token from token redirect");
            }

        } else if (url != null && url.startsWith("mog://exit")) {
        	OfflinePlayReporterService.getInstance().stop();
        	LoginUtils.exitAppAndStopServices(_context);
        	finish();

		}else if(url != null && url.startsWith("mog://facebook")) {

			// Asks for the listed permissions. onComplete syncs cookies and starts the token
			// exchange, while a Facebook error closes the progress dialog.
			mFacebook.authorize(this, new String[] {"create_note", "email", "friends_likes", "offline_access",
					"photo_upload", "publish_actions", "publish_stream", "read_stream", "share_item", "status_update",
					"user_birthday", "user_groups", "user_likes", "video_upload"}, new Facebook.DialogListener() {
		            @Override
		            public void onComplete(Bundle values) {
		            	CookieSyncManager.getInstance().sync();

                        new SignInWithFacebookToken().execute(null, null, null);

		            }

					@Override
					public void onFacebookError(FacebookError e) {
						Log.d("Facebook error", "the error is " + e.toString());
						dismissDialog(CURRENT_DIALOG);
						removeDialogById(CURRENT_DIALOG);
					}

					@Override
					public void onError(DialogError e) {
						
					}

					@Override
					public void onCancel() {
						
					}
		       });
		} else {

        	Log.d(TAG, "Showing loading progress popup dialog");
        	// Any other URL is loaded normally, with the timers restarted and the redirecting
        	// dialog shown if none is visible.
        	result = false;
    		restartTimers();
    		if (canUseDialogs){
	    		if (dialog == null || !dialog.isShowing()) {
	    			CURRENT_DIALOG = REDIRECTING_DIALOG;
	    			showDialog(CURRENT_DIALOG);
		        }
    		}
        	
		}
		return result;
	}
	
	/**
	 * Runs on the Timer thread, so the alert is posted to the inherited handler instead of being
	 * shown here. The timer field holds the task number, 1 or 2, and picks the threshold.
	 */
	class URLTimeoutTask extends TimerTask {
		int timer = 1;
		
		public URLTimeoutTask(int timer) {
			this.timer = timer;
		}
		
	    @Override
	    public void run() {
	 
	    	int threshold = (timer == 1 ? MIN_PERCENT_LOADED_1:MIN_PERCENT_LOADED_2);
	    	
	    	if (loadingProgress < threshold) {
	    		handler.post(new Runnable() {

					@Override
					public void run() {
						
						// Only one connection alert is shown at a time, even if both tasks fire.
						if (!ContextIndependentAlerter.isShowingAlert()) {
							ContextIndependentAlerter.showAlert(_context.getString(R.string.title_connection_required),
	          		          									_context.getString(R.string.text_problems_with_connection),
					          									_context.getString(android.R.string.ok),
					          									finishMe,
					          									true);

						}
						
					}
	    				
	    		});	
	    	}
	    }
	}

	/**
	 * Passed to the connection alert; when the alert's OK button runs it, this activity is closed.
	 */
	private Runnable finishMe = new Runnable() {
		
		@Override
		public void run() {
			((Activity) _context).finish();
		}
	};
	

    
}
