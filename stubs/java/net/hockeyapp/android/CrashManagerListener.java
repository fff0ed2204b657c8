// Stand-in for the HockeyApp SDK class net.hockeyapp.android.CrashManagerListener: a plain local
// stand-in, not the real library. The answers are boxed Booleans, as the app's overrides return.
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public Boolean ignoreDefaultHandler() {
        return false;
    }

    public String getContact() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public Boolean onCrashesFound() {
        return false;
    }

    public void onCrashesSent() {
    }
}
