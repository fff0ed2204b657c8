/*
 * Both callbacks have empty bodies, so subclasses override only the outcomes they need.
 */
package net.hockeyapp.android;

public abstract class DownloadFileListener extends StringListener {
	public void downloadSuccessful(DownloadFileTask task){}
	public void downloadFailed(DownloadFileTask task, Boolean userWantsRetry){}
}
