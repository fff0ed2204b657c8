/*
 * Wraps the Facebook SDK for one BaseActivity. shareToFacebook asks for confirmation and then
 * posts to the user's feed through AsyncFacebookRunner; FacebookRequestListener closes the
 * progress dialog and reports the outcome. When there is no valid session or a post fails,
 * redirectToSignInOnFBError offers a login that runs SignInToFacebook, and its completion starts
 * SignInWithFacebookToken to swap the Facebook token for an API token and open HomePage. The
 * dialogs are shared fields reused across these callbacks, and mHandler is bound to the thread
 * that built the object.
 */
package com.belretro.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.belretro.android.R;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.BaseRequestListener;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.SessionStore;
import com.belretro.android.service.OfflinePlayReporterService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.api.model.Token;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

public class FacebookUtils {
	static final int LOADING_DIALOG = 1;
	static final int REDIRECTING_DIALOG = 2;	
	protected ProgressDialog mDialog;	
	protected AlertDialog mAlertDialog;
	/**
	 * Dialog id passed to the activity's managed showDialog, dismissDialog and removeDialog; it
	 * starts as LOADING_DIALOG and nothing here changes it.
	 */
	protected int CURRENT_DIALOG = LOADING_DIALOG; 
	BaseActivity mContext;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	private Handler mHandler;
	private final String TAG = getClass().getName();
		
	public FacebookUtils(BaseActivity context) {
		mContext = context;
		mFacebook = mContext.getFacebook();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		// Handler() binds to the constructing thread's Looper, so the object must be created on a
		// thread that has one, normally the UI thread.
		mHandler = new Handler();
	}
		
	/**
	 * Cancellable, and dismissed by the request listener's callbacks or by the confirmation
	 * dialog's Cancel button.
	 */
	void showPostingProgressDialog(){
		mDialog = new ProgressDialog(mContext);
		mDialog.setMessage(mContext.getString(R.string.action_posting_to_facebook));
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(true);
		mDialog.setTitle(mContext.getString(R.string.text_please_wait));
		mDialog.show();
	}
	
