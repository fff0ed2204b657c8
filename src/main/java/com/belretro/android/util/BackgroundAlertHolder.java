package com.belretro.android.util;

/**
 * Holds the title, message, button text and button action of an alert
 * that is to be shown to the client.
 *
 */
public class BackgroundAlertHolder {
	/**
	 * These values are set only in the package-private constructor and have no setters, so an
	 * alert's content is fixed once it is built.
	 */
	private String title, message, buttonText;
	private Runnable runOnButtonClick;

	BackgroundAlertHolder(String title, String message, String buttonText, Runnable runOnButtonClick) {
		this.title = title;
		this.message = message;
		this.buttonText = buttonText;
		this.runOnButtonClick = runOnButtonClick;
	}
	public String getTitle() {
		return title;
	}
	public String getMessage() {
		return message;
	}
	public String getButtonText() {
		return buttonText;
	}	
	/**
	 * Returns the action to run when the alert's button is clicked.
	 */
	public Runnable getRunnable() {
		return runOnButtonClick;
	}
	
}
