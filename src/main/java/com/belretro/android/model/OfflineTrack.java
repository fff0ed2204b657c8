package com.belretro.android.model;

import com.belretro.api.model.Track;

/**
 * A track kept for offline play, with its file; a null filename means the file is not on disk.
 */
public class OfflineTrack {

	private Track track;
	/**
	 * Null means the file is not on disk.
	 */
	private String filename;
	private long size;
	/**
	 * Only a setter exists for downloadOrder; nothing in this class reads it.
	 */
	private int downloadOrder;
	/**
	 * A new object counts as not downloaded until setDownloadComplete(true).
	 */
	private boolean downloadComplete;

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isDownloadComplete() {
		return downloadComplete;
	}

	public void setDownloadComplete(boolean downloadComplete) {
		this.downloadComplete = downloadComplete;
	}

	public void setDownloadOrder(int downloadOrder) {
		this.downloadOrder = downloadOrder;
	}
}
