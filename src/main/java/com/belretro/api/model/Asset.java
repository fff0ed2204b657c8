package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Codec and bitrate of a track's media file, as sent beside its location.
 */
public class Asset {

	public String codec;
	public int bitrate;

	public static Asset fromJSON(JsonObject json) {
		return new Gson().fromJson(json, Asset.class);
	}

	/**
	 * Fills this object, which belongs to the caller, from asset.
	 */
	public void copy(Asset asset) {
		// A null asset throws NullPointerException.
		codec = asset.codec;
		bitrate = asset.bitrate;
	}

	/**
	 * The file extension, without the dot, for a codec; null when the codec is unknown.
	 */
	public static String codecToExtension(String codec) {
		// Compared ignoring case, so "MP3" also gives mp3; a null codec gives null.
		if ("mp3".equalsIgnoreCase(codec))
			return "mp3";
		// All three names map to the one extension, m4a.
		if ("aac".equalsIgnoreCase(codec) || "mp4".equalsIgnoreCase(codec)
				|| "m4a".equalsIgnoreCase(codec))
			return "m4a";
		return null;
	}
}
