package com.belretro.android.model;

import java.util.Date;
import java.util.UUID;

/**
 * Object that holds information about Tracks that have been played while offline.
 */
public class OfflinePlay_old {
	String track_id;
	int row_id;
	String uuid;
	long played_at;
	
	public OfflinePlay_old(String id, int row_id, long played_at, String uuid) {
		this.track_id = id;
		this.row_id = row_id;
		this.uuid = uuid;
		this.played_at = played_at;
	}
	
	/**
	 * New local play: gets a fresh random UUID, and row_id stays 0 until it is stored.
	 */
	public OfflinePlay_old(String id, Date startedTime) {
		this.track_id = id;
		this.uuid = UUID.randomUUID().toString();
		// Stored as epoch milliseconds.
		this.played_at = startedTime.getTime();
	}
	
	public String getTrackId() {
		return track_id;
	}
	
	public long getPlayedAt() {
		return played_at;
	}
	
	public int getRowId() {
		return row_id;
	}
	
	public String getUUID() {
		return uuid;
	}
	
}
