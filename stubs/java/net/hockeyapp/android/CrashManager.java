// Stand-in for the HockeyApp SDK class net.hockeyapp.android.CrashManager: a plain local stand-in,
// not the real library. There is no crash upload service here; crash reports are kept by
// net.hockeyapp.android.acra.HockeySender, so registering finds nothing to send.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    /**
     * Does nothing here. The SDK's register looks for saved crash reports and offers to send them.
     */
    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
