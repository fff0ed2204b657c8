/*
 * Turns broadcast intents into player actions. It handles custom previous, play/pause, next and
 * announce actions, a voice search play request, and hardware media button presses. Each action
 * reaches the player and play queue through the shared service instance. Play/pause also stores
 * the chosen state in preferences, where the audio focus handler reads it.
 */
package com.belretro.android.receiver;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.Preferences;
import com.belretro.android.util.VoiceSearchUtils;

public class MediaPlayerCommandBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = MediaPlayerCommandBroadcastReceiver.class.getSimpleName();
	
	public static final String ACTION_MEDIA_PLAY_FROM_SEARCH = "android.media.action.MEDIA_PLAY_FROM_SEARCH";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "Action:" + action);

		// With no service instance, every intent is dropped.
		if (MogService.getInstance() != null) {
			if (action.equals(MogMediaPlayer.PREV_TRACK_ACTION)) {
				playPreviousTrack();
			} else if (action.equals(MogMediaPlayer.PLAY_OR_PAUSE_ACTION)) {
				playOrPauseTrack(context);
			} else if (action.equals(MogMediaPlayer.NEXT_TRACK_ACTION)) {
				if (MogService.getInstance().getMogMediaPlayer() != null) {
					MogService.getInstance().getPlayQueueService().goToNextTrack();
				}			
			} else if (action.equals(MogMediaPlayer.ANNOUNCE_PLAYBACK_INFO)) {
				if (MogService.getInstance().getMogMediaPlayer() != null) {
					MogService.getInstance().getMogMediaPlayer().announceCurrentPlaybackInfo();
				}			
			} else if (action.equals(ACTION_MEDIA_PLAY_FROM_SEARCH)) {
				String query = intent.getExtras().getString(SearchManager.QUERY); 
				VoiceSearchUtils.executeListenToQuery(context, query);
			} else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
				// If the intent carries no key event, nothing happens.
				KeyEvent mediaEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (mediaEvent != null) {
					int keycode = mediaEvent.getKeyCode();
					int eventAction = mediaEvent.getAction();
					// Key codes are acted on only for ACTION_DOWN, so a press and its matching
					// key-up trigger a single action.
					if (eventAction == KeyEvent.ACTION_DOWN) {
						switch (keycode) {
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							MogService.getInstance().getPlayQueueService().goToNextTrack();
							break;
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS :
							playPreviousTrack();
							break;
						case KeyEvent.KEYCODE_HEADSETHOOK:
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							playOrPauseTrack(context);						
							break;
						default: // unknown or ignored
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Goes to the previous track within the first 5 whole seconds and otherwise rewinds. A
	 * position of 4800 ms gives 4.8, which truncates to 4, so the queue steps back. A position of
	 * 5200 ms gives 5, so the track seeks to 0.
	 */
	public static void playPreviousTrack() {
		if (MogService.getInstance().getMogMediaPlayer() != null) {						
			Float seconds = ((float) MogService.getInstance().getMogMediaPlayer().getCurrentPosition()) / 1000F;
			if (seconds.intValue() < 5) {
				MogService.getInstance().getPlayQueueService().goToPreviousTrack();
			} else {
				// only go back to track front if there is a current track
				if (MogService.getInstance().getPlayQueueService().getCurrentTrack() != null) {
					MogService.getInstance().getMogMediaPlayer().seekToPercent(0);				
				}
			}
		}
	}

	/**
	 * Decides from the current playing state, then runs the pause or start on a new thread so the
	 * receiver returns without waiting on the player.
	 */
	public static void playOrPauseTrack(Context context) {
		if (MogService.getInstance().getMogMediaPlayer() != null) {
			boolean pausing = MogService.getInstance().getMogMediaPlayer().getIsPlaying();
			if (pausing) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						MogService.getInstance().getMogMediaPlayer().pausePlaying();
					}
				}).start();
			} else if (MogService.getInstance().getMogMediaPlayer().getCurrentlyPlayingTrack() != null &&
					!MogService.getInstance().getMogMediaPlayer().isLoadingCurentTrack()) {
				// Starts only when a track is set and has finished loading.
				new Thread(new Runnable() {
					@Override
					public void run() {
						MogService.getInstance().getMogMediaPlayer().startPlaying();
					}
				}).start();
			}
			// Written even when neither branch ran, so a press with no track still records
			// "playing".
			Preferences.put(context,
					"playQueuePlayingOrPaused",
					pausing ? "paused" : "playing");
		}		
	}
}
