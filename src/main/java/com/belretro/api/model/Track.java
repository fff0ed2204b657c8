/*
 * Track data, either built by Gson from API JSON or built with the full constructor. Two more
 * fields are set by the app at runtime: the playback state and whether the track came from radio.
 */
package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class Track {

	/**
	 * Values kept in trackState; a new Track starts at 0, which is IDLE.
	 */
	public static final int TRACK_STATE_IDLE = 0;
	public static final int TRACK_STATE_LOADING = 1;
	public static final int TRACK_STATE_PLAYING = 2;
	public static final int TRACK_STATE_PAUSED = 3;
	public static final int TRACK_STATE_DOWNLOADING = 4;
	
	/**
	 * These are boxed, so absent values stay null and their getters return null; unboxing such a
	 * result throws.
	 */
	Integer disc_number;
	Integer item_number;
	Integer seconds;
	String genre;
	String album_image_url;
	String artist_id;
	String artist_name;
	String album_id;
	String album_name;
	String track_name;
    /**
     * The underscore names match the JSON keys Gson reads, so renaming one leaves it unfilled.
     */
    String track_id;
    String context;
    
    /**
     * Only Gson can fill the album and artist objects; the constructor leaves them null while
     * still setting the flat id and name fields.
     */
    Album album;
	Artist artist;
	
	/**
	 * Meant to hold one of the TRACK_STATE constants, but setTrackState stores any int without
	 * checking it.
	 */
	protected int trackState;
	/**
	 * The constructor leaves this false; setRadioTrack changes it.
	 */
	protected boolean radioTrack;
	
	public Track(String trackId, String trackName, String artistId, String artistName,
			String albumId, String albumName, String albumImageUrl, String genre,
			Integer seconds, Integer discNumber, Integer itemNumber, String context) {
		this.track_id = trackId;
		this.track_name = trackName;
		this.artist_id = artistId;
		this.artist_name = artistName;
		this.album_id = albumId;
		this.album_name = albumName;
		this.album_image_url = albumImageUrl;
		this.genre = genre;
		this.seconds = seconds;
		this.disc_number = discNumber;
		this.item_number = itemNumber;
		this.context = context;
	}
	
	public static Track fromJSON(JsonObject json) {
		return new Gson().fromJson(json, Track.class);
	}
	
	/**
	 * A null array gives an empty array instead of null.
	 */
	public static Track[] fromJSON(JsonArray json) {
		if (json == null)
			return new Track[0];
		return new Gson().fromJson(json, Track[].class);
	}
	
    public Artist getArtist() {
    	return artist;    	
    }

    public Album getAlbum() {
    	return album;    	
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
    
    public String getTrackName() {
    	return track_name;
    }
    
    public String getTrackId() {
    	return track_id;
    }
    
    /**
     * Returns the seconds field, which is null when the source gave no value.
     */
    public Integer getDuration() {
    	return seconds;
    }
    
    public String getGenre() {
    	return genre;
    }
    
    public String getAlbumImageUrl() {
    	return album_image_url;    	
    }
    
    public Integer getDiscNumber() {
    	return disc_number;
    }

	public Integer getTrackNumber() {
		return item_number;
	}

	public int getTrackState() {
		return trackState;
	}
	
	public void setTrackState(int state) {
		this.trackState = state;
	}

	public boolean isRadioTrack() {
		return radioTrack;
	}

	public void setRadioTrack(boolean radioTrack) {
		this.radioTrack = radioTrack;
	}

	public String getContext() {
		return context;
	}
	
}
