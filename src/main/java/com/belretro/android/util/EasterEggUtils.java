/*
 * Compares a typed string with fixed phrases to switch test-user flags or REST adapter debugging
 * in Preferences. startupWithEasterEggs reapplies the stored debug flag at launch.
 */
package com.belretro.android.util;

import android.content.Context;

import com.belretro.android.service.RestAdapterProxy;

public class EasterEggUtils {
	
	private static final String MOG_TEST_USER_ON = "mog test user on";

	private static final String MOG_TEST_USER_OFF = "mog test user off";

	private static final String VCAST_TEST_USER_ON = "vcast test user on";

	private static final String VCAST_TEST_USER_OFF = "vcast test user off";

	private static final String REST_ADAPTER_DEBUG_ON = "rest adapter debug on";

	private static final String REST_ADAPTER_DEBUG_OFF = "rest adapter debug off";
	
	public static void processEasterEggs(String password, Context ctx) {
		
		// This pair is tested apart from the chain below; the phrases all differ, so at most one
		// branch acts on a call.
		if (MOG_TEST_USER_ON.equals(password)) {
			Preferences.setMogTestUser(ctx, true);
		} else if (MOG_TEST_USER_OFF.equals(password)) {
			Preferences.setMogTestUser(ctx, false);
		}
		
		if (VCAST_TEST_USER_ON.equals(password)) {
			Preferences.setVcastTestUser(ctx, true);
		} else if (VCAST_TEST_USER_OFF.equals(password)) {
			Preferences.setVcastTestUser(ctx, false);
		} else if (REST_ADAPTER_DEBUG_ON.equals(password)) {
			// Storing the preference as well as applying it lets startupWithEasterEggs restore
			// debugging after a restart.
			Preferences.setRestAdapterDebug(ctx, true);
			RestAdapterProxy.setDebug(ctx, true);
		} else if (REST_ADAPTER_DEBUG_OFF.equals(password)) {
			Preferences.setRestAdapterDebug(ctx, false);
			RestAdapterProxy.setDebug(ctx, false);
		}
	}
	
	public static void startupWithEasterEggs(Context ctx) {
		// Debugging is also forced on for debug client builds, whatever the stored preference
		// says.
		if (Preferences.isRestAdapterDebugging(ctx) || MogUtils.IS_DEBUG_CLIENT) {
			RestAdapterProxy.setDebug(ctx, true);
		}
	}	
}
