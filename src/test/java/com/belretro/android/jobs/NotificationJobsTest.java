/*
 * Robolectric tests of the player's notifications. They cover the now-playing notification, the
 * foreground player service's notification, and background notifications raised when the next song
 * cannot play. Each test starts playback through PlayerEventSteps, moves the player on with
 * elapse, and reads posted notifications by id from the shadow NotificationManager.
 * backgroundMessage waits for one notification, checks its text and returns the intent a tap on it
 * would send. anotherPhoneStreams calls the server's HTTP API directly to act as a second device.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.Loader;
import com.belretro.android.activity.NowPlaying;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Track;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.belretro.android.jobs.HomeSettingsSteps.waitFor;
import static com.belretro.android.jobs.PlayerEventSteps.elapse;
import static com.belretro.android.jobs.PlayerEventSteps.player;
import static com.belretro.android.jobs.PlayerEventSteps.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** The now-playing and player-service notifications, the background notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Returns null while no notification with that id is posted, which the waits below rely on.
     */
    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Inflates the notification's RemoteViews layout into a view so a TextView in it can be read
     * by id.
     */
    private String text(Notification notification, int viewId) {
        View shown = notification.contentView.apply(app, null);
        return ((TextView) shown.findViewById(viewId)).getText().toString();
    }

    /** Waits for the notification, checks its text, and returns the screen that a tap on it opens. */
    private Intent backgroundMessage(int id, int textId) throws Exception {
        waitFor("notification " + id, () -> notification(id) != null);
        assertEquals(app.getString(textId), shadowOf(notification(id)).getContentText().toString());
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void theSongPlayingIsShownInANotificationThatOpensNowPlaying() throws Exception {
        PlayerEventSteps.playNewRelease(1); // Sunday Colours by Mira Solano
        Notification playing = notification(2);
        assertEquals("Yellow Door", text(playing, R.id.track_name));
        assertEquals("Mira Solano", text(playing, R.id.artist_name));
        assertEquals("Sunday Colours", text(playing, R.id.album_name));
        assertTrue((playing.flags & Notification.FLAG_NO_CLEAR) != 0);

        Notification service = notification(12341234); // the player service runs in the foreground
        assertTrue((service.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        assertEquals(NowPlaying.class.getName(),
                shadowOf(service.contentIntent).getSavedIntent().getComponent().getClassName());

        playing.contentIntent.send();
        AppHost.follow(NowPlaying.class, 20000);

        app.sendBroadcast(new Intent(MogMediaPlayer.PLAY_OR_PAUSE_ACTION));
        waitFor("the pause to take the notification away", () -> notification(2) == null);
    }

    /** Another phone signs in as the user and takes the stream over, as the other device would. */
    private static void anotherPhoneStreams(String login, String password) throws Exception {
        // Signs in and pulls api_token out of the JSON reply with a regex. The whole reply is the
        // failure message if no token is found.
        String token = call("POST", "auth/tokens", "login=" + login + "&password=" + password);
        Matcher apiToken = Pattern.compile("\"api_token\":\"([^\"]+)\"").matcher(token);
        assertTrue(token, apiToken.find());
        // The download request, made with the second device's token and autosteal=1, takes over
        // the user's stream.
        call("GET", "tracks/100/download", "autosteal=1&api_token=" + apiToken.group(1));
    }

    private static String call(String method, String path, String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/v2/" + path + ".json?" + query)
                .openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void streamingOnAnotherPhoneStopsTheNextSongWithANotification() throws Exception {
        PlayerEventSteps.playNewRelease(1);
        anotherPhoneStreams("demo", "demo123");

        elapse(1000); // the song ends; the next one may not stream any more

        Intent opens = backgroundMessage(12, R.string.notification_stream_contention);
        assertEquals(PlayQueue.class.getName(), opens.getComponent().getClassName());
        // The extra is the string "true", not a boolean.
        assertEquals("true", opens.getStringExtra("fromNotification"));
        assertFalse(player().getIsPlaying());

        // the alert beside it offers to take the stream back
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting the alert takes the stream back. The wait then also requires notification 12
        // to be gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the next song to play here again", () -> player().getIsPlaying() && notification(12) == null);
        // Playback resumes with the queue's second track, the one that could not stream.
        assertEquals(queue().getTracks().get(1), player().getCurrentlyPlayingTrack());
    }

    @Test
    public void aSongDueWithoutNetworkRaisesTheLostConnectivityNotification() throws Exception {
        PlayerEventSteps.playNewRelease(1);
        // The network is cut before the song ends, so the next song is due with no connection.
        HomeSettingsSteps.network(HomeSettingsSteps.OFFLINE, 0);

        elapse(1000);

        Intent opens = backgroundMessage(6, R.string.notification_lost_connectivity);
        assertEquals(Loader.class.getName(), opens.getComponent().getClassName());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shufflingThroughEverySongEndsWithANotification() throws Exception {
        PlayQueue playQueue = PlayerEventSteps.playNewRelease(0); // Second Spring, 3 songs
        // Menu.FIRST + 9 is the queue's Shuffle item, as its comment says.
        shadowOf(playQueue).clickMenuItem(Menu.FIRST + 9); // Shuffle

        // The loop runs twice, for played 1 and 2, waiting each time until a different track is
        // playing and no longer loading. The first and second songs thus end in turn.
        for (int played = 1; played < 3; played++) {
            Track before = player().getCurrentlyPlayingTrack();
            elapse(1000);
            waitFor("the next shuffled song", () -> player().getIsPlaying() && player().getCurrentlyPlayingTrack() != before
                    && !player().isLoadingCurentTrack());
        }
        // While the third song plays, the "shuffled all" notification has not been posted yet.
        assertNull(notification(3));
        elapse(1000);

        Intent opens = backgroundMessage(3, R.string.text_shuffled_all_songs_and_stopping);
        assertEquals(Loader.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void anExpiredDownloadDueWhileTheAppIsAwayRaisesANotification() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        DownloadJobsTest.downloadSundayColours(home);
        PlayerEventSteps.play(PlayerEventSteps.openNewRelease(home, 1)); // the downloaded Sunday Colours
        // Sets the downloads' expiry to one second ago, stored as a string of epoch milliseconds.
        Preferences.put(app, "offlineTracksExpirationTime", "" + (System.currentTimeMillis() - 1000));
        HomeSettingsSteps.network(HomeSettingsSteps.OFFLINE, 0);
        // the screen goes off: the system pauses the screen shown, as ActivityController.pause() does
        ReflectionHelpers.callInstanceMethod(Activity.class, CachedContentService.getActiveActivity(), "performPause");

        elapse(1000); // the next song is due

        Intent opens = backgroundMessage(5, R.string.notification_downloads_expired);
        assertEquals(Loader.class.getName(), opens.getComponent().getClassName());
        assertFalse(player().getIsPlaying());
    }
}
