package com.belretro.android.model;

/**
 * Artist holder; the name is set only through the two-argument constructor.
 */
public class Artist_old {

	public Artist_old() {
	}
	
	public Artist_old(String id, String artistName) {
		this.artist_id = id;
		this.artistName = artistName;
	}
	
	private String artistName;
	private String artist_id;

	public String getArtistId() {
		return artist_id;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistId(String id) {
		artist_id = id;		
	}
}
