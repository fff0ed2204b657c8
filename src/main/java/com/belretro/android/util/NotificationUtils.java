/*
 * Posts and cancels status-bar notifications through the system NotificationManager. Each kind of
 * notification has its own fixed id, so posting again under that id replaces the earlier one, and
 * a cancel removes only that kind. Most messages go through showBackgroundMessageNotification,
 * which builds a notification with ticker, title and text whose tap opens a chosen activity. The
 * download-progress and now-playing notifications are built separately as ongoing events. As a
 * media player listener, the class shows the now-playing notification when playback starts and
 * cancels it on pause or finish.
 */
package com.belretro.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.belretro.android.R;
import com.belretro.android.activity.DownloadQueue;
import com.belretro.android.activity.Loader;
import com.belretro.android.activity.MyDownloads;
import com.belretro.android.activity.NowPlaying;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.media.MogMediaPlayerListener;
import com.belretro.android.model.OfflineTrack;
import com.belretro.api.model.Track;

public class NotificationUtils implements MogMediaPlayerListener {
	

	/**
	 * Ids passed to notify and cancel must stay distinct, because two kinds sharing an id would
	 * replace or cancel each other.
	 */
	private static final int DOWNLOAD_NOTIFICATION_ID = 1;
	private static final int CURRENTLY_PLAYING_NOTIFICATION_ID = 2;
	private static final int BACKGROUND_MESSAGE_NOTIFICATION_ID = 3;
    private static final int LOGGED_OUT_OF_MOG_NOTIFICATION_ID = 4;
	private static final int OFFLINE_TRACKS_EXPIRED_NOTIFICATION_ID = 5;
	private static final int LOST_CONNECTIVITY_NOTIFICATION_ID = 6;
	private static final int OUT_OF_SPACE_NOTIFICATION_ID = 7;
	private static final int DOWNLOADING_ERROR_NOTIFICATION_ID = 8;
	private static final int LOGGED_OUT_WHILE_DOWNLOADING_NOTIFICATION_ID = 9;
	private static final int CONNECTION_PROBLEMS_NOTIFICATION_ID = 10;
	private static final int SKIPPED_UNAVAILABLE_TRACK_ID = 11;
	private static final int STREAM_CONTENTION_ID = 12;
	
	/**
	 * Extra key put, with the string value "true" rather than a boolean, into every intent built
	 * by showBackgroundMessageNotification, so the opened activity can tell it was launched from a
	 * notification.
	 */
	public static final String FROM_NOTIFICATION = "fromNotification";
	
	protected NotificationManager notificationManager;
	protected Context context;
	
