/*
 * Robolectric job tests for the controls shared by the app's screens. These are the title bar's
 * play-queue button, the play bar's play/pause, next, previous, radio and home buttons, the radio
 * panel and its slider, and the options menu and search key. Each test launches signed in and
 * often fills the queue with playCharts. The tests use the HomeSettingsSteps helpers in a fixed
 * pattern: drain() before an action, then started() to read the activity intent that action
 * started, or null when none was started. waitFor polls conditions that the player and
 * PlayQueueService reach asynchronously, and drawableId compares images by their resource ids.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.belretro.android.R;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.NowPlaying;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.activity.Search;
import com.belretro.android.activity.Settings;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.belretro.android.jobs.HomeSettingsSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The title bar and play bar on every screen and the options menu, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ControlsJobsTest {
    /**
     * Runs before each test and stops the StubServer, so no server state carries over from an
     * earlier test.
     */
    @Before
    public void freshServer() {
        StubServer.stop();
    }

    @Test
    public void playQueueButtonTellsSingleFromDoubleTap() throws Exception {
        HomePage home = (HomePage) AppHost.launchSignedIn("demo", "demo123");
        View button = home.findViewById(R.id.titlebar_playqueue_button);
        // Waits for the bound PlayQueueService before any tap. drain() then discards activities
        // started so far, so started() below sees only what the taps start.
        waitFor("the service bound", () -> home.getPlayQueueService() != null);
        drain();
        // With an empty queue, a single tap and a double tap each give their own toast and start
        // nothing. The button shows its disabled image.
        tap(button, 1);
        assertEquals(home.getString(R.string.toast_playqueue_empty), ShadowToast.getTextOfLatestToast());
        tap(button, 2);
        assertEquals(home.getString(R.string.toast_no_song_playing), ShadowToast.getTextOfLatestToast());
        assertNull("an empty queue opens nothing", started());
        assertEquals(R.drawable.titlebar_playqueue_disabled, drawableId(((ImageView) button).getDrawable()));

        // Once the chart is queued, the button switches back to its normal image.
        playCharts(home);
        AppHost.settle(100);
        assertEquals(R.drawable.titlebar_playqueue_button, drawableId(((ImageView) button).getDrawable()));
        drain();
        // A single tap starts PlayQueue and nothing else: the second started() is null.
        tap(button, 1);
        Intent single = started();
        assertEquals(PlayQueue.class.getName(), single.getComponent().getClassName());
        assertNull(started());
        // A double tap starts NowPlaying with FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an
        // existing instance forward instead of creating another. It must not also count as a
        // single tap.
        tap(button, 2);
        Intent twice = started();
        assertEquals(NowPlaying.class.getName(), twice.getComponent().getClassName());
        assertTrue((twice.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertNull("a double tap is not also a single tap", started());
    }

    @Test
    public void playBarPausesPlaysSkipsAndGoesHome() throws Exception {
        HomePage home = (HomePage) AppHost.launchSignedIn("demo", "demo123");
        // playCharts fills the queue and returns the PlayQueue screen, whose options menu is used
        // further down.
        PlayQueue queue = playCharts(home);
        PlayQueueService service = home.getPlayQueueService();
        Track first = service.getCurrentTrack();

        // Play/pause changes the player asynchronously, so the test polls for the paused state.
        // While paused, the button's background is the play image.
        home.findViewById(R.id.playcontrol_playpause_button).performClick();
        waitFor("paused", () -> !home.getMogMediaPlayer().getIsPlaying());
        assertEquals(R.drawable.playqueue_play_button, drawableId(home.findViewById(R.id.playcontrol_playpause_button).getBackground()));
        home.findViewById(R.id.playcontrol_playpause_button).performClick();
        waitFor("playing again", () -> home.getMogMediaPlayer().getIsPlaying());
        // Resuming keeps the same current track.
        assertEquals(first.getTrackId(), service.getCurrentTrack().getTrackId());

        // Next moves to the queue's second track (index 1), and previous returns to the first.
        home.findViewById(R.id.playcontrol_next_button).performClick();
        waitFor("the next song", () -> !first.getTrackId().equals(service.getCurrentTrack().getTrackId()));
        assertEquals(service.getTracks().get(1).getTrackId(), service.getCurrentTrack().getTrackId());
        home.findViewById(R.id.playcontrol_prev_button).performClick();
        waitFor("the first song again", () -> first.getTrackId().equals(service.getCurrentTrack().getTrackId()));

        // Repeat from the queue's menu shows on the indicators of the screens that have them.
        RoboMenu menu = menu(queue);
        // Item 1 of the play queue's menu turns repeat on, and the queue's own indicator shows
        // this at once.
        queue.onOptionsItemSelected(menu.getItem(1));
        assertEquals(R.drawable.repeatindication_on, drawableId(((ImageView) queue.findViewById(R.id.repeat_indicator)).getDrawable()));
        drain();
        tap(home.findViewById(R.id.titlebar_playqueue_button), 2);
        // The double tap's intent is started with AppHost.start, so the NowPlaying screen it
        // creates shows repeat on and shuffle off.
        NowPlaying nowPlaying = (NowPlaying) AppHost.start(started());
        assertEquals(R.drawable.repeatindication_on, drawableId(((ImageView) nowPlaying.findViewById(R.id.repeat_indicator)).getDrawable()));
        assertEquals(R.drawable.shuffleindication_off, drawableId(((ImageView) nowPlaying.findViewById(R.id.shuffle_indicator)).getDrawable()));

        // The home button of another screen goes back to the home page.
        drain();
        // From NowPlaying, the home button starts HomePage with FLAG_ACTIVITY_CLEAR_TOP, which
        // removes the screens above an existing home page.
        nowPlaying.findViewById(R.id.playcontrol_home_button).performClick();
        Intent homeIntent = started();
        assertEquals(HomePage.class.getName(), homeIntent.getComponent().getClassName());
        assertTrue((homeIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // ... but does nothing on the home page itself.
        home.findViewById(R.id.playcontrol_home_button).performClick();
        assertNull(started());
    }

    @Test
    public void radioPanelTogglesAndStartsRadioOnlyWithSongsAndNetwork() throws Exception {
        HomePage home = (HomePage) AppHost.launchSignedIn("demo", "demo123");
        AppHost.settle(200);
        View panel = home.findViewById(R.id.playqueue_radio_controls);
        View radioButton = home.findViewById(R.id.playcontrol_radiomode_button);
        ToggleButton toggle = home.findViewById(R.id.playqueue_radio_toggle_button);
        // The radio button shows the panel and stores "visible" under
        // playQueueRadioControlsVisibility. The slider stays disabled until radio mode starts.
        radioButton.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("visible", Preferences.get(home, "playQueueRadioControlsVisibility"));
        assertFalse(home.findViewById(R.id.playqueue_radio_seek_bar).isEnabled());

        // With no songs queued, the toggle gives a toast and stays unchecked.
        toggle.performClick();
        assertEquals(home.getString(R.string.toast_cant_start_radio_no_songs), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());

        playCharts(home);
        // network(OFFLINE, 0) takes the connection away, so radio cannot start even with songs
        // queued.
        network(OFFLINE, 0);
        toggle.performClick();
        assertEquals(home.getString(R.string.toast_cant_start_radio_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(home.getPlayQueueService().isInRadioMode());

        network(ConnectivityManager.TYPE_WIFI, 0);
        // After switching back to wifi, drain() runs first so started() sees only the PlayQueue
        // screen that the toggle opens.
        drain();
        toggle.performClick();
        assertTrue(home.getPlayQueueService().isInRadioMode());
        assertTrue(toggle.isChecked());
        assertEquals(PlayQueue.class.getName(), started().getComponent().getClassName());
        assertEquals(R.drawable.playqueue_radio_button, drawableId(((ImageView) radioButton).getDrawable()));

        // The slider snaps to tens and sets the radio's mix.
        SeekBar slider = home.findViewById(R.id.playqueue_radio_seek_bar);
        assertTrue(slider.isEnabled());
        // setProgress alone does not snap the value. The snap happens in the app's listener when
        // onStopTrackingTouch is called, as at the end of a drag, so 37 becomes 40.
        slider.setProgress(37);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(40, slider.getProgress());
        // The service gets the new mix asynchronously, so its value is polled.
        waitFor("the radio's mix", () -> home.getPlayQueueService().getArtistRadioSliderValue() == 40);

        // A second click hides the panel and stores "gone" under the same preference.
        radioButton.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("gone", Preferences.get(home, "playQueueRadioControlsVisibility"));
    }

    @Test
    public void menuKeyOffersSettingsAndQuitAndSearchKeyOpensSearch() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        drain();
        // What the platform calls for the search key.
        home.onSearchRequested();
        assertEquals(Search.class.getName(), started().getComponent().getClassName());

        // menu(home) builds the options menu: exactly 2 items, Settings then Quit.
        RoboMenu menu = menu(home);
        assertEquals(2, menu.size());
        assertEquals(home.getString(R.string.action_settings), menu.getItem(0).getTitle());
        assertTrue(menu.getItem(0).isEnabled());
        // Quit ends the process (System.exit), so it is only looked at here.
        assertEquals(home.getString(R.string.action_quit), menu.getItem(1).getTitle());

        Settings settings = openSettings(home);
        RoboMenu again = menu(settings);
        // On the Settings screen, the Settings item is present but disabled, and selecting it
        // anyway starts nothing.
        assertFalse("Settings is not offered on Settings", again.getItem(0).isEnabled());
        drain();
        settings.onOptionsItemSelected(again.getItem(0));
        assertNull(started());
    }

    /**
     * Returns the resource id that a drawable was created from, read through its Robolectric
     * shadow, so tests can compare images against R.drawable ids.
     */
    static int drawableId(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
