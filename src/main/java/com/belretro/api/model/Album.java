/*
 * Album data, either built by Gson from API JSON or built by hand from ids and names, with an
 * optional track list attached later.
 */
package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class Album {

	private List<Track> tracks;
	
	/**
	 * The underscore names match the JSON keys Gson reads, so renaming a field stops it from being
	 * filled.
	 */
	Integer seconds;
	String genre;
	Date release_date;
	int track_count;
	Artist artist;
	
	String artist_id;
	String artist_name;
	String album_name;
	String album_id;
	int year;
	String album_image_url;	
	
	/**
	 * Only the ids and names are set here; the other fields stay null or 0.
	 */
	public Album(String albumId, String albumName, String artistId, String artistName) {
		this.album_id = albumId;
		this.album_name = albumName;
		this.artist_id = artistId;
		this.artist_name = artistName;
	}
	
	public static Album fromJSON(JsonObject json) {
		return new Gson().fromJson(json, Album.class);
	}
	
	/**
	 * A null array gives an empty array instead of null.
	 */
	public static Album[] fromJSON(JsonArray json) {
		if (json == null)
			return new Album[0];
		return new Gson().fromJson(json, Album[].class);
	}
	
	public Integer getSeconds() {
		return seconds;
	}
	
	public String getGenre() {
		return genre;
	}
	
	public Date getReleaseDate() {
		return release_date;
	}
	
	public int getTrackCount() {
		return track_count;
	}
	
	public Artist getArtist() {
		return artist;
	}
	
	/**
	 * Copies the list into a fresh array. It returns null when no list was set, and a zero-length
	 * array for an empty list.
	 */
	public Track[] getTracks() {
		return tracks == null ? null : tracks.toArray(new Track[tracks.size()]);
	}
	
	public List<Track> getTracksAsList() {
		return tracks;
	}
	
	public void setTracks(List<Track> tracks) {
		this.tracks = tracks;		
	}
	
	public String getArtistName() {
		return artist_name;
	}
	
	public String getArtistId() {
		return artist_id;
	}
	
	public String getAlbumName() {
		return album_name;
	}
	
	public String getAlbumId() {
		return album_id;
	}
	
	public int getYear() {
		return year;
	}
	
	public String getAlbumImageUrl() {
		return album_image_url;		
	}
	
	public void setAlbumImageUrl(String url) {
		album_image_url = url;		
	}

	/**
	 * True when there is at least one track or an image URL. An empty list with a null URL gives
	 * false; an empty list with a URL gives true.
	 */
	public boolean hasLoadedMetaInfo() {
		return ((tracks != null && tracks.size() > 0) || album_image_url != null);
	}
}
