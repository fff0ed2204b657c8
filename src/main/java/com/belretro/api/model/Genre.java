package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

/**
 * A genre as listed by the server.
 */
public class Genre {

	/**
	 * Filled by Gson from the genre_id and name keys; genre_id stays 0 when it is missing.
	 */
	int genre_id;
	String name;

	public static Genre[] fromJSON(JsonArray json) {
		if (json == null)
			return new Genre[0];
		return new Gson().fromJson(json, Genre[].class);
	}
}
