/*
 * Static helpers over native code: a logging config string, crypto key generation, and helpers
 * that trigger or report a native crash.
 */
package com.belretro.jni;

public class NativeMOG {
	
	public static String config = "plist:.level=FINE;.handlers=ConsoleHandler;.ConsoleHandler.outputs=1;.ConsoleHandler.colors=false;.ConsoleHandler.filter=59";

	public static String generateCryptoKey() { return _jni_generateCryptoKey(); }

	protected static void nativeCrashed() {
		new RuntimeException("crashed here (native trace should follow after the Java trace)").printStackTrace();
	}

	public static void crashMeHarder() {
		_jni_crashMeHarder();
	}
	
	/* NATIVE STUFF */
	private native static String _jni_generateCryptoKey();
	private native static void _jni_crashMeHarder();

}
