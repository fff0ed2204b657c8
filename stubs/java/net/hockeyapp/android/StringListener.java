// Stand-in for the HockeyApp SDK class net.hockeyapp.android.StringListener: a plain local
// stand-in, not the real library. Only the base type that the app's DownloadFileListener extends.
package net.hockeyapp.android;

public abstract class StringListener {
}
