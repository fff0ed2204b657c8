// Stand-in for the HockeyApp SDK class net.hockeyapp.android.DownloadFileTask: a plain local
// stand-in, not the real library. Only the type that the app's DownloadFileListener names.
package net.hockeyapp.android;

public class DownloadFileTask {
}
