/*
 * Callback that receives an album art Bitmap through its single run method.
 */
package com.belretro.android.service;

import android.graphics.Bitmap;

public interface AlbumArtRunnable {
	public void run(Bitmap albumArt);
}
