/*
 * Callback set for media player events: a track being prepared and ready, radio track loading
 * starting and ending, buffering progress, and a track starting, pausing or finishing.
 */
package com.belretro.android.media;

import com.belretro.api.model.Track;

public interface MogMediaPlayerListener {
	
	public void onPrepared();
	public void onPreparingTrack(Track track);
	
	public void onLoadingRadioTracks();
	public void onFinishedLoadingRadioTracks();
	
	public void onBufferingUpdate(Track track, int currentBufferPercentage);
	public void onFinishedPlaying(Track track);
	public void onStartedPlaying(Track track);
	public void onPausedPlaying(Track track);
}
