package com.belretro.android.model;

import com.belretro.android.service.DBManager;
import com.belretro.api.model.Playlist;

/**
 * An OfflinePlaylist wrapper that provides additional information about
 * the state of the Playlist.
 */
public class OfflinePlaylist {
	Playlist playlist;

	public Playlist getPlaylist() {
    	return playlist;
    }

	public void setPlaylist(Playlist playlist) {
    	this.playlist = playlist;
    }
	
	/**
	 * Returns true if all meta-content for this playlist has been downloaded for 
	 * offline use.
	 */
	public boolean isDownloadComplete() {
		// Reads the database on every call; playlist must be set first, or this throws
		// NullPointerException.
		return DBManager.isPlaylistDownloadComplete(playlist.getPlaylistId());
	}
	
}
