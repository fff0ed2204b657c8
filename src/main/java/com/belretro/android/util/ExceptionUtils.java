/*
 * Logs a caught throwable under the given location tag, using a fixed fallback tag when location
 * is null, and first calls MemoryUtils.reduceMemory when the throwable is an OutOfMemoryError.
 */
package com.belretro.android.util;

import android.util.Log;

public class ExceptionUtils {
	
	public static void caughtThrowable(Throwable e, String location) {
		if(e instanceof OutOfMemoryError){
			//try to recover from an OutOfMemoryError
			MemoryUtils.reduceMemory();
		}
		Log.e(location==null ? "UknownLocation" : location, e.getMessage(),e);
	}

}
