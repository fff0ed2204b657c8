/*
 * Reacts to Android audio focus changes for the music stream on behalf of the play queue's player.
 * A lasting loss pauses playback. A transient loss lowers the volume and remembers the old level.
 * Regaining focus restores that level and may restart playback. Focus is requested and given up
 * through the queue service's AudioManager.
 */
package com.belretro.android.media;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.util.Log;

import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.util.Preferences;

public class WrapOnAudioFocusChangeListener 
extends AudioFocusChangeWrapper 
implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * Set together with audioIsDucked on a transient loss, and cleared when focus comes back.
	 */
	protected boolean restartAudio = false;
	protected boolean audioIsDucked = false;
	/**
	 * Music stream volume saved before ducking, so that regaining focus can put it back.
	 */
	protected int oldVolume = 60;

	private PlayQueueService playQueueService;

	private MogMediaPlayer mogMediaPlayer;

	WrapOnAudioFocusChangeListener(PlayQueueService pqs, MogMediaPlayer mmp){
		playQueueService = pqs;
		mogMediaPlayer = mmp;
	}	

	@Override
	public void onAudioFocusChange(int focusChange) {
		AudioManager audioManager = playQueueService.getAudioManager();
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			Log.w("AUDIO FOCUS", "AUDIOFOCUS_GAIN");
			// Restarts only after a transient loss has been seen and only if the player is not
			// already playing.
			if (!mogMediaPlayer.getIsPlaying() && restartAudio) {
				restartAudio = false;
				mogMediaPlayer.startPlaying();
			}
			if (audioIsDucked) {
				audioIsDucked = false;
				restartAudio = false;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.oldVolume, AudioManager.FLAG_VIBRATE);
			} else {
				Log.w("AUDIO FOCUS", "AUDIOFOCUS_GAIN, but not playing so won't start music");
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			Log.w("AUDIO FOCUS", "AUDIOFOCUS_LOSS");
			// Skips the pause when the saved play state is "paused", which is the value the media
			// command receiver stores on play/pause.
			if (mogMediaPlayer.getIsPlaying() && 
					!"paused".equals(
							Preferences.get(CachedContentService.getLastSavedAppContext(), 
									"playQueuePlayingOrPaused"))) {
				mogMediaPlayer.pausePlaying();
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Log.w("AUDIO FOCUS", "AUDIOFOCUS_LOSS_TRANSIENT, AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			if (mogMediaPlayer.getIsPlaying() && 
					!"paused".equals(
							Preferences.get(CachedContentService.getLastSavedAppContext(), 
							"playQueuePlayingOrPaused"))) {
				audioIsDucked = true;
				restartAudio = true;
				this.oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Drops to an eighth of the level and truncates: 15 becomes 1, and any level below
				// 8 becomes 0.
				int volume = (int) (oldVolume * .125);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_VIBRATE);
			}
			break;
		default:
			Log.w("AUDIO FOCUS", String.valueOf(focusChange));
			break;
		}	
	}


	@TargetApi(8)
	@Override
	public void requestAudioFocus() {
		// Asks for lasting focus on the music stream; the result of the request is not checked.
		playQueueService.getAudioManager().requestAudioFocus(this, 
				AudioManager.STREAM_MUSIC, 
				AudioManager.AUDIOFOCUS_GAIN);
	}
	
	@TargetApi(8)
	@Override
	public void abandonAudioFocus() {
		playQueueService.getAudioManager().abandonAudioFocus(this);
	}
	
	
}
