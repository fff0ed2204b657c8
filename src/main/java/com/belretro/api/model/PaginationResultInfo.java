package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The index, count and total sent beside a list; a missing key stays 0, and a total of 0 means
 * unknown.
 */
public class PaginationResultInfo {

	public int index;
	public int count;
	public int total;

	public static PaginationResultInfo fromJSON(JsonObject json) {
		return new Gson().fromJson(json, PaginationResultInfo.class);
	}

	/**
	 * Fills this object, which belongs to the caller, from info.
	 */
	public void copy(PaginationResultInfo info) {
		// info must not be null; all three fields are overwritten, a total of 0 included.
		index = info.index;
		count = info.count;
		total = info.total;
	}
}
