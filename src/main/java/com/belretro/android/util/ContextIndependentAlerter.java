/*
 * Shows dialogs, toasts and notifications from code that holds no activity, by asking
 * CachedContentService for the current active activity and building each dialog against it. Dialog
 * shows are posted to a Handler when one is available, either the BaseActivity's own handler or
 * one passed in, and otherwise run on the calling thread. When no activity is active, the
 * go-offline, expired-downloads and out-of-space paths fall back to NotificationUtils. Generic
 * alerts can instead be queued in backgroundAlerts, which showBackgroundAlerts replays later. The
 * static alertDialog and last_posted_message fields together drive isShowingAlert, dismissAlert
 * and the duplicate-message check.
 */
package com.belretro.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.HomePage;
import com.belretro.android.service.CachedContentService;

import java.util.ArrayList;

/**
 * Utility class for showing alerts when you don't have access to an activity.
 *
 */
public class ContextIndependentAlerter {
	/**
	 * Shared by every alert method: the latest dialog shown. Button handlers dismiss their own
	 * dialog.
	 */
	private static AlertDialog alertDialog;
	/**
	 * Alerts queued by addBackgroundAlert while no activity was active; showBackgroundAlerts
	 * replays them and empties the list.
	 */
	private static ArrayList<BackgroundAlertHolder> backgroundAlerts = new ArrayList<BackgroundAlertHolder>();
	/**
	 * Message of the last generic alert actually shown; it is set only when the dialog is shown,
	 * which may be later on a handler, and showAlert compares against it to suppress repeats.
	 */
	private static String last_posted_message = "uknown";
	/**
	 * Kept in step with the go-offline timer by setIsWaitingForNetwork.
	 */
	private static Boolean isWaitingForNetwork = false;

	/**
	 * Reflects only the dialog currently held in alertDialog; an earlier dialog whose reference
	 * was overwritten may still be on screen.
	 */
	public static boolean isShowingAlert(){
		return(alertDialog!=null && alertDialog.isShowing());
	}

	public static void showAlert(String title, String message) {
		showAlert(title, message, null);
	}

	public static void showAlert(String title, String message, Runnable runnable) {
		showAlert(title, message, runnable, null,null,null,false);
	}
	
	public static void showAlert(String title, String message, boolean showOnResume) {
		showAlert(title,message,null,null,null,null,showOnResume);
	}
	
	/**
	 * Note the argument order: positiveCommand comes before the runnable here but after it in the
	 * full overload.
	 */
	public static void showAlert(String title, String message, String positiveCommand, Runnable runnable, boolean showOnResume){
		showAlert(title,message,runnable,positiveCommand,null,null,showOnResume);
		
	}
	
	/**
	 * With no active activity nothing is shown and nothing is queued for later.
	 */
	public static void showRateDialog(){
		Activity activity = CachedContentService.getActiveActivity();
		
		if (null != activity) {
			RateMog.showRateMogDialog(activity);
		}
	}
	
