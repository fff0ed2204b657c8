/*
 * Checked exception that carries an API error and takes that error's message as its own; callers
 * can mark it as handled.
 */
package com.belretro.android.model;

public class MogApiException extends Exception {

	public MogApiError apiError;
	public boolean handled = false;
	
	public MogApiException(MogApiError apiError) {
		super(apiError.getMessage());
		this.apiError = apiError;
	}
	
	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

}
