package com.belretro.android.model;

import com.belretro.api.model.Artist;
import com.belretro.api.model.Track;

import java.util.Date;
import java.util.List;

/**
 * Album fields keyed by their snake_case names; only tracks and the image URL have setters.
 */
public class Album_old {

	private List<Track> tracks;
	
	Integer seconds;
	String genre;
	Date release_date;
	Integer track_count;
	Artist artist;
	
	String artist_id;
	String artist_name;
	String album_name;
	String album_id;
	Integer year;
	String album_image_url;	
	
	
	public Integer getSeconds() {
		return seconds;
	}
	
	public String getGenre() {
		return genre;
	}
	
	public Date getReleaseDate() {
		return release_date;
	}
	
	public Integer getTrackCount() {
		return track_count;
	}
	
	public Artist getArtist() {
		return artist;
	}
	
	public List<Track> getTracks() {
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
	
	public Integer getYear() {
		return year;
	}
	
	public String getAlbumImageUrl() {
		return album_image_url;		
	}
	
	public void setAlbumImageUrl(String url) {
		album_image_url = url;		
	}

	public boolean hasLoadedMetaInfo() {
		// Counts as loaded once there is a non-empty track list or an image URL; either one is
		// enough.
		return ((tracks != null && tracks.size() > 0) || album_image_url != null);
	}
}
