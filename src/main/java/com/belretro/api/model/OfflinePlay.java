package com.belretro.api.model;

import java.util.Date;
import java.util.UUID;

/**
 * Object that holds information about Tracks that have been played while offline.
 */
public class OfflinePlay {
	String track_id;
	int row_id;
	String uuid;
	long played_at;
	
	/**
	 * For a play read back from storage, keeping its row_id and uuid.
	 */
	public OfflinePlay(String id, int row_id, long played_at, String uuid) {
		this.track_id = id;
		this.row_id = row_id;
		this.uuid = uuid;
		this.played_at = played_at;
	}
	
	/**
	 * New local play: gets a fresh random UUID, and row_id stays 0 until it is stored.
	 */
	public OfflinePlay(String id, Date startedTime) {
		this.track_id = id;
		// Each new play gets its own uuid, so two plays of the same track in the same millisecond
		// still differ.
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

	/**
	 * One play as track_id:played_at:uuid; the reports are joined with commas, so none may appear here.
	 */
	public String toReportFormat() {
		// Track "42" played at 1500 gives "42:1500:" followed by the uuid.
		return track_id + ":" + played_at + ":" + uuid;
	}
	
}
