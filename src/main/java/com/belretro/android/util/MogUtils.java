/*
 * Fills shared static fields once at startup: init reads the package's version name and debuggable
 * flag, calls readProxy to pick a proxy host and port, then builds the user agent from the system
 * agent and the version. The two raw-resource readers return one line of a bundled file, mapping
 * an empty line or a read error to null.
 */
package com.belretro.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Proxy;

import com.belretro.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MogUtils {

	public static String proxyHost;
	/**
	 * Stays 80 whenever no proxy source supplies a port, or when http.proxyPort cannot be parsed.
	 */
	public static int    proxyPort = 80;
	public static String userAgent;

	String user;
	String password;

	public static String CLIENT_VERSION = "UNKNOWN";
	public static boolean IS_DEBUG_CLIENT = false;

	public static
	void init(Context ctx) {
		PackageInfo pi;
		try {
			pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			CLIENT_VERSION = pi.versionName;
			int debuggable = pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE;
			// Masking with FLAG_DEBUGGABLE leaves a nonzero value only for debuggable builds;
			// nothing here ever sets IS_DEBUG_CLIENT back to false.
			if (debuggable != 0)
				IS_DEBUG_CLIENT = true;
		} 
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Runs even when the package lookup fails, in which case CLIENT_VERSION keeps "UNKNOWN".
		readProxy(ctx);
		userAgent = System.getProperty("http.agent");

		if (userAgent == null) 
			userAgent = "Android";

		// For example, with no http.agent property and a failed lookup, the result is "Android
		// MOG/UNKNOWN".
		userAgent += " MOG/" + CLIENT_VERSION;
	}

	public static
	void readProxy(Context ctx) {
		// read the context proxy, then the default proxy, then the http.proxy system properties
		proxyHost = Proxy.getHost(ctx);

		if (proxyHost != null)
			proxyPort = Proxy.getPort(ctx);
		else {
			proxyHost = Proxy.getDefaultHost();

			if (proxyHost != null)
				proxyPort = Proxy.getDefaultPort();
			else {
				proxyHost = System.getProperty("http.proxyHost");
				try {
					String p = System.getProperty("http.proxyPort");
					// Integer.decode also accepts hex such as "0x50"; on a parse failure the
					// earlier port is kept.
					if (p != null) proxyPort = Integer.decode(p);
				} 
				catch (NumberFormatException ex) {}
			}
		}
	}
	
	public static String getHockeyAppAppId(Context ctx, boolean beta) { 
		String app_id;
		try {
			InputStream inFile = ctx.getResources().openRawResource(R.raw.hockeyapp); 
			InputStreamReader isr = new InputStreamReader(inFile);
			BufferedReader in = new BufferedReader(isr);
			app_id = in.readLine();
			// the beta app id is on the second line
			if (beta) {
				// With a one-line file, readLine returns null here, so the method returns null.
				app_id = in.readLine();
			}
			inFile.close(); // release the file channel

			// so we don't attempt to start the crash manager at runtime
			if("".equals(app_id)) {
			    app_id = null;
			}
		} catch (IOException io) {
					io.printStackTrace();
					app_id = null;
		}
		return app_id;
	}
	
	public static String getThirdPartyClientType(Context ctx) { 
	    String thirdPartyType;
	    try {
	        InputStream inFile = ctx.getResources().openRawResource(R.raw.vendor); 
	        InputStreamReader isr = new InputStreamReader(inFile);
	        BufferedReader in = new BufferedReader(isr);
	        thirdPartyType = in.readLine();
	        inFile.close(); // release the file channel
	        
	        // an empty vendor line means no third-party client type
	        if("".equals(thirdPartyType)) {
	            thirdPartyType = null;
	        }
	    } catch (IOException io) {
	                io.printStackTrace();
	                thirdPartyType = null;
	    }
	    return thirdPartyType;
	}
}