	/**
	 * The manager is looked up once here, and the show and clear methods repeat the lookup
	 * whenever the field is null.
	 */
	public NotificationUtils(Context context){
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Show a notification showing the download progress
	 * @param offlineTrack
	 */
	public void showDownloadNotification(OfflineTrack offlineTrack) { 
		// With a null context the call returns and nothing is posted.
		if (context != null) {
			try {
				// Sets an ID for the notification, so it can be updated
				int notifyID = DOWNLOAD_NOTIFICATION_ID;
				// Formats the track name into the downloading string for the ticker; a null
				// offline track or track throws here and is caught below, so no notification
				// appears.
				String notifyStr = String.format(context.getString(R.string.notification_downloading),offlineTrack.getTrack().getTrackName());
				long when = System.currentTimeMillis();  // notification time
				Notification notification = new Notification(R.drawable.notification_icon_downloading, notifyStr, when);
				// The ongoing flag keeps this notification in the panel until
				// clearDownloadNotification cancels the same id.
				notification.flags |= Notification.FLAG_ONGOING_EVENT; // Marked as an ongoing event
				
				Intent notificationIntent = new Intent(context, DownloadQueue.class);
				// With request code 0 and no flags, the system may return an existing matching
				// PendingIntent instead of creating a new one.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
				// Set the info for the views that show in the notification panel.
				notification.setLatestEventInfo(context, context.getString(R.string.notification_download_in_progress), offlineTrack.getTrack().getTrackName(), contentIntent);  
	
				if (notificationManager == null) {
					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				// Because every download uses the same id, each call replaces the shown track name
				// rather than adding one notification per track.
				notificationManager.notify(notifyID, notification);
			} catch (Throwable t) {
				// Any failure, including a failed manager lookup, is passed to ExceptionUtils and
				// does not reach the caller.
				ExceptionUtils.caughtThrowable(t,"DownloadManager.showDownloadNotification");
			}
		}
	}
	
	/**
	 * Clear the download notification hence removing it.
	 */
	public void clearDownloadNotification() {
		clearNotification(DOWNLOAD_NOTIFICATION_ID);
	}
	
    /**
     * Like the other message wrappers, this routes through showBackgroundMessageNotification with
     * its own id and target screen, so each message can be cleared on its own.
     */
    public void showLoggedOutOfMogWhileDownloadingNotification() {
		if (context != null) {
			showBackgroundMessageNotification(context.getString(R.string.notification_logged_out_stop_download),
		    		DownloadQueue.class, LOGGED_OUT_WHILE_DOWNLOADING_NOTIFICATION_ID);
        }
    }
    
    public void clearLoggedOutOfMogWhileDownloadingNotification() {
		if (context != null) {
			clearNotification(LOGGED_OUT_WHILE_DOWNLOADING_NOTIFICATION_ID);
        }
    }
    
	public void showOutOfSpaceNotification(){
		if (context != null) {
			showBackgroundMessageNotification(context.getString(R.string.notification_out_of_space),
					MyDownloads.class, OUT_OF_SPACE_NOTIFICATION_ID);
        }
	}
	
	public void showDownloadErrorNotification(){
		if (context != null) {
			showBackgroundMessageNotification(context.getString(R.string.notification_error_downloading),
					DownloadQueue.class, DOWNLOADING_ERROR_NOTIFICATION_ID);
        }
	}
	
	/**
	 * Uses a custom RemoteViews layout holding the track, artist and album names; the icon is set
	 * on the notification for the status bar and again inside the layout.
	 */
	public void showCurrentlyPlayingNotification(Track currentlyPlayingTrack) {
		if (context != null) {
			try {
				Notification notification = new Notification();
				notification.icon = R.drawable.notification_icon_currently_playing;
			
				RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_currently_playing);
				contentView.setImageViewResource(R.id.icon, R.drawable.notification_icon_currently_playing);
				contentView.setTextViewText(R.id.track_name, currentlyPlayingTrack.getTrackName());
				contentView.setTextViewText(R.id.artist_name, currentlyPlayingTrack.getArtistName());
				contentView.setTextViewText(R.id.album_name, currentlyPlayingTrack.getAlbumName());
				notification.contentView = contentView;
				notification.flags |= Notification.FLAG_ONGOING_EVENT; // Marked as an ongoing event
				// With both flags set, the notification goes away only when
				// clearCurrentlyPlayingNotification runs, which the pause and finish callbacks
				// call.
				notification.flags |= Notification.FLAG_NO_CLEAR; // Not removed by "clear all"
				
				// A tap opens the now-playing screen; unlike the message notifications, this
				// intent carries no fromNotification extra.
				Intent notificationIntent = new Intent(context, NowPlaying.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.contentIntent = contentIntent;
	
				if (notificationManager == null) {
					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				notificationManager.notify(CURRENTLY_PLAYING_NOTIFICATION_ID, notification);
			} catch (Throwable t) {
				ExceptionUtils.caughtThrowable(t,"DownloadManager.showDownloadNotification");
			}
		}
	}

	/**
	 * Shows a background message notification.
	 * @param backgroundMessage
	 */
	public void showBackgroundMessageNotification(String backgroundMessage) {
		// Every call to this overload uses the one shared id, so a second message replaces the
		// first, and a tap opens Loader.
		showBackgroundMessageNotification(backgroundMessage,Loader.class,BACKGROUND_MESSAGE_NOTIFICATION_ID);
	}
	
	/**
	 * Shows a background message notification with a custom id.
	 * @param backgroundMessage
	 */
	public void showBackgroundMessageNotification(String backgroundMessage,Class<?> activityClassToLoadWhenPressed,int notificationId) { 
		if (context != null) {
			try {
				int icon = R.drawable.notification_icon_background_message;
				// The ticker and the title use the same string resource; only the content text
				// changes with the message.
				CharSequence tickerText = context.getString(R.string.notification_mog_message);
				long when = System.currentTimeMillis();
	
				Notification notification = new Notification(icon, tickerText, when);
				
				CharSequence contentTitle = context.getString(R.string.notification_mog_message);
				CharSequence contentText = backgroundMessage;
	
				Intent notificationIntent = new Intent(context, activityClassToLoadWhenPressed);
				notificationIntent.putExtra(FROM_NOTIFICATION, "true");
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				
				if (notificationManager == null) {
					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				// Posting under an id that is already shown updates that notification in place.
				notificationManager.notify(notificationId, notification);
				
				Log.d("showBackgroundMessageNotification",backgroundMessage);
			} catch (Throwable t) {
				ExceptionUtils.caughtThrowable(t,"DownloadManager.showBackgroundMessageNotification");
			}
		}
	}
	
	public void clearCurrentlyPlayingNotification() {
		clearNotification(CURRENTLY_PLAYING_NOTIFICATION_ID);
	}
	
	public void clearBackgroundMessageNotification() {
		clearNotification(BACKGROUND_MESSAGE_NOTIFICATION_ID);
	}
	
	public void clearLoggedOutOfMogNotification() {
		clearNotification(LOGGED_OUT_OF_MOG_NOTIFICATION_ID);
	}
	
	public void showSkippedUnavailableTrackNotification(String trackTitle) {
		if (context != null) {
			// The resource string is a format pattern, and trackTitle fills its placeholder.
			showBackgroundMessageNotification(String.format(context.getString(R.string.notification_skipped_unavailable_track), trackTitle),PlayQueue.class,SKIPPED_UNAVAILABLE_TRACK_ID);
        }
	}
	
	public void clearSkippedUnavailableTrackNotification() {
		clearNotification(SKIPPED_UNAVAILABLE_TRACK_ID);
	}
	
	public void showStreamContentionNotification() {
		if (context != null) {
			showBackgroundMessageNotification(context.getString(R.string.notification_stream_contention),PlayQueue.class,STREAM_CONTENTION_ID);
        }
	}
	
	public void clearStreamContentionNotification() {
		clearNotification(STREAM_CONTENTION_ID);
	}
	
	public void showOfflineTracksExpiredNotification(){
		if (context != null) {
			showBackgroundMessageNotification(context.getString(R.string.notification_downloads_expired),Loader.class,OFFLINE_TRACKS_EXPIRED_NOTIFICATION_ID);
        }
	}
	
	public void clearOfflineTracksExpiredNotification(){
		clearNotification(OFFLINE_TRACKS_EXPIRED_NOTIFICATION_ID);
	}
	
	public void showLostConnectivityNotification(){
		if (context != null) {
			showBackgroundMessageNotification(context.getString(R.string.notification_lost_connectivity),Loader.class,LOST_CONNECTIVITY_NOTIFICATION_ID);
        }
	}
	
    public void showNetworkProblemsNotification() {
		if (context != null) {
			// Posted under its own id, separate from the lost-connectivity notification, so
			// clearing one leaves the other.
			showBackgroundMessageNotification(context.getString(R.string.text_temporary_connection_problems),Loader.class,CONNECTION_PROBLEMS_NOTIFICATION_ID);
		}
    }

	public void clearLostConnectivityNotification(){
		clearNotification(LOST_CONNECTIVITY_NOTIFICATION_ID);
	}
	
	/**
	 * Cancel a notification.
	 * @param notifyID
	 */
	public void clearNotification(int notifyID) {
		// Each of the two catches reports under the same tag: the outer one covers a failed
		// manager lookup, such as a null context, and the inner one covers a failed cancel.
		try {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			try {
				notificationManager.cancel(notifyID);
			} catch (Throwable t) {
				ExceptionUtils.caughtThrowable(t,"NotificationUtils.clearNotification");
			}
		} catch (Throwable t) {
			ExceptionUtils.caughtThrowable(t,"NotificationUtils.clearNotification");
		}
	}
	
	/**
	 * Clears the notifications associated with any ongoing events, that is, currently downloading and currently playing.
	 */
	public void clearOngoingNotifications() {
		// Cancels only the two ongoing kinds and leaves message notifications in place.
		clearDownloadNotification();
		clearCurrentlyPlayingNotification();
	}
	
	/**
	 * @see com.belretro.android.media.MogMediaPlayerListener#onStartedPlaying(com.belretro.api.model.Track)
	 */
	@Override
	public void onStartedPlaying(Track track) {
		// The track must be non-null; otherwise building the layout throws, the error is caught,
		// and nothing is shown.
		showCurrentlyPlayingNotification(track);
	}
	
	/**
	 * @see com.belretro.android.media.MogMediaPlayerListener#onFinishedPlaying(com.belretro.api.model.Track)
	 */
	@Override
	public void onFinishedPlaying(Track track) {
		clearCurrentlyPlayingNotification();
	}

	/**
	 * @see com.belretro.android.media.MogMediaPlayerListener#onPausedPlaying(com.belretro.api.model.Track)
	 */
	@Override
	public void onPausedPlaying(Track track) {
		// Pausing removes the now-playing notification, and the next start of playback posts it
		// again.
		clearCurrentlyPlayingNotification();
	}

	/**
	 * The remaining listener callbacks do nothing, so preparing, buffering and radio loading leave
	 * the notifications unchanged.
	 */
	@Override
	public void onPreparingTrack(Track track) {}

	@Override
	public void onPrepared() {}

	@Override
	public void onBufferingUpdate(Track track, int percent) {}

	@Override
	public void onLoadingRadioTracks() {}

	@Override
	public void onFinishedLoadingRadioTracks() {}

}
