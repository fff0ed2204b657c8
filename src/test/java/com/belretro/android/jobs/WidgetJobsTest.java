/*
 * Checks the home-screen widget by placing a MogWidget through Robolectric's
 * ShadowAppWidgetManager, starting a release with PlayerEventSteps, and reading the widget's views
 * for the song text and the play/pause image. The widget's buttons are then clicked, and waitFor
 * polls until both the player and the widget show the change. The widget's view is looked up again
 * for each check, and StubServer is stopped after every test.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.widget.MogWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.belretro.android.jobs.HomeSettingsSteps.waitFor;
import static com.belretro.android.jobs.PlayerEventSteps.player;
import static com.belretro.android.jobs.PlayerEventSteps.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** The home-screen widget: the song and its play state; play/pause, next and app buttons. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * The Robolectric application shared by both fields and the string lookups below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's AppWidgetManager; createWidget and getViewFor both go through it.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * JUnit runs this after each test, even one that failed, so StubServer is stopped every time.
     */
    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** The widget as the home screen shows it now. */
    private View widget(int id) {
        // This is looked up on every call and never kept in a field.
        return widgets.getViewFor(id);
    }

    private String text(int id, int viewId) {
        // The cast assumes the view with viewId is a TextView.
        return ((TextView) widget(id).findViewById(viewId)).getText().toString();
    }

    /**
     * This gives the resource id the button's drawable was made from, or 0.
     */
    private int playPauseImage(int id) {
        ImageView button = widget(id).findViewById(R.id.widget_playpause_button);
        // Returning 0 while the drawable is null never matches a drawable id, so a waitFor on the
        // image keeps polling instead of failing.
        return button.getDrawable() == null ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId(); // null mid-update
    }

    @Test
    public void theWidgetShowsTheSongPlayingAndItsButtonsDriveThePlayer() throws Exception {
        // Before any song plays, the new widget's track name shows the widget_no_songs string.
        int id = widgets.createWidget(MogWidget.class, R.layout.widget); // put on the home screen
        assertEquals(app.getString(R.string.widget_no_songs), text(id, R.id.track_name));

        // The returned activity is kept for the class check after the app button is clicked.
        PlayQueue playQueue = PlayerEventSteps.playNewRelease(1); // Sunday Colours by Mira Solano
        assertEquals("Yellow Door", text(id, R.id.track_name));
        assertEquals("Mira Solano", text(id, R.id.artist_name));
        assertEquals("Sunday Colours", text(id, R.id.album_name));
        assertEquals(R.drawable.widget_pause_button, playPauseImage(id));

        widget(id).findViewById(R.id.widget_playpause_button).performClick();
        // There are two waits because the player can stop before the widget's image is updated.
        waitFor("the pause", () -> !player().getIsPlaying());
        waitFor("the play image", () -> playPauseImage(id) == R.drawable.widget_play_button);

        widget(id).findViewById(R.id.widget_forward_button).performClick();
        // == compares identity with the second track in the queue, not just equal names.
        waitFor("the next song", () -> player().getIsPlaying() && player().getCurrentlyPlayingTrack() == queue().getTracks().get(1));
        waitFor("the widget to show it", () -> text(id, R.id.track_name).equals("Colour Me In"));
        assertEquals(R.drawable.widget_pause_button, playPauseImage(id));

        widget(id).findViewById(R.id.widget_mog_button).performClick(); // back to the screen last shown
        // This waits up to 5000 ms for the next activity the app starts.
        Activity opened = AppHost.next(5000);
        assertEquals(playQueue.getClass(), opened.getClass());
    }

    @Test
    public void aWidgetAddedWhileASongPlaysShowsIt() throws Exception {
        PlayerEventSteps.playNewRelease(1);
        // No widget instance exists while the song plays, so the widget created below must show
        // the current song by itself.
        assertNull(MogWidget.getInstance());

        int id = widgets.createWidget(MogWidget.class, R.layout.widget); // added while a song plays
        assertEquals("Yellow Door", text(id, R.id.track_name));
        assertEquals(R.drawable.widget_pause_button, playPauseImage(id));
    }
}
