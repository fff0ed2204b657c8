/*
 * Holds one playlist, read by Gson from server JSON or built by the constructor; fromJSON reads
 * either a single object or an array.
 */
package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

/**
 * Playlist fields keyed by their snake_case names. The track count follows the tracks whenever
 * they are set here; a playlist read without tracks keeps the server's count.
 */
public class Playlist {

	private String playlist_id;
	private String name;
	private String description;
	private String image_url;
	private int track_count;
	private List<Track> tracks;

	public Playlist(String playlistId, List<Track> tracks, Date createdAt, String imageUrl,
			String name, String description) {
		this.playlist_id = playlistId;
		this.image_url = imageUrl;
		this.name = name;
		this.description = description;
		// Going through setTracks sets track_count: three tracks give a count of 3, and null gives
		// 0.
		setTracks(tracks);
	}

	public static Playlist fromJSON(JsonObject json) {
		return new Gson().fromJson(json, Playlist.class);
	}

	public static Playlist[] fromJSON(JsonArray json) {
		if (json == null)
			return new Playlist[0];
		// A null array gives an empty array rather than null.
		return new Gson().fromJson(json, Playlist[].class);
	}

	public String getPlaylistId() {
		return playlist_id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getPlaylistImageUrl() {
		return image_url;
	}

	public int getTrackCount() {
		return track_count;
	}

	public Track[] getTracks() {
		// Builds a new array on each call, or returns null when no tracks were read or set.
		// getTracksAsList hands out the list itself, and changes made through it do not update
		// track_count.
		return tracks == null ? null : tracks.toArray(new Track[tracks.size()]);
	}

	public List<Track> getTracksAsList() {
		return tracks;
	}

	public void setTracks(List<Track> tracks) {
		this.tracks = tracks;
		this.track_count = tracks == null ? 0 : tracks.size();
	}
}
