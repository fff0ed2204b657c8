package com.belretro.android.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.GenericResultListActivity;
import com.belretro.android.host.AppHost;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a person (and, for stream contention, their second device) does in the start-up and session job tests. */
final class StartSteps {
    /** How long a step may take on a busy machine. */
    static final long WAIT = 60000;

    /**
     * Only static helpers; never instantiated.
     */
    private StartSteps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone loses its network. */
    static void offline() {
        // With no active network, the ConnectivityManager reports the phone offline to any code
        // that asks it.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main thread (letting workers answer) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is fixed once, so the whole wait is bounded by WAIT however often the loop
        // runs.
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean()) {
            // Fails the test with the awaited thing named, rather than looping on.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Without running the main thread, replies posted by workers are never handled and the
            // condition cannot change.
            AppHost.settle(50);
        }
    }

    /** The alert on screen (not a progress dialog), waited for. */
    static AlertDialog alert() {
        waitFor("an alert", () -> shownAlert() != null);
        return shownAlert();
    }

    static AlertDialog shownAlert() {
        // ProgressDialog is itself an AlertDialog, so it is excluded by name. Dismissed dialogs
        // stay in the shown list, hence the isShowing check. The last match wins, so the newest
        // alert is returned.
        AlertDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                shown = (AlertDialog) dialog;
            }
        }
        return shown;
    }

    static void press(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        // Lets the button's handler and anything it posts run before the caller checks the result.
        AppHost.settle(100);
    }

    static String message(AlertDialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** From the home page: New Releases, the first album, its Play button. */
    static void playNewRelease(Activity home) {
        home.findViewById(R.id.home_new_releases_button).performClick();
        GenericResultListActivity list = AppHost.follow(GenericResultListActivity.class, WAIT);
        ListView releases = list.findViewById(R.id.result_list_list_view);
        // Clicking row 0 of an empty list would pick nothing.
        waitFor("the new releases", () -> releases.getCount() > 0);
        releases.performItemClick(null, 0, 0);
        AlbumPage album = AppHost.follow(AlbumPage.class, WAIT);
        // The Play button gets its listener only later, and a click before that does nothing.
        waitFor("the album", () -> album.findViewById(R.id.play_album_button).hasOnClickListeners());
        album.findViewById(R.id.play_album_button).performClick();
    }

    /** The user's second device signs in with the API and gets its own token. */
    static String secondDevice(String login, String password) throws Exception {
        // Login and password go into the form unencoded, so they must not contain '&', '=' or
        // other characters that need URL encoding.
        String body = call("POST", "/v2/auth/tokens.json", "login=" + login + "&password=" + password);
        // Expects compact JSON with no space around the colon and a lowercase hex token.
        Matcher token = Pattern.compile("\"api_token\":\"([0-9a-f]+)\"").matcher(body);
        assertTrue(body, token.find());
        return token.group(1);
    }

    /** The second device streams the first album's first song; the server's answer. */
    static String stream(String token, boolean steal) throws Exception {
        // Always asks for track 100. autosteal=1 is added only when steal is true.
        return call("GET", "/v2/tracks/100/download.json?api_token=" + token + (steal ? "&autosteal=1" : ""), null);
    }

    private static String call(String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost" + path).openConnection();
        connection.setRequestMethod(method);
        // A null form sends no body. setDoOutput must come before getOutputStream.
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For an error status, HttpURLConnection throws here instead of returning the body, so
        // such answers fail the test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
