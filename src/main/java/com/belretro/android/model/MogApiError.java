package com.belretro.android.model;

/**
 * An error sent by the API; only its message is read.
 */
public class MogApiError {

	/**
	 * The class has no setter, so its own code never assigns the message.
	 */
	private String message;

	public String getMessage() {
		return message;
	}
}
