// Stand-in for the HockeyApp SDK class net.hockeyapp.android.UpdateManager: a plain local stand-in,
// not the real library. There is no update service here, so no update is ever found.
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {
    /**
     * Does nothing here. The SDK's register asks the update service for a newer build.
     */
    public static void register(Activity activity, String appIdentifier) {
    }
}
