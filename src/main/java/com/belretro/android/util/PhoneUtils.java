/*
 * Exposes the device SDK level and manufacturer as static fields, set once when the class loads.
 */
package com.belretro.android.util;

import android.os.Build;

/**
 * Auxiliary class of phone specific utilities.
 */
public class PhoneUtils {

	public static int SDK_LEVEL = new Integer(Build.VERSION.SDK);

	public static String MANUFACTURER = GetManufacturer();

	public static String GetManufacturer() {
		String man = "undefined";
		try {
			// Read by reflection; any failure leaves "undefined".
			man = Build.class.getField("MANUFACTURER").get(null).toString();
		} catch (Exception e) {
		}
		return man;
	}

}
