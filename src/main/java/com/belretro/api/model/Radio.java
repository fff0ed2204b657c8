/*
 * Reads radio categories, each a name with its artists, from a JSON array by Gson; a null array
 * gives an empty array.
 */
package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.List;

/**
 * A radio category with its artists.
 */
public class Radio {

	private String category;
	private List<Artist> artists;

	public static Radio[] fromJSON(JsonArray json) {
		if (json == null)
			return new Radio[0];
		return new Gson().fromJson(json, Radio[].class);
	}

	public String getCategory() {
		return category;
	}

	public List<Artist> getArtistsAsList() {
		return artists;
	}
}
