package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * An artist's radio: tracks by the artist (solos) and tracks by similar artists (similars).
 */
public class ArtistRadio {

	/**
	 * Filled by Gson from the solos and similars keys; either one stays null when its key is
	 * missing.
	 */
	private List<Track> solos;
	private List<Track> similars;

	public static ArtistRadio fromJSON(JsonObject json) {
		return new Gson().fromJson(json, ArtistRadio.class);
	}

	public List<Track> getSolosAsList() {
		return solos;
	}

	public List<Track> getSimilarsAsList() {
		return similars;
	}

	public void setSolosFromList(List<Track> solos) {
		this.solos = solos;
	}

	public void setSimilarsFromList(List<Track> similars) {
		this.similars = similars;
	}
}
