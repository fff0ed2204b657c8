package com.belretro.android.activity;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Base of the Facebook request listeners: subclasses handle the response in onComplete. Each error
 * callback is logged and then handed to its one-argument form, which subclasses may override.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	/**
	 * Used as the log tag for every error logged below.
	 */
	private static final String TAG = "BaseRequestListener";

	/**
	 * The state object is dropped here. Only the exception reaches the one-argument form, after it
	 * has been logged.
	 */
	public void onFacebookError(FacebookError e, Object state) {
		Log.e(TAG, "Facebook error: " + e.getMessage(), e);
		onFacebookError(e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(TAG, "Resource not found: " + e.getMessage(), e);
		onFileNotFoundException(e);
	}

	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "Network error: " + e.getMessage(), e);
		onIOException(e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e(TAG, "Invalid URL: " + e.getMessage(), e);
		onMalformedURLException(e);
	}

	/**
	 * These one-argument forms do nothing. A subclass overrides only the errors it acts on, and
	 * the error has already been logged by then.
	 */
	public void onFacebookError(FacebookError e) {
	}

	public void onFileNotFoundException(FileNotFoundException e) {
	}

	public void onIOException(IOException e) {
	}

	public void onMalformedURLException(MalformedURLException e) {
	}
}