	public static void showAlert(String title, String message, Runnable positiveRunnable, String positiveCommand, Runnable negativeRunnable, String negativeCommand, boolean showOnResume) {
		// Skips only when a dialog is showing and the message equals the last one shown: with "A"
		// on screen, a second "A" is dropped, while "B" builds a new dialog and replaces the
		// alertDialog reference without dismissing "A".
		if(alertDialog == null || !alertDialog.isShowing() || !message.equals(last_posted_message)) { //make sure we don't post the same message again if we are still showing it.
			final String FINAL_TITLE_STRING = title;
			final String FINAL_MESSAGE_STRING = message;
			
			Activity activity = CachedContentService.getActiveActivity();
			if (null != activity) {
				final Activity activeActivity = activity;
				final Runnable FinalPositiveRunnable = positiveRunnable;
				final Runnable FinalNegativeRunnable = negativeRunnable;
				final AlertDialog.Builder alert = new AlertDialog.Builder(activeActivity);

				if (null != FINAL_TITLE_STRING) {
					alert.setTitle(FINAL_TITLE_STRING);
				}

				alert.setMessage(FINAL_MESSAGE_STRING);
				String commandText;
				// A null label falls back to the command_ok string resource.
				if(positiveCommand!=null) {
					commandText = positiveCommand;
				} else {
					commandText = activeActivity.getString(R.string.command_ok);
				}
				
				alert.setPositiveButton(commandText,
						new DialogInterface.OnClickListener() {
					// Dismisses before running the runnable, so the runnable may itself show a new
					// alert.
					public void onClick(DialogInterface dialog, int whichButton) { 
						dialog.dismiss();
						if (null != FinalPositiveRunnable) {
							FinalPositiveRunnable.run();
						}
					}
				}
						);
				
				// A negative button is added only when a negative runnable is given; a
				// negativeCommand on its own adds nothing.
				if(null != FinalNegativeRunnable){
					if(negativeCommand!=null){
						commandText = negativeCommand;
					}else{
						commandText = activeActivity.getString(R.string.command_cancel);
					}
					
					alert.setNegativeButton(commandText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if(FinalNegativeRunnable!=null){
							FinalNegativeRunnable.run();
						}
						}
					});   
				}
				
				// Only a BaseActivity supplies a handler; any other activity, or a null handler,
				// shows the dialog on the calling thread.
				Handler handler = null;
				if(activeActivity instanceof BaseActivity){
	  	    		BaseActivity base = (BaseActivity)activeActivity;
	  	    		handler = base.getHandler();
	  	    	}
				if(handler!=null){
					// Deferring the show also defers the updates to last_posted_message and
					// alertDialog, so a repeat call made before this runs still passes the
					// duplicate check.
					handler.post(new Runnable() {
						@Override
						public void run() {
							last_posted_message = FINAL_MESSAGE_STRING;
							alertDialog = alert.show();
						}
					});
				}else{
					last_posted_message = FINAL_MESSAGE_STRING;
					alertDialog = alert.show();
				}
			} else {		
				// Only the title, message, positive command and positive runnable are queued; the
				// negative button is lost, and without showOnResume the alert is dropped.
				if(showOnResume){
					addBackgroundAlert(title,message,positiveCommand ,positiveRunnable);
				}
			} 				
		}		
	}

	/**
	 * Closes only the dialog held in alertDialog.
	 */
	public static void dismissAlert() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	public static void showGoOfflineAlert(Handler handler, NotificationUtils notHandler, Context ctx) {
		showGoOfflineAlert(handler,notHandler,ctx,null);
	}

	/**
	 * Shows nothing once either the forced or the temporary offline preference is on, so after the
	 * user picks go-offline later calls are silent until that preference is cleared.
	 */
	public static void showGoOfflineAlert(Handler handler, NotificationUtils notHandler, Context ctx, String message) {
		Activity activity = CachedContentService.getActiveActivity();
		if (null != activity) {
			if (null != ctx && !Preferences.forceOfflineMode(ctx) &&!Preferences.temporaryOfflineMode(ctx)) {
				//Make a final copy of the activity reference for the listeners
				final Activity activeActivity = activity;
				final Context ctx2 = ctx;
				
				//This is an AlertDialog that users should see to trigger them into manually switching into offline downloads mode 
				AlertDialog.Builder alert = new AlertDialog.Builder(activeActivity);			
				
				TextView tv = new TextView(activeActivity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT, 
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT 
				); 
				tv.setLayoutParams(lp);	  	
				if(message==null){			
					tv.setText(activeActivity.getString(R.string.text_unable_stream_go_offline));
				}else{
					tv.setText(message);
				}
				
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
				tv.setTextColor(Color.parseColor("#FFFFFF"));
				tv.setPadding(20, 0, 20, 0); 	   
				alert.setView(tv);
				// Writes both preferences before starting HomePage, then asks the play queue to
				// refresh, but only when the activity is a BaseActivity.
				alert.setPositiveButton(activeActivity.getString(R.string.action_go_offline), new DialogInterface.OnClickListener() {	      
					public void onClick(DialogInterface dialog, int whichButton) {
					  	dialog.dismiss();
					  	//Cache that the user as in temporary offline mode
						Preferences.put(activeActivity, "temporaryOfflineMode", "on");
						//Cache that online mode should not be resumed automatically
						Preferences.put(activeActivity,"canResumeOnlineMode", "off");
						
						//Create the HomePage Intent to take the user to the Home Page
						Intent i = new Intent(activeActivity,HomePage.class);
						activeActivity.startActivity(i);
						
						if (activeActivity instanceof BaseActivity) {
							((BaseActivity)activeActivity).getPlayQueueService().refreshAfterConnectivityChange();
						}
				      }
					});		   
				alert.setNegativeButton(activeActivity.getString(R.string.action_stay_online), new DialogInterface.OnClickListener() {	      
					public void onClick(DialogInterface dialog, int whichButton) {
				       	dialog.dismiss();      
				    }
				});
				
				//Consume the back key while there is no connectivity and nothing is playing
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK){
							// Returning true consumes the key, so Back only closes the dialog
							// while connected or while the BaseActivity's player is playing.
							return !(ConnectivityUtils.isConnected(ctx2)) && !(activeActivity instanceof BaseActivity && ((BaseActivity)activeActivity).getMogMediaPlayer().getIsPlaying());
						}else{
							return false;
						}
					}
			    });
				
				final AlertDialog.Builder alertFinal = alert;
				// Unlike the generic alert, this dismisses any dialog already showing before
				// showing its own.
				handler.post(new Runnable() {					
					@Override
					public void run() {
						if(alertDialog != null && alertDialog.isShowing()){
							alertDialog.dismiss();
						}
						alertDialog = alertFinal.show();
						
					}
				});
			}		
		} else {
			
			// With no activity, a lost-connectivity notification replaces the dialog and the
			// resumeInTemporaryOfflineMode preference is set on.
			if (null != notHandler) {
				notHandler.showLostConnectivityNotification();
			}
			
			Preferences.put(ctx, "resumeInTemporaryOfflineMode", "on");
		}
	}

	/**
	 * The only button closes the app through LoginUtils.exitAppAndStopServices; with no active
	 * activity a notification is shown instead.
	 */
	public static void showOfflineTracksExpiredAlert(Handler handler, NotificationUtils notHandler) {
		Activity activity = CachedContentService.getActiveActivity();
		if (null != activity) {
			//Make a final copy of the activity reference for the listeners
			final Activity activeActivity = activity;
			
			AlertDialog.Builder alert = new AlertDialog.Builder(activeActivity);			
			
			TextView tv = new TextView(activeActivity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT, 
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT 
			); 
			tv.setLayoutParams(lp);	  	
			tv.setText(activeActivity.getString(R.string.text_expired_downloads));
			
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			tv.setTextColor(Color.parseColor("#FFFFFF"));
			tv.setPadding(20, 0, 20, 0); 	   
			alert.setView(tv);
			alert.setNegativeButton(activeActivity.getString(R.string.action_close_mog), new DialogInterface.OnClickListener() {	      
				public void onClick(DialogInterface dialog, int whichButton) {
			       	dialog.dismiss(); 
			       	LoginUtils.exitAppAndStopServices(activeActivity);
			    }
			});
			
			final AlertDialog.Builder alertFinal = alert;
			handler.post(new Runnable() {					
				@Override
				public void run() {
					alertDialog = alertFinal.show();					
				}
			});
		} else {	
			notHandler.showOfflineTracksExpiredNotification();
		}			
	}
	
	/**
	 * Same layout as the expired-downloads alert, but with a plain OK button that only dismisses.
	 */
	public static void showOutOfSpaceAlert(Handler handler, NotificationUtils notHandler) {
		Activity activity = CachedContentService.getActiveActivity();
		if (null != activity) {
			//Make a final copy of the activity reference for the listeners
			final Activity activeActivity = activity;
			
			AlertDialog.Builder alert = new AlertDialog.Builder(activeActivity);			
			
			TextView tv = new TextView(activeActivity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT, 
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT 
			); 
			tv.setLayoutParams(lp);	  	
			tv.setText(activeActivity.getString(R.string.text_download_stopped_no_space));
			
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			tv.setTextColor(Color.parseColor("#FFFFFF"));
			tv.setPadding(20, 0, 20, 0); 	   
			alert.setView(tv);
			alert.setNegativeButton(activeActivity.getString(R.string.command_ok), new DialogInterface.OnClickListener() {	      
				public void onClick(DialogInterface dialog, int whichButton) {
			       	dialog.dismiss();
			    }
			});
			
			final AlertDialog.Builder alertFinal = alert;
			handler.post(new Runnable() {					
				@Override
				public void run() {
					alertDialog = alertFinal.show();
					
				}
			});
		} else {						
			notHandler.showOutOfSpaceNotification();
		}			
	}
	
	/**
	 * The flag and the go-offline timer change together: true starts the timer and false stops it.
	 */
	public static void setIsWaitingForNetwork(Boolean wait) {
		
		isWaitingForNetwork = wait;
		
		if (wait) {
			HttpConnectionUtils.startGoOfflineTimer();
		} else {
			HttpConnectionUtils.stopGoOfflineTimer();
		}
	}
	
	public static void showSkippedTrackAlert(String title, String trackTitle, NotificationUtils notHandler) {
		showSkippedTrackAlert(title, trackTitle, notHandler, false);
	}
	
	public static void showSkippedDownloadTrackAlert(String title, String trackTitle, NotificationUtils notHandler) {
		showSkippedTrackAlert(title, trackTitle, notHandler, true);
	}
	
	/**
	 * The dialog appears only when an activity is active, while the notification is posted in
	 * every case; the track title fills the format placeholder of the chosen string resource.
	 */
	public static void showSkippedTrackAlert(String title, String trackTitle, NotificationUtils notHandler, boolean isDownloadMessage) {
		
		Activity activity = CachedContentService.getActiveActivity();
		
		if (null != activity) {
			if (!isDownloadMessage) {
				ContextIndependentAlerter.showAlert(title, String.format(activity.getString(R.string.notification_skipped_unavailable_track), trackTitle));
			} else {
				ContextIndependentAlerter.showAlert(title, String.format(activity.getString(R.string.notification_skipped_unavailable_track_download), trackTitle));
			}
		} 
		
		notHandler.showSkippedUnavailableTrackNotification(trackTitle);
	}
	public static boolean isWaitingForNetwork() {
			return isWaitingForNetwork;
	}
	
	/**
	 * Queued alerts keep their insertion order and are not deduplicated here.
	 */
	public static void addBackgroundAlert(String title, String message, String buttonText, Runnable runnable){
		BackgroundAlertHolder newBackgroundAlert = new BackgroundAlertHolder(title, message,buttonText, runnable);
		backgroundAlerts.add(newBackgroundAlert);
	}

	public static boolean hasBackgroundAlert(){
		return backgroundAlerts.isEmpty()==false;
	}
	
	/**
	 * The replay passes showOnResume false, so an alert that finds no activity is dropped instead
	 * of re-queued; the list therefore cannot grow during the loop before it is cleared.
	 */
	public static void showBackgroundAlerts(){
		for(int i = 0; i < backgroundAlerts.size(); i++){
			BackgroundAlertHolder a = backgroundAlerts.get(i);
			showAlert(a.getTitle(), a.getMessage(), a.getButtonText(), a.getRunnable(), false);
		}
		backgroundAlerts.clear();
	}
	
	public static void showToast(String message){
		showToast(message, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Nothing happens unless the active activity is a BaseActivity; the toast is posted to its
	 * handler and shows the text_temporary_connection_problems string.
	 */
	public static void showToast(String message, int length) {
		Activity activity = CachedContentService.getActiveActivity();
		if (activity != null && activity instanceof BaseActivity){
			final Activity activeActivity = activity;
			final int length2 = length;
			Handler handler = ((BaseActivity)activity).getHandler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activeActivity, activeActivity.getString(R.string.text_temporary_connection_problems), length2).show();
				}
			});
		}
	}
	
}
