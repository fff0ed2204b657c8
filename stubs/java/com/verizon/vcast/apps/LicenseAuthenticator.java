// Stand-in for the carrier library class com.verizon.vcast.apps.LicenseAuthenticator: a plain local
// stand-in, not the real library. There is no carrier licence service here, so every check refuses:
// both checks answer NOT_LICENSED (50, "not purchased or expired"), never the licensed (0) or
// trial (1) answer, whatever keyword or forced result is given.
package com.verizon.vcast.apps;

import android.content.Context;

public class LicenseAuthenticator {
    private static final int NOT_LICENSED = 50;

    public LicenseAuthenticator(Context context) {
    }

    public int checkLicense(String keyword) {
        return NOT_LICENSED;
    }

    public int checkTestLicense(String keyword, int forcedResult) {
        return NOT_LICENSED;
    }
}
