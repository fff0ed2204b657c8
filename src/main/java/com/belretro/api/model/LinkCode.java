package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The link code and device id of a registered device.
 */
public class LinkCode {

	/**
	 * Filled by Gson from the linkcode and device_id keys; either one is null when its key is
	 * missing.
	 */
	private String linkcode;
	private String device_id;

	public static LinkCode fromJSON(JsonObject json) {
		return new Gson().fromJson(json, LinkCode.class);
	}

	public String getLinkCode() {
		return linkcode;
	}

	public String getDeviceID() {
		return device_id;
	}
}
