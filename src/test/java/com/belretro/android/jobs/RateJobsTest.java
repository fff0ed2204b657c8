/*
 * Checks when the rate-the-app prompt appears by playing one release on repeat and ending its
 * songs one at a time. Preferences.setPlayCount moves the completed-song count to just below a
 * threshold, so that one more completed song crosses it. prompt() returns the latest dialog only
 * while it is showing, and press() clicks a button in it by its label.
 */
package com.belretro.android.jobs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;

import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Track;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.belretro.android.jobs.HomeSettingsSteps.waitFor;
import static com.belretro.android.jobs.PlayerEventSteps.elapse;
import static com.belretro.android.jobs.PlayerEventSteps.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** The prompt to rate the app after 10, 30, 60 and 90 completed songs. */
@RunWith(RobolectricTestRunner.class)
public class RateJobsTest {
    /**
     * The application is used to read the activity the prompt starts and to read and set the
     * play-count preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Plays Sunday Colours over and over (repeat on). */
    private static void listenOnRepeat() throws Exception {
        PlayQueue playQueue = PlayerEventSteps.playNewRelease(1);
        // Repeat keeps the queue from running out while many songs are completed in a row.
        shadowOf(playQueue).clickMenuItem(Menu.FIRST + 10); // Repeat
    }

    /** The song playing ends, and the next one starts. */
    private static void completeASong() {
        Track ending = player().getCurrentlyPlayingTrack();
        elapse(1000);
        // A song counts as complete only once a different Track object is playing and has finished
        // loading, so the completion is settled before any prompt is checked.
        waitFor("the next song", () -> player().getIsPlaying() && player().getCurrentlyPlayingTrack() != ending
                && !player().isLoadingCurentTrack());
    }

    private static AlertDialog prompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed still counts as the latest one, so it is reported as null to
        // let assertNull pass after a button closes it.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void press(AlertDialog prompt, String label) {
        // Searches every Button under the dialog's decor view and clicks the first whose text
        // equals the label exactly.
        for (Button button : PlayerEventSteps.all(prompt.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(label)) {
                button.performClick();
                return;
            }
        }
        // Reached only when no button has that label, which fails the test instead of passing
        // silently.
        throw new AssertionError("no button " + label);
    }

    @Test
    public void afterTenSongsThePromptOpensTheStoreAndThenStaysAway() throws Exception {
        listenOnRepeat();
        // Nine completed songs, none of which may prompt; the tenth, completed after the loop,
        // must.
        for (int songs = 1; songs < 10; songs++) {
            completeASong();
            assertNull("prompted after " + songs + " songs", prompt());
        }
        completeASong();
        AlertDialog prompt = prompt();
        assertNotNull(prompt);

        press(prompt, "Rate MOG");

        // Pressing the rate button starts a view intent for the app's store page.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.belretro.android", store.getDataString());
        assertFalse(prompt.isShowing());
        // The next completed song makes 30, which is a threshold, yet no prompt appears because
        // the app has already been rated.
        Preferences.setPlayCount(app, 29); // many songs later
        completeASong();
        assertNull(prompt());
    }

    @Test
    public void cancelAsksAgainAtTheNextStepAndPast90ItNeverAsks() throws Exception {
        listenOnRepeat();
        // One more completed song makes 30, which brings the prompt up.
        Preferences.setPlayCount(app, 29);
        completeASong();
        press(prompt(), "Cancel");
        assertNull(prompt());
        // Cancel keeps the preference that allows the prompt, so it can appear again at a later
        // threshold.
        assertTrue(Preferences.getShowRateMogDialog(app));

        // Completing a song from 90 makes 91, past the last threshold, which turns the preference
        // off.
        Preferences.setPlayCount(app, 90);
        completeASong(); // the 91st
        assertNull(prompt());
        assertFalse(Preferences.getShowRateMogDialog(app));
        // 59 plus one is 60, a threshold, but with the preference off nothing appears.
        Preferences.setPlayCount(app, 59);
        completeASong(); // a 60th no longer asks
        assertNull(prompt());
    }
}
