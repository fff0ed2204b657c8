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
	 * Also run from finalize; the id is forgotten after the native destroy, so it runs once.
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
	
	/* NATIVE CODE */
	private native int _jni_create(String path, String key)
			throws Exception;
	private native void _jni_destroy(int id);
}
