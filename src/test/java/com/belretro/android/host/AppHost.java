package com.belretro.android.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/**
 * The host's part for the start and the tests, as a phone and its user do it: starts the stand-in server,
 * launches the app from the launcher Intent that the manifest declares, starts each activity that the app
 * starts, and plays the browser's part of the web sign-in (Robolectric's WebView loads no pages).
 */
public final class AppHost {
    private AppHost() {
    }

    /** Launches the app as the phone's launcher does; the stand-in server is started first. */
    public static Activity launch() {
        // The server must be up first, since the first activity may call it at once.
        StubServer.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belretro.android");
        // The manifest must declare a launcher activity; without one the intent is null and start
        // fails.
        return start(launcher);
    }

    /** Creates, starts and resumes the activity that the intent names, as the system does. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and makes the activity visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app's main thread (and waits for its workers) until it starts another activity, and starts that. */
    public static Activity next(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so implicit intents without a
            // component (such as a share) are dropped here.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return start(intent);
            }
            sleep(50);
        }
        // null on timeout; the loop polls every 50 ms.
        return null;
    }

    /** Follows the activities that the app starts until one of the given class is shown. */
    public static <T extends Activity> T follow(Class<T> target, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Passes only the time left; once next returns null, isInstance is false and the loop
            // ends in the AssertionError.
            Activity activity = next(end - System.currentTimeMillis());
            if (target.isInstance(activity)) {
                return target.cast(activity);
            }
        }
        throw new AssertionError("the app did not open " + target.getSimpleName());
    }

    /** Idles the main thread for a while, letting the app's worker threads answer. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while: the main looper is idled at least once even for 0 ms.
        do {
            ShadowLooper.idleMainLooper();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The browser's part of the web sign-in: loads the page that the WebViewActivity was opened on, submits its
     * form with the user's login and password, and hands the link that the answer leads to back to the
     * activity's WebViewClient. Returns that link, or null when the page refused the password.
     */
    public static String signIn(Activity webViewActivity, String login, String password) throws Exception {
        String page = webViewActivity.getIntent().getStringExtra("url");
        URL signIn = new URL(new URL(page), "/signin");
        String body = "login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) signIn.openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // An HTTP error status throws here instead of giving null.
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(answer);
        }
        Matcher link = Pattern.compile("href=\"(mog://[^\"]*)\"").matcher(answer.toString("UTF-8"));
        if (!link.find()) {
            return null;
        }
        String url = link.group(1).replace("&amp;", "&");
        WebView webView = find(webViewActivity.getWindow().getDecorView(), WebView.class);
        // Hands the link to the activity's WebViewClient as a tap in a real browser would; the
        // activity must hold a WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        return url;
    }

    /** Signs in from the app's start through the web sign-in page and returns the home page it opens. */
    public static Activity launchSignedIn(String login, String password) throws Exception {
        launch();
        Activity web = follow(com.belretro.android.activity.WebViewActivity.class, 30000);
        if (signIn(web, login, password) == null) {
            throw new AssertionError("sign-in refused");
        }
        return follow(com.belretro.android.activity.HomePage.class, 30000);
    }

    /**
     * Depth first, the view itself included; returns the first match or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the caller's loop runs on to its deadline.
            Thread.currentThread().interrupt();
        }
    }
}
