/*
 * Notified of play queue changes: either the whole queue with its current position, or a move from
 * one current track and position to another.
 */
package com.belretro.android.service;

import com.belretro.api.model.Track;

import java.util.List;

public interface PlayQueueServiceListener {
		void playQueueHasChanged(List<Track> queue, int playQueuePosition);
		void playQueueHasChanged(List<Track> queue, int playQueuePosition, Boolean trimCurrentBeforePosition);
		void currentTrackChanged(Track previousTrack, int previousPosition,Track currentTrack, int currentPosition);
}
