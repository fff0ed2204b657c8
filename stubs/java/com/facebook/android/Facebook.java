// Stand-in for the Facebook Android SDK class com.facebook.android.Facebook: a plain local stand-in,
// not the real library. No network and no login dialog: authorize signs in at once with a fixed,
// documented token, taken from the system property "facebook.stub.token" (default "fb-demo-token"),
// which the stand-in API server gives to one of its users.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
    private static final String TOKEN_PROPERTY = "facebook.stub.token";
    private static final String DEFAULT_TOKEN = "fb-demo-token";
    // A signed-in token stays valid for 60 days
    private static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 60 * 60;

    private String accessToken;
    private long accessExpires;

    /**
     * The app id names the app to a real sign-in service; here no service is asked.
     */
    public Facebook(String appId) {
    }

    /**
     * A session is valid while it has a token that has not expired.
     */
    public boolean isSessionValid() {
        // An expiry of 0 counts as run out here. The SDK's Facebook treats 0 as a token that never
        // expires.
        return accessToken != null && System.currentTimeMillis() < accessExpires;
    }

    /**
     * Signs in without a dialog: the token and its expiry are set and the listener's onComplete
     * runs on the UI thread after this call has returned.
     */
    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        // The sign-in goes through web cookies, so the cookie sync manager is set up as a login
        // web view would do.
        CookieSyncManager.createInstance(activity);
        final String token = System.getProperty(TOKEN_PROPERTY, DEFAULT_TOKEN);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setAccessToken(token);
                setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L);
                Bundle values = new Bundle();
                values.putString("access_token", token);
                values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
                listener.onComplete(values);
            }
        });
    }

    /**
     * authorize starts no activity, so no result belongs to it: every result is ignored.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    /**
     * Signs out locally: the token, its expiry and the cookies are cleared.
     */
    public String logout(Context context) throws MalformedURLException, IOException {
        Util.clearCookies(context);
        setAccessToken(null);
        setAccessExpires(0);
        // Returns "true" without asking the server. The SDK's logout ends the session on the
        // server and returns its answer.
        return "true";
    }

    public static interface DialogListener {
        public void onComplete(Bundle values);
        public void onFacebookError(FacebookError e);
        public void onError(DialogError e);
        public void onCancel();
    }
}
