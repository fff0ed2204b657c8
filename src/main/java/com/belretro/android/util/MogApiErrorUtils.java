package com.belretro.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.Loader;
import com.belretro.android.activity.WebViewActivity;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.service.bindings.MogService;
import com.belretro.api.model.Token;
import com.belretro.api.net.ApiException;

/**
 * Static helpers that turn an ApiException from the server into a UI reaction: an alert, a toast,
 * a WebView, a token refresh or a stream steal.
 */
public class MogApiErrorUtils
{

    /** Opens the given URL with an ACTION_VIEW intent in a new task. */
    public static void launchExternalIntent(Context ctx, String extUrl) {
        // The intent is built from the raw error URL, so non-http schemes reach whatever app
        // handles them.
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setData(Uri.parse(extUrl));
        // NEW_TASK is required because ctx may be a non-Activity context, and starting an activity
        // from one without this flag throws.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(goToMarket);
    }

    /** Opens the error's URL in a WebViewActivity; returns true if the launch was posted. */
    public static boolean followMogApiErrorUrl(final ApiException apiError)
    {
        Handler han = null;
        if (CachedContentService.getActiveActivity() instanceof BaseActivity)
        {
            // Only a BaseActivity has a handler; any other active activity falls back below.
            han = ((BaseActivity) CachedContentService.getActiveActivity()).getHandler();
        }
        if (han == null)
        {
            // Without an active activity's handler, a handler on the UI thread is used so the
            // launch still runs on the main looper.
            han = CachedContentService.createUIThreadHandler();
        }
        
        final Handler handler = han;
        
        final String errorMessage = getErrorMessage(apiError);
        
        Log.e("MogApiErrorUtils", "server raised exception: " + errorMessage);
        
        final Runnable webviewRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The activity is read again when the runnable runs, because the one seen at post
                // time may be gone by then.
                final Activity currentActivity = CachedContentService.getActiveActivity();
                
                if (currentActivity != null)
                {
                    final Intent intent = new Intent(currentActivity, WebViewActivity.class);
                    
                    // The WebViewActivity receives the URL under the "url" extra; a null url is
                    // passed through unchanged.
                    intent.putExtra("url", apiError.url);
                    
                    currentActivity.startActivity(intent);
                }
                else
                {
                    Log.w("MogApiErrorUtils", "** NO ACTIVE ACTIVITY. cannot spawn webview");
                }
            }
        };
        
        boolean webviewLaunched = false;
        
        if (handler != null)
        {
            Log.w("MogApiErrorUtils.followMogApiErrorUrl", "handler != null, attempting to start WebViewActivity");
            
            handler.post(webviewRunnable);
            
            // True only means the runnable was posted; it can still find no active activity and
            // skip the launch.
            webviewLaunched = true;
        }
        else
        {
            Log.w("MogApiErrorUtils.followMogApiErrorUrl", "handler == null, must SKIP WebViewActivity");
        }
                
        return webviewLaunched;
    }
    
    /** Utility method for use in apiErrorHandlers
     * 
     * @param message
     * @param apiError
     */
    public static void showAlertDontFollowURL(final String message, final ApiException apiError)
    {
        // Shows a single "Close" button; no URL is opened.
        showAlert(message, apiError, false);
    }
    
    /**
     * Utility method for use in apiErrorHandlers.
     * 
     * @param message
     * @param apiError
     *
     */
    public static void showAlertAndFollowURL(final String message, final ApiException apiError)
    {
        showAlert(message, apiError, true);
    }

    /**
     * Utility method for use in apiErrorHandlers.
     * 
     * @param message
     * @param apiError
     * @param followURL
     */
    public static void showAlert(final String message, final ApiException apiError, boolean followURL)
    {
        // Runs on "Yes"; http URLs open in the in-app WebView, any other scheme goes to an
        // external app and then the app exits.
        final Runnable followURLRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                
                // apiError.url is dereferenced without a check; this runnable is only offered when
                // the check below has passed.
                if (apiError.url.startsWith("http")) {
                    followMogApiErrorUrl(apiError);
                    
                } else {
                    launchExternalIntent(CachedContentService.getActiveActivity(), apiError.url);
                    LoginUtils.exitAppAndStopServices(CachedContentService.getActiveActivity());
                }
            }
        };
        
        // Runs on "No" or "Close"; it exits the app only for a non-null, non-http URL, so
        // declining an external link still quits.
        final Runnable NoRunnable = new Runnable() {
            @Override
            public void run() {
                
                if (apiError.url != null && !apiError.url.startsWith("http"))
                    LoginUtils.exitAppAndStopServices(CachedContentService.getActiveActivity());
            }
        };

        // The Yes/No dialog needs a non-null error and url; otherwise the single-button dialog is
        // shown, whose action tolerates a null url.
        if(followURL && apiError != null && apiError.url != null) {
            ContextIndependentAlerter.showAlert(null, message, followURLRunnable, "Yes", NoRunnable, "No", false);
        } else {
            // NoRunnable dereferences apiError itself, so a null apiError throws
            // NullPointerException once the "Close" action runs.
            ContextIndependentAlerter.showAlert(null, message, NoRunnable, "Close", null, null, false);
        }
    }
    
    /**
     * Factory Method, utility method for use in apiErrorHandlers
     * 
     * @param title
     * @param message
     * @param apiError
     * @return
     */
    public static Runnable showAlertDontFollowURLFactory(final String title,
            final String message,
            final ApiException apiError)
    {
        
        // The title parameter is not passed on; the dialogs are shown with a null title.
        final Runnable returnRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                
                // show an alert, DO NOT FOLLOW API ERROR URL:
                showAlertDontFollowURL(message, apiError);
            }
        };
        
        return returnRunnable;
    }
    
    /**
     * Factory Method
     * 
     * @param title
     * @param message
     * @param apiError
     * @return
     */
    public static Runnable showAlertAndFollowURLFactory(final String title,
            final String message,
            final ApiException apiError)
    {
        
        // The title is dropped here as well; only message and apiError reach the dialog.
        final Runnable returnRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                
                // show an alert that offers to follow the API error URL:
                showAlertAndFollowURL(message, apiError);
            }
        };
        
        return returnRunnable;
    }
    
    /**
     * Factory Method
     * 
     * @param apiError
     * @return
     */
    public static Runnable followURLFactory(final ApiException apiError)
    {
        
        // Runs the WebView launch without a dialog, so nothing is shown if the error has no usable
        // URL.
        final Runnable returnRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                
                // follow the API error URL without an alert:
                if (apiError.url != null)
                {
                    followMogApiErrorUrl(apiError);
                }
            }
        };
        
        return returnRunnable;
    }
    
    /**
     * Helper method called repeatedly by getGenericApiErrorHandler().
     * 
     */
    public static void stopDownloadingAndPauseMusic(final Context appContext)
    {
        
        // We're about to log off. If there's a download happening, then stop it.
        if ((MogService.getInstance() != null) && (MogService.getInstance().getDownloadQueueManager() != null))
        {
            // Store "downloading stopped" state
            Preferences.put(appContext, "downloadingStoppedDueToLogout", "true");
            // The flag is stored before pausing so the stop can be told apart from a user pause
            // after login.
            MogService.getInstance().getDownloadQueueManager().pause();
        }
        
        // Music playback stops here for "subscription expired", "subscription suspended" reasons:
        if ((MogService.getInstance() != null) && (MogService.getInstance().getMogMediaPlayer() != null))
        {
            // Each service is checked separately, so a missing download manager does not keep
            // playback from pausing.
            MogService.getInstance().getMogMediaPlayer().pausePlaying();
        }
    }
    
    /**
     * If not null, run the runnable on a UI thread. If no UI thread, run in current thread.
     * 
     * @param runnable -- if null, do nothing
     */
    public static void runOnUIThread(final Runnable runnable)
    {
        // A null runnable is a no-op, so callers can pass the result of getGenericApiErrorHandler
        // directly.
        if (runnable == null) return;
        
        final Activity currentActivity = CachedContentService.getActiveActivity();
        
        if (currentActivity != null)
        {
            currentActivity.runOnUiThread(runnable);
        }
        else
        {
            Log.w("MogApiErrorUtils", "No active activity, executing runnable in current thread");
            
            // The fallback runs on the caller's thread, which is a network thread in the token
            // renew and stream steal paths, so UI work there may run off the main thread.
            runnable.run();
        }
    }
    
    /**
     * Returns the runnable that knows how to handle API errors got from the server.
     * 
     * @param apiError
     * @return
     */
    public static Runnable getGenericApiErrorHandler(final ApiException apiError)
    {
        // The debug text is logged only when present; the switch below still needs a non-null
        // apiError.
        if ((apiError != null) && (apiError.debug != null))
        {
            Log.d("MogApiErrorUtils.getGenericApiErrorHandler", apiError.debug);
        }
        
        // Stays null for codes with no handling and for a default error with neither message nor
        // URL; callers must handle null.
        Runnable reaction = null;

        // if the server/api raised a special code, use the runnable that accompanies this kind of error:
        switch (apiError.code)
        {
        // These two codes produce no reaction.
        case 10100:
        case 10105:
            // no handling
            break;
        case 10000:
            // General solution:
            reaction = showAlertDontFollowURLFactory("MOG Says", //
                    getErrorMessage(apiError), apiError);

            break;
        // The three codes fall through to one long toast showing the server message.
        case 10001:
            // pop up toastmessage.
        case 10201:
            // Too Many Devices
        case 10202:
            // Cannot Display Device

            reaction = new Runnable()
            {
                @Override
                public void run()
                {
                    ContextIndependentAlerter.showToast(getErrorMessage(apiError), Toast.LENGTH_LONG);
                }
            };
            
            break;
        
        case 10002:
            // ACCESS DENIED

            reaction = showAlertDontFollowURLFactory("Access Denied", //
                    getErrorMessage(apiError), apiError);

            break;

        case 10107:
            // AUTHENTICATION FAILED

            reaction = showAlertDontFollowURLFactory("Authentication Failed", //
                    getErrorMessage(apiError), apiError);

            break;
        // Session expired: local work is stopped and the token cleared while the handler is built,
        // not when the returned runnable runs.
        case 10003:
        case 10106:
            // SESSION EXPIRED
            final Context appContext = CachedContentService.getValidAppContext();

            // We're about to log off. If there's a download happening, then stop it.
            stopDownloadingAndPauseMusic(appContext);
            
            final Context currentUiActivity;
            
            // An active activity is preferred as the context, with the app context as the
            // fallback.
            if (CachedContentService.getActiveActivity() != null)
            {
                currentUiActivity = CachedContentService.getActiveActivity();
            }
            else
            {
                currentUiActivity = CachedContentService.getValidAppContext();
            }
            
            Preferences.setLongTimeout(currentUiActivity, true);

            // Session expired, so clear the api token in all preferences locations:
            LoginUtils.setApiTokenEverywhere(currentUiActivity, null);

            // After the token is cleared, the only reaction is opening the error URL, with no
            // dialog.
            reaction = followURLFactory(apiError);

            break;

        // The token is fetched again with the stored username and an empty second argument.
        case 10004:
        case 10005:
            // NO TOKEN -- fetch a new api token:
            reaction = new Runnable()
            {
                @Override
                public void run()
                {
                    refreshGetApiToken();
                }
            };
            
            break;

        case 10007:
            // DUPLICATE - the account is already active. So suggest user try to log in:
        case 10008:
            // INVALID EMAIL
            
            reaction = showAlertDontFollowURLFactory("Error", //
                    getErrorMessage(apiError), apiError);

            break;
        
        // Same alert as the factory path, but the message is read when the runnable runs.
        case 10011:
            // Terms and Conditions not agreed to by the user.

            reaction = new Runnable()
            {
                @Override
                public void run()
                {
                    showAlertDontFollowURL(getErrorMessage(apiError), apiError);
                }
            };
            
            break;
        
        case 10012:
            // CLIENT UPGRADE REQUIRED

            reaction = showAlertAndFollowURLFactory("Client Upgrade Required", //
                    getErrorMessage(apiError), apiError);

            break;
        
        // The renew call blocks, so it runs on its own thread and passes the result back to the UI
        // thread.
        case 10013:
            // Renew the api token; on failure pause playback and tell the user

            reaction = new Runnable()
            {
                @Override
                public void run()
                {
                    // The context is captured once so the network thread and the UI continuation
                    // use the same one.
                    final Context lastSavedAppContext = CachedContentService.getLastSavedAppContext();
                    
                    // start network thread to re-auth in an orderly fashion:
                    Thread renewApi = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final Token newToken;
                            
                            // Vcast clients renew with carrier parameters
                            if ("true".equals(Preferences.get(lastSavedAppContext, "isVcastClient")))
                            {
                                newToken = RestAdapterProxy.renewApiTokenWithCarrierParams(Preferences.getApiToken(lastSavedAppContext));
                            }
                            else
                            {
                                newToken = RestAdapterProxy.renewApiToken(Preferences.getApiToken(lastSavedAppContext));
                            }
                            // done in network thread, continue success/failure logic on ui thread:
                            runOnUIThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (newToken != null)
                                    {
                                        LoginUtils.setApiTokenEverywhere(lastSavedAppContext, newToken);
                                    }
                                    else
                                    {
                                        // Without a running service the queue has no player, and
                                        // nothing is playing to pause.
                                        if (PlayQueueService.getInstance().getMogMediaPlayer() != null && PlayQueueService.getInstance().getMogMediaPlayer().getIsPlaying())
                                        {
                                            PlayQueueService.getInstance().getMogMediaPlayer().pausePlaying();
                                        }
                                        
                                        // The paused state is saved so the play queue does not
                                        // resume after a failed renewal.
                                        Preferences.put(lastSavedAppContext, "playQueuePlayingOrPaused", "paused");
                                        
                                        ContextIndependentAlerter.showAlert("Authentication Issue",
                                                "MOG could not authenticate your account. Please try again later, and contact Customer Support if the issue continues.");
                                    }
                                }});
                        }});
                    renewApi.start();
                }};
            break;
        
        case 10014:
        case 10015:
        case 10016:
            // USER EXISTS WITH THIS EMAIL ADDRESS
            // CANNOT CREATE ACCOUNT
            // UNKNOWN PROMO CODE

            reaction = showAlertDontFollowURLFactory("Error", //
                    getErrorMessage(apiError), apiError);

            break;
        
        // The four subscription codes share one block: the past-due marker is stored and downloads
        // and playback stop at once.
        case 10101:
            // SUBSCRIPTION EXPIRED
        case 10102:
            // SUBSCRIPTION SUSPENDED
        case 10103:
            // SUBSCRIPTION PAST DUE
        case 10104:
            // NO SUBSCRIPTION
        {
            final Context subscriptionContext = CachedContentService.getValidAppContext();
            // Store marker that subscription is past_due
            Preferences.put(subscriptionContext, "subscriptionPastDue", "true");

            // We're about to log off. If there's a download happening, then stop it.
            stopDownloadingAndPauseMusic(subscriptionContext);

            // Vcast clients resolve account issues through the Loader
            if ("true".equals(Preferences.get(subscriptionContext, "isVcastClient")))
            {
                reaction = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // currentActivity is read again inside, so a background alert pressed
                        // later uses whatever activity is active then.
                        final Runnable launchVcastRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // launch Loader to check the Vcast license
                                Activity currentActivity = CachedContentService.getActiveActivity();
                                Log.i("MogApiErrorUtils",
                                        "Your VCAST subscription needs updating. We are launching Loader to check VCAST License.");
                                Intent intent = new Intent(subscriptionContext, Loader.class);
                                // No null check here; if no activity is active when the runnable
                                // runs, this throws.
                                currentActivity.startActivity(intent);
                            }
                        };
                        
                        final Activity currentActivity = CachedContentService.getActiveActivity();
                        
                        if (currentActivity != null)
                        {
                            currentActivity.runOnUiThread(launchVcastRunnable);
                        }
                        else
                        {
                            // With no foreground activity the alert is queued and playback pauses.
                            ContextIndependentAlerter
                                    .addBackgroundAlert("Subscription Error",
                                            "Your subscription has expired or is past due. Press OK to launch to Vcast and resolve this issue.",
                                            "OK", launchVcastRunnable);
                            
                            if (PlayQueueService.getInstance().getMogMediaPlayer() != null && PlayQueueService.getInstance().getMogMediaPlayer().getIsPlaying())
                            {
                                PlayQueueService.getInstance().getMogMediaPlayer().pausePlaying();
                            }
                        }
                    }
                };
            }
            else
            {
                // Display URL if we got one
                reaction = followURLFactory(apiError);
            }
            
            break;
        }
        case 10080:
            
            reaction = showAlertDontFollowURLFactory("Bad Input", //
                    getErrorMessage(apiError), apiError);
            
            break;
        
        case 10200:
            // CONTENTION ON STEAL STREAMS:

            reaction = new Runnable()
            {
                @Override
                public void run()
                {
                    // Pause active downloads
                    if(DownloadQueueManager.getInstance() != null)
                    {
                        // Downloads are paused before any dialog so they do not compete with the
                        // stolen stream.
                        DownloadQueueManager.getInstance().pause();
                    }
                    
                    // only show the alert if we are supposed to show it ...
                    if (RestAdapterProxy.showStreamContentionDialog == true)
                    {
                        // Assumes a last saved activity exists and is a BaseActivity; otherwise
                        // this throws.
                        final BaseActivity lastSavedActivity = (BaseActivity) CachedContentService.getLastSavedActivity();
                        
                        final NotificationUtils notificationUtils = lastSavedActivity.getNotificationUtils();
                        
                        if(notificationUtils != null)
                        {
                            notificationUtils.showStreamContentionNotification();
                        }
                        
                        // Let them override a play stream when there already is a play stream in progress, elsewhere else.
                        final Runnable stealStreamRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(notificationUtils != null)
                                {
                                    notificationUtils.clearStreamContentionNotification();
                                }

                                // start network thread to steal, and re-auth in an orderly fashion:
                                Thread stealStreamBySameUser = new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        final boolean success = RestAdapterProxy.stealWithApiToken(Preferences.getApiToken(CachedContentService.getLastSavedAppContext()));
                                        
                                        // done in network thread, continue success/failure logic on ui thread:
                                        runOnUIThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                startOnSuccess(success);
                                                
                                                // The flag is cleared on the UI thread only after
                                                // the steal has finished.
                                                RestAdapterProxy.setShowStreamContentionDialog(false);
                                            }
                                        });
                                    }
                                });
                                stealStreamBySameUser.start();
                            }
                        };
                        
                        // Dismissing the contention alert pauses playback.
                        final Runnable stopStreamingHasContention = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(notificationUtils != null)
                                {
                                    notificationUtils.clearStreamContentionNotification();
                                }
                                RestAdapterProxy.setShowStreamContentionDialog(false);
                                
                                // Pause unless the player is already paused.
                                if(!MogMediaPlayer.getInstance().isPausedTrackState())
                                {
                                    // The pause is skipped when the track is already paused.
                                    MogMediaPlayer.getInstance().pausePlaying();
                                }
                            }
                        };
                        
                        // cause an AlertDialog to appear that has "Resume/Dismiss" options
                        ContextIndependentAlerter.showAlert("ERROR:", //
                                getErrorMessage(apiError), stealStreamRunnable, "Resume", stopStreamingHasContention, "Dismiss", true);
                    
                    }
                    
                    // no alert: steal the stream directly
                    else
                    {
                        // The same steal as "Resume" but with no notification or dialog, and the
                        // contention flag is not changed.
                        Thread stealStreamBySameUser = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final boolean success = RestAdapterProxy.stealWithApiToken(Preferences.getApiToken(CachedContentService.getLastSavedAppContext()));
                                
                                // done in network thread, continue success/failure logic on ui thread:
                                runOnUIThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        startOnSuccess(success);
                                    }
                                });
                            }
                        });
                        stealStreamBySameUser.start();
                    }
                }
            };
            
            break;
        
        case 99999:
            // UNTRAPPED ERROR IN MOG-API MODULE

            reaction = showAlertAndFollowURLFactory("Untrapped Error", //
                    getErrorMessage(apiError), apiError);

            break;
        
        case 20001:
        case 20002:
        case 20003:
            // 20001 analog of HttpServerStatus.ECONNREFUSED
            // 20002 analog of UnknownHostException
            // 20003 analog of ECONNRESET (delayed notification of the above)

            reaction = new Runnable()
            {
                @Override
                public void run()
                {
                    // The cause's localized message is preferred, then its plain message, then a
                    // fixed placeholder.
                    Throwable cause = apiError.getCause();
                    
                    String errorMessage = "Unknown Error";
                    
                    if(cause != null && cause.getLocalizedMessage() != null)
                    {
                        errorMessage = cause.getLocalizedMessage();
                    }
                    else if(cause != null && cause.getMessage() != null)
                    {
                        errorMessage = cause.getMessage();
                    }

                    Log.d("HttpConnectionUtils.getGenericApiErrorHandler", errorMessage);

                    // start the timer that switches to offline mode:
                    RestAdapterProxy.startGoOfflineTimer();
                }
            };
            
            break;
        
        default:
            
            // The default picks the reaction from what the error carries: message with URL offers
            // the URL, message alone alerts, URL alone opens it.
            if ((apiError.getMessage() != null) && (apiError.url != null))
            {
                reaction = showAlertAndFollowURLFactory("Unknown Error", //
                        getErrorMessage(apiError), apiError);
            }
            else if ((apiError.getMessage() != null) && (apiError.url == null))
            {
                reaction = showAlertDontFollowURLFactory("Unknown Error", //
                        getErrorMessage(apiError), apiError);
            }
            else if (apiError.url != null)
            {
                reaction = followURLFactory(apiError);
            }
            break;
        } // end of switch/case block
        
        return reaction;
    } // end of getGenericApiErrorHandler
    
    /**
     * Starts on a network thread, then completes on the ui thread.
     * 
     */
    public static void refreshGetApiToken()
    {
        final Context lastSavedAppContext = CachedContentService.getLastSavedAppContext();
        
        // start network thread to re-auth in an orderly fashion:
        Thread renewApi = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The empty string is passed as the second credential; a null result is ignored
                // and the old token stays.
                Token newToken = RestAdapterProxy.getApiToken(Preferences.get(lastSavedAppContext, "username"), "");
                final Token token = newToken;
                
                // done in network thread, continue success/failure logic on ui thread:
                runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (token != null)
                        {
                            LoginUtils.setApiTokenEverywhere(lastSavedAppContext, token);
                        }
                    }
                });
            }
        });
        renewApi.start();
    }
    
    /**
     * Ensure returning String is not NULL.
     * 
     * @param apiError
     * @return
     */
    public static String getErrorMessage(final ApiException apiError)
    {
        // Never returns null, so callers can put the result straight into alerts and logs.
        if ((apiError != null) && (apiError.getMessage() != null))
        {
            return apiError.getMessage();
        }
        else
        {
            return "Unknown Message";
        }
    }
    
    /**
     * Helper method
     * 
     * @param success
     */
    public static void startOnSuccess(boolean success)
    {
        if (success)
        {
            // Downloads restart only after a successful steal; on failure nothing is resumed.
            if(DownloadQueueManager.getInstance() != null)
            {
                // We killed all other downloads, so also restart them:
                DownloadQueueManager.getInstance().start();
            }
            
            if( PlayQueueService.getInstance() != null )
            {
                // true is passed through to prepareCurrentTrackForPlayback for the current track
                // after the steal.
                PlayQueueService.getInstance().prepareCurrentTrackForPlayback(true);
            }
        }
    }
    
    /**
     * Error tag names for two API formats, differing only in hyphen versus underscore.
     */
    public static String V1_5_ERROR_TAG = "mog-api-error";
    public static String V2_0_ERROR_TAG = "mog_api_error";
    
    public static String MOG_API_ERROR = "MOG_API_ERROR: ";

}
