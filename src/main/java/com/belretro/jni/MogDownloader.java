/*
 * Java wrapper around a native downloader that is addressed by an int handle returned from
 * _jni_create. Every later call passes that handle. The expected sequence is: construct, setUrl,
 * then start or pause, then poll state, error, progress and speed. cleanup, or finalize, destroys
 * the handle at the end. Native state numbers 0 to 4 are mapped to the State enum.
 */
package com.belretro.jni;

public class MogDownloader extends MogTrack {
	
	public static final int MOG_ERROR_INVALID_PARAMETERS = -20000;
	public static final int MOG_ERROR_OUT_OF_MEMORY = -20002;
	public static final int MOG_ERROR_PERMISSION_DENIED = -20001;
	public static final int MOG_ERROR_NOT_SUPPORTED = -20013;
	public static final int MOG_ERROR_NO_SUCH_FILE = -20200;
	
	public static final int MOG_ERROR_BASE = -90000;
	public static final int MOG_ERROR_BASE_GENERIC = MOG_ERROR_BASE;
	/**
	 * Derived codes count down from the base, so for example MOG_ERROR_NO_SPACE_LEFT is -90000 - 4
	 * = -90004.
	 */
	public static final int MOG_ERROR_INVALID_URL = MOG_ERROR_BASE - 1;
	public static final int MOG_ERROR_NETWORK_ERROR = MOG_ERROR_BASE - 2;
	public static final int MOG_ERROR_PROTOCOL_FAILURE = MOG_ERROR_BASE - 3;
	public static final int MOG_ERROR_NO_SPACE_LEFT = MOG_ERROR_BASE - 4;
	
	/**
	 * Kept only on the Java side for getBitrate; it is never passed to native code.
	 */
	private int bitrate = 0;
	
	public static enum State {
		PAUSED,
		CONNECTING,
		DOWNLOADING,
		ERROR,
		DONE
	};
	
	/**
	 * super(path) stores the path before the native handle is created; resume is handed straight
	 * to _jni_create.
	 */
	public MogDownloader(String path, String key, boolean resume) throws Exception {
		super(path);
		this.id = _jni_create(path, key, resume);
	}
	
	public MogDownloader(String path, String key) throws Exception {
		this(path, key, false);
	}
	
	/**
	 * Both an explicit call and finalize run this; the id is forgotten after the native destroy, so
	 * it runs once.
	 */
	public void cleanup() {
		if (this.id != 0)
			_jni_destroy(this.id);
		this.id = 0;
	}
	
	protected void finalize() throws Throwable {
		try {
			cleanup();
		}
		finally {
			super.finalize();
		}
	}
	
	public void setUrl(String url, int bitrate) throws Exception {
		// Stored before the native call, so getBitrate already reports the new value even if
		// _jni_setUrl throws.
		this.bitrate = bitrate;
		_jni_setUrl(this.id, url);
	}
	
	public int getBitrate() {
		return bitrate;
	}
	
	public void start() throws Exception {
		this.start(0);
	}
	
	public void start(int priorityOffset) throws Exception {
		_jni_start(this.id, priorityOffset);
	}
	
	public void pause() throws Exception {
		_jni_pause(this.id);
	}
	
	/**
	 * Any native value outside 0 to 4 raises AssertionError, which is an Error, so callers
	 * catching only Exception will not catch it.
	 */
	public State getState() throws Exception {
		int state = _jni_getState(this.id);
		switch (state) {
		case 0:
			return State.PAUSED;
		case 1:
			return State.CONNECTING;
		case 2:
			return State.DOWNLOADING;
		case 3:
			return State.ERROR;
		case 4:
			return State.DONE;
		}
		
		throw new AssertionError("Unknown state: " + state);
	}
	
	public int getError() {
		return _jni_getError(this.id);
	}
	
	public float getDownloadProgress() {
		return _jni_getDownloadProgress(this.id);
	}
	
	public int getDownloadSpeed() {
		return _jni_getDownloadSpeed(this.id);
	}
	
	
	/* NATIVE CODE */
	private native int _jni_create(String path, String key, boolean resume)
			throws Exception;
	
	private native void _jni_setUrl(int id, String url) throws Exception;
	
	private native void _jni_destroy(int id);
	private native void _jni_start(int id, int priorityOffset) throws Exception;
	private native void _jni_pause(int id);
	
	private native int _jni_getState(int id);
	private native int _jni_getError(int id);
	
	private native float _jni_getDownloadProgress(int id);
	private native int _jni_getDownloadSpeed(int id);
	
}
