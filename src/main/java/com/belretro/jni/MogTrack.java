/*
 * Base for native-backed tracks: holds the path and the int handle that subclasses assign, and
 * asks native code for a playback URL.
 */
package com.belretro.jni;

public class MogTrack {
	protected int id;
	protected String path;
	
	public MogTrack(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getNewPlaybackUrl() throws Exception {
		return this.getNewPlaybackUrl(null);
	}
	
	/**
	 * The extension is chosen in this order: the given one, then the path's suffix, then "mp3".
	 * For example "/m/a.flac" gives "flac" and "/m/a" gives "mp3".
	 */
	public String getNewPlaybackUrl(String extension) throws Exception {
		if ( extension == null ) {
			extension = getFileExtension(path);
			if ( extension == null ) {
				extension = "mp3";
			}
		}
		return _jni_getNewPlaybackUrl(this.id, extension);
	}
	
	private static String getFileExtension(String f) {
		String ext = null;
	    if (f != null) {
	        int i = f.lastIndexOf('.');
	        // i > 0 makes ".hidden" yield null, while "a." yields "", which skips the mp3
	        // fallback.
	        if (i > 0) {
	            ext = f.substring(i+1,f.length());
	        }
	    }
	    return ext;
	}

	
	/* NATIVE CODE */
	private native String _jni_getNewPlaybackUrl(int id, String ext)
			throws Exception;
}
