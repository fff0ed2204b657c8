package com.belretro.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A country code such as "US"; two codes are equal when their strings are.
 */
public class CountryCode {

	/**
	 * Made with the private constructor; equal to any "US" decoded from a string.
	 */
	public static final CountryCode US = new CountryCode("US");

	private String country_code;

	private CountryCode(String countryCode) {
		this.country_code = countryCode;
	}

	public static CountryCode fromJSON(JsonObject json) {
		return new Gson().fromJson(json, CountryCode.class);
	}

	/**
	 * The inverse of getCountryCode(); null for a null or empty string.
	 */
	public static CountryCode decodeCountryCodeFromString(String countryCode) {
		if (countryCode == null || countryCode.length() == 0)
			return null;
		return new CountryCode(countryCode);
	}

	public String getCountryCode() {
		return country_code;
	}

	@Override
	public boolean equals(Object o) {
		// Strings are compared exactly, so "us" and "US" differ; a code with a null string equals
		// no code.
		return o instanceof CountryCode && country_code != null
				&& country_code.equals(((CountryCode) o).country_code);
	}

	@Override
	public int hashCode() {
		return country_code == null ? 0 : country_code.hashCode();
	}

	@Override
	public String toString() {
		// The bare code, which decodeCountryCodeFromString reads back; null if the code itself is
		// null.
		return country_code;
	}
}