	/**
	 * Posts only with a valid session and both arguments non-null; null arguments are just logged.
	 */
	public void shareToFacebook(final String message, final String link) {
		if (mFacebook != null && mFacebook.isSessionValid()) {
			if (message != null && link != null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

				alert.setTitle("Post to Facebook");
				alert.setMessage(message);
				
				
				alert.setPositiveButton(R.string.action_post, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						Bundle params = new Bundle();
						params.putString("message", message);
						params.putString("link", link);
						
		        		//This is the appropriate parameter to access the logged-in-user's wall with a POST message
						mAsyncRunner.request("me/feed", params, "POST", new FacebookRequestListener(), null);	
						
			    		// Closes the confirmation dialog before the progress dialog replaces it.
			    		if (mAlertDialog != null) {
			    			mAlertDialog.dismiss();
			    		}
				       	showPostingProgressDialog();
				    }
					});
				alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
			    	
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		if (mAlertDialog != null) {
			    			mAlertDialog.dismiss();
			    		}
			    		if (mDialog != null){
			    			mDialog.dismiss();
			    		}
			    	}
	    	});
				
				mAlertDialog = alert.show();
			} else {
				Log.d(TAG, "Either the message or the link passed to shareToFacebook is null");
			}
		} else {
			// Tells an expired session, which leads to the login prompt, apart from a missing
			// Facebook object, which is only logged.
			if (mFacebook != null && !mFacebook.isSessionValid()) {
				redirectToSignInOnFBError("You need to authenticate with Facebook to post.");
			} else {
				Log.d(TAG, "mFacebook returned from BaseActivity is null");
			}
		}
    }

	
	public void redirectToSignInOnFBError(final String message) {
		// Posting to mHandler runs the dialog code on the handler's thread, whatever thread calls
		// this, such as a request callback.
		mHandler.post(new Runnable() {
            @Override
            public void run() {
            	AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

            	alert.setTitle("Facebook Problem");
            	alert.setMessage(message);
            	
            	alert.setPositiveButton(R.string.action_login, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
				       SignInToFacebook();
            		}
            	});
		    	
            	alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
		    	
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		if (mAlertDialog != null) {
		    			mAlertDialog.dismiss();
		    		}
		    		if (mDialog != null){
		    			mDialog.dismiss();
		    		}
		    	}
            	});

		    	mAlertDialog = alert.show();
            }
        });
	}
	 
	/**
	 * Called from SignInWithFacebookToken.doInBackground, so the REST exchange runs off the UI
	 * thread.
	 */
	public void signInWithFacebookToken(String token, long expires) {
		Token mogToken = RestAdapterProxy.getApiTokenFromFBCredentials(token, expires);
		if (mogToken != null) {
			String login = mogToken.getLogin();
			Preferences.put(mContext, "username", login);
			
    		// API token expires one week from now
    		Long apiExpiration = new Date().getTime() + 604800000L;
    		String apiToken = mogToken.getApiToken();
    		
    		LoginUtils.setApiTokenEverywhere(mContext,apiToken,apiExpiration);
    		OfflinePlayReporterService.getInstance().start();
    		
    		SessionStore.save(mFacebook, mContext);
    		Intent i = new Intent(mContext, HomePage.class);
    		// CLEAR_TOP drops activities above an existing HomePage instead of stacking a new one.
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		mContext.startActivity(i);
		} else {
			// The Facebook token was no longer valid
			mFacebook.setAccessExpires(0);
			mFacebook.setAccessToken(null);
			Util.clearCookies(mContext);
		}		
	}	  
	
    public void SignInToFacebook() {
	  
	  String [] permissions = new String [] { "create_note", "email", "friends_likes", "offline_access", "photo_upload",  
			  			"publish_actions", "publish_stream", "read_stream", "share_item", "status_update", "user_birthday",  
			  			"user_groups", "user_likes", "video_upload" };
	  
      mFacebook.authorize(mContext, permissions,new Facebook.DialogListener() {
          @Override
          public void onComplete(Bundle values) {
        	  // Cookies are synced before the token exchange starts.
        	  CookieSyncManager.createInstance(mContext);
        	  CookieSyncManager.getInstance().sync();
        	  
  			new SignInWithFacebookToken().execute(null,null,null);
          }

          @Override
          public void onFacebookError(FacebookError error) {
        	  	Log.d("Facebook error", "the error is "+error.toString());
              	// Dismisses the progress dialog shown in onPreExecute, if a sign-in task has shown
              	// it; onError and onCancel leave dialogs untouched.
              	try {
              		mContext.dismissDialog(CURRENT_DIALOG);
              	} catch (IllegalArgumentException e) {
              		// no sign-in task has shown the dialog yet
              	}
              	mContext.removeDialog(CURRENT_DIALOG);
          }

          @Override
          public void onError(DialogError e) {
          }

          @Override
          public void onCancel() {
          }
      });
  }  
  
    
    /**
     * onPreExecute reads the token and expiry and shows the dialog on the UI thread before
     * doInBackground hands them to signInWithFacebookToken.
     */
    class SignInWithFacebookToken extends AsyncTask<Object, Void, Boolean> {
  		long expires;
  		String token;        	
  		private static final String TAG = "WebViewActivity.SignInWithFacebookToken";
  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();                
  			expires = mFacebook.getAccessExpires();
  			token = mFacebook.getAccessToken();
  			mContext.showDialog(CURRENT_DIALOG);
  		}
  		
  		@Override
  		protected void onPostExecute(Boolean result) {
  			super.onPostExecute(result);
  			
  		}

  		@Override
  		protected Boolean doInBackground(Object... params) {
  			signInWithFacebookToken(token, expires);
  			// Returns true whether or not the exchange gave a token.
  			return true;
  		}   
  	}

    public class FacebookRequestListener extends BaseRequestListener{

        @Override
        public void onComplete(final String response, final Object state) {
        	Log.d(TAG, "Got response from post to FB: " + response);
        	
        	if(mDialog != null)
        		mDialog.dismiss();
        	
        	// "error" is checked first, so a reply containing both words counts as a failure; a
        	// reply with neither only closes the progress dialog.
        	if (response.contains("error")) {
        		redirectToSignInOnFBError("A problem occured posting to Facebook. Try reauthenticating MOG with Facebook?");
        	} else if (response.contains("id")) {
        		// Posted to mHandler so the toast is made on that handler's thread.
        		mHandler.post(new Runnable() {
        			public void run() {
        				Toast.makeText(mContext, "Posted to Facebook successfully", Toast.LENGTH_SHORT).show();
        			}
        		});
        	}
        }
        	 

		/**
		 * Handled like an error reply: the progress dialog closes and the login prompt is offered.
		 */
		public void onFacebookError(FacebookError e) {
        	
			if(mDialog != null)
        		mDialog.dismiss();
			
        	redirectToSignInOnFBError("A problem occured posting to Facebook. Try reauthenticating MOG with Facebook?");
		}


		public void onMalformedURLException(MalformedURLException e) {
			
		}

		public void onIOException(IOException e) {
			
		}

		public void onFileNotFoundException(FileNotFoundException e) {
			
		}
	     
    }   

}
