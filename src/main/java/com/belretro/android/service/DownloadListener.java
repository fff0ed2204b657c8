/*
 * Receives download queue events; DownloadQueueManager makes every one of these calls while
 * holding its listener list lock.
 */
package com.belretro.android.service;

import com.belretro.android.model.OfflineTrack;

public interface DownloadListener {
	/**
	 * Progress is a percentage: the downloader's progress fraction multiplied by 100, then
	 * truncated.
	 */
	public void downloadProgress(OfflineTrack track, int progress);
	
	public void downloadsPaused();
	
	public void startedDownload(OfflineTrack track);
	
	public void downloadComplete(OfflineTrack track);
}
