/*
 * Holds an artist's id and name, filled by Gson from server JSON or by the two-argument
 * constructor. The name is read from the artist_name key and the id from artist_id.
 */
package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class Artist {

	public Artist() {
	}
	
	public Artist(String id, String artistName) {
		this.artist_id = id;
		this.artistName = artistName;
	}
	
	@SerializedName("artist_name")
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

	public static Artist fromJSON(JsonObject json) {
		return new Gson().fromJson(json, Artist.class);
	}

	/**
	 * A null array gives an empty array rather than null, so callers can loop over the result
	 * without a check.
	 */
	public static Artist[] fromJSON(JsonArray json) {
		if (json == null)
			return new Artist[0];
		return new Gson().fromJson(json, Artist[].class);
	}
}
