/*
 * Read by Gson from the server's token JSON. Its dates are turned into Calendar objects in the
 * default time zone.
 */
package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Calendar;

/**
 * An api token; both dates come as epoch milliseconds.
 */
public class Token {

	private String api_token;
	private String login;
	/**
	 * A primitive, so a missing key reads as 0, and getExpirationDate then gives the epoch start
	 * rather than null.
	 */
	private long expiration_date;
	private String subscription_status;
	/**
	 * A boxed Long, so a missing key stays null.
	 */
	private Long subscription_expiration_date;

	public static Token fromJSON(JsonObject json) {
		return new Gson().fromJson(json, Token.class);
	}

	public String getApiToken() {
		return api_token;
	}

	public String getLogin() {
		return login;
	}

	public String getSubscriptionStatus() {
		return subscription_status;
	}

	public Calendar getExpirationDate() {
		// Each call builds a new Calendar, so callers may change it freely.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(expiration_date);
		return calendar;
	}

	/**
	 * Null when the server sent no subscription expiration date.
	 */
	public Calendar getSubscriptionExpirationDate() {
		if (subscription_expiration_date == null)
			return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(subscription_expiration_date.longValue());
		return calendar;
	}
}
