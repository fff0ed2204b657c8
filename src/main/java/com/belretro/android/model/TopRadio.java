package com.belretro.android.model;

import com.belretro.api.model.Artist;

import java.util.List;

/**
 * A radio category and its artists, as shown in the artist radio list.
 */
public class TopRadio {

	private String category;
	/**
	 * Null until setArtists is called. The list is stored as given.
	 */
	private List<Artist> artists;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public List<Artist> getArtists() {
		return artists;
	}

	public void setArtists(List<Artist> artists) {
		this.artists = artists;
	}
}
