package com.belretro.jni;

/**
 * Native handle for an already stored file. The id comes from _jni_create and is released by
 * cleanup.
 */
public class MogFile extends MogTrack {
	
	public MogFile(String path, String key) throws Exception {
		super(path);
		
		this.id = _jni_create(path, key);
	}
	
	/**
	 * Also run from finalize, so the native destroy may see the same id twice.
	 */
	public void cleanup() {
		_jni_destroy(this.id);
	}
	
	protected void finalize() throws Throwable {
		try {
			cleanup();
		}
		finally {
			super.finalize();
		}
	}
	
	/* NATIVE CODE */
	private native int _jni_create(String path, String key)
			throws Exception;
	private native void _jni_destroy(int id);
}
