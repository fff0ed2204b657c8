// Stand-in for the Facebook Android SDK class com.facebook.android.Util: a plain local stand-in,
// not the real library. Only clearCookies, the one member the app calls.
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public final class Util {
    private Util() {
    }

    /**
     * Clears the web cookies a sign-in leaves behind.
     */
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }
}
