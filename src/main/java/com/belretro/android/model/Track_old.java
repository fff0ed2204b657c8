package com.belretro.android.model;

import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;

public class Track_old {

	/**
	 * Values kept in trackState; a new Track_old starts at 0, which is IDLE.
	 */
	public static final int TRACK_STATE_IDLE = 0;
	public static final int TRACK_STATE_LOADING = 1;
	public static final int TRACK_STATE_PLAYING = 2;
	public static final int TRACK_STATE_PAUSED = 3;
	public static final int TRACK_STATE_DOWNLOADING = 4;
	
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
    String track_id;
    
    Album album;
	Artist artist;
	
	protected int trackState;
	protected boolean radioTrack;
	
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
    
    public Integer getSeconds() {
    	return seconds;
    }
    
    public String getGenre() {
    	return genre;
    }
    
    /**
     * Method name misspelling kept as is; renaming it would break callers.
     */
    public String getAlubmImageUrl() {
    	return album_image_url;    	
    }
    
    public Integer getDiscNumber() {
    	return disc_number;
    }

	public Integer getItemNumber() {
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
	
}
