/*
 * Drives the app end to end under Robolectric against a stub server, checking what a listener sees
 * of the play queue. Each test signs in, plays the first new release through the PlaySteps
 * helpers, then acts on the queue screen and checks several places at once: the queue stored by
 * DBManager, PlayQueueService, MogMediaPlayer, the shadowed phone media players, saved Preferences
 * and the visible views. These are shared singletons and static flags, so results depend on the
 * order of steps within a test. Time passes only when the main looper is idled or the steps poll,
 * which lets songs end and prepare delays expire on demand.
 */
package com.belretro.android.jobs;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.lists.PlayQueueListAdapter;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.Preferences;
import com.belretro.android.util.TimeUtils;
import com.belretro.api.model.Track;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.belretro.android.jobs.Jobs.row;
import static com.belretro.android.jobs.PlaySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Play now, the play queue screen, play/pause, next/previous, shuffle and repeat. */
@RunWith(RobolectricTestRunner.class)
public class PlayQueueJobsTest {
    /**
     * Runs after every test, even a failing one, so the stub server is stopped between tests.
     */
    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Keeps queue order and duplicates, so comparing against a literal list also checks the order
     * of the songs.
     */
    static List<String> ids(List<Track> tracks) {
        List<String> ids = new ArrayList<>();
        for (Track t : tracks) {
            ids.add(t.getTrackId());
        }
        return ids;
    }

    /**
     * Playing an album queues all three of its songs but hands only the first to the phone's
     * player.
     */
    @Test
    public void playAlbumQueuesItAndStreamsItsFirstSongFromTheDownloadLocation() throws Exception {
        PlayQueue screen = playNewRelease();
        assertEquals(List.of("120", "121", "122"), ids(DBManager.getPlayQueue()));
        // The stream URL is built from the stub server's download location plus the track id and a
        // bitrate query.
        assertEquals("http://localhost/media/120.mp3?bitrate=128", source());
        // Exactly one data source set so far: the second and third songs are not prepared ahead of
        // time.
        assertEquals(1, prepared());
        // The static start-up guard must be cleared once playback runs, or a later start would be
        // blocked.
        assertFalse(PlayQueue.alreadyStartingPlayback);
        View root = screen.getWindow().getDecorView();
        assertEquals("3 songs", text(root, R.id.play_queue_header_text_view));
        ListView list = screen.findViewById(R.id.playqueue_list_view);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Second Spring", text(row(list, 0), R.id.track_name));
        // Only the row of the current song carries the album-details block; other rows have none.
        assertNotNull(row(list, 0).findViewById(R.id.current_row_album_details));
        assertNull(row(list, 1).findViewById(R.id.current_row_album_details));

        // Moves the main-thread clock 65 s. The shown time may lag the player by up to a second,
        // so the check accepts any value from 64 up to the player's own position in whole seconds.
        play(65000);
        int shown = seconds(text(root, R.id.playqueue_time_played_textview));
        assertTrue(shown >= 64 && shown <= player().getCurrentPosition() / 1000);
        // Remaining time is the song's 193 s minus the shown time, with a leading minus. For
        // example, a shown time of 65 gives "-" followed by the mm:ss form of 128.
        assertEquals("-" + TimeUtils.formMMSSString(193 - shown), text(root, R.id.playqueue_time_remaining_textview));
        assertEquals(TimeUtils.formMMSSString(shown), text(row(list, 0), R.id.currently_playing_row_play_counter));

        // the next song's row shows a spinner until the phone's player has it ready
        songsPrepareIn(2000);
        // The two-second prepare delay set just above applies to the next song, so it stays
        // loading until the clock is moved.
        screen.findViewById(R.id.playqueue_forward_button).performClick();
        // prepared() reaches 2 once the second media player has its data source, while the app
        // still reports the song as loading.
        waitFor(() -> prepared() == 2 && player().isLoadingCurentTrack(), 20000);
        assertNotNull(row(list, 1).findViewById(R.id.row_end_spinner));
        // The remaining time cannot be computed while the song is loading, so the calculating text
        // is shown instead.
        assertEquals(screen.getString(R.string.calculating), text(root, R.id.playqueue_time_remaining_textview));
        // Moving the clock past the two-second delay completes the prepare, and the song starts.
        play(2000);
        waitForPlaying("121");
        assertNull(row(list, 1).findViewById(R.id.row_end_spinner));
        // The new current row's counter starts from zero.
        assertEquals("00:00", text(row(list, 1), R.id.currently_playing_row_play_counter));
    }

    /**
     * Tapping one song on the album page queues only that song, not the whole album.
     */
    @Test
    public void aSongTappedOnTheAlbumPagePlaysOnceInTheQueue() throws Exception {
        AlbumPage album = openNewRelease(signIn());
        album.findViewById(R.id.album_tabs_songs_button).performClick();
        ListView songs = album.findViewById(R.id.album_tracks_list_view);
        // Position 1 is song 121, the album's second song.
        songs.performItemClick(row(songs, 1), 1, 1);
        PlayQueue screen = AppHost.follow(PlayQueue.class, 20000);
        waitForPlaying("121");
        // Extra settling gives any further queueing time to happen, so the single-entry check
        // below cannot pass too early.
        AppHost.settle(1000);
        assertEquals(List.of("121"), ids(queue().getTracks()));
        assertEquals(1, prepared());
        assertFalse(PlayQueue.alreadyStartingPlayback);
        assertEquals("1 songs", text(screen.getWindow().getDecorView(), R.id.play_queue_header_text_view));
    }

    /**
     * The row id 122 passed with the click is the song's id.
     */
    @Test
    public void aQueueRowPlaysWhenTappedAndItsMenuRemovesFavoritesAndOpensTheAlbum() throws Exception {
        PlayQueue screen = playNewRelease();
        ListView list = screen.findViewById(R.id.playqueue_list_view);
        list.performItemClick(row(list, 2), 2, 122);
        waitForPlaying("122");
        assertEquals(2, queue().getCurrentTrackIndex());
        // The current position is saved as a string preference, here "2".
        assertEquals("2", Preferences.get(screen, "playQueuePosition"));
        assertEquals("Green Again", text(row(list, 2), R.id.track_name));
        assertNotNull(row(list, 2).findViewById(R.id.current_row_album_details));

        // A single tap followed by the helper's wait, so the tap is not taken as part of a double
        // tap and the row menu opens.
        tap(row(list, 0).findViewById(R.id.row_menu_button), 1);
        choose(screen, R.string.action_remove_song_queue);
        waitFor(() -> list.getAdapter().getCount() == 2, 5000);
        assertEquals("Second Spring removed from the queue", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("121", "122"), ids(DBManager.getPlayQueue()));
        // Removing a row before the current song shifts the current index from 2 to 1, while song
        // 122 plays on.
        assertEquals(1, queue().getCurrentTrackIndex());
        assertTrue(player().getIsPlaying());

        tap(row(list, 1).findViewById(R.id.row_menu_button), 1);
        choose(screen, R.string.action_add_to_library);
        waitFor(() -> "Green Again added to favorites".equals(ShadowToast.getTextOfLatestToast()), 10000);

        tap(row(list, 1).findViewById(R.id.row_menu_button), 1);
        choose(screen, R.string.action_share);
        // Share launches a chooser whose EXTRA_INTENT holds the actual share intent.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Green Again by Mira Solano"));

        tap(row(list, 1).findViewById(R.id.row_menu_button), 1);
        choose(screen, R.string.action_goto_album);
        AlbumPage album = AppHost.follow(AlbumPage.class, 20000);
        // By this point row 1 is song 122, and it opens album "16".
        assertEquals("16", album.getIntent().getStringExtra("albumId"));
    }

    /** A recycled row drawn again for a song whose album art is at hand keeps that art when the old art arrives. */
    @Test
    public void aRecycledRowKeepsTheAlbumArtOfTheSongItShows() throws Exception {
        PlayQueue screen = playNewRelease();
        ListView list = screen.findViewById(R.id.playqueue_list_view);
        ((PlayQueueListAdapter) list.getAdapter()).clearWeakHashMaps();
        // Draws row 1 once so its album art is fetched; the settle lets that load finish.
        row(list, 1);
        AppHost.settle(1000);
        Bitmap spring = art(list.getAdapter().getView(1, null, list));
        assertNotNull(spring);
        // Appends album 12's songs so that a position 3 exists.
        queue().appendTracksToQueue(RestAdapterProxy.getAlbumWithTracks("12").getTracksAsList());
        screen.updateUIBasedOnRadioMode();
        // A row drawn for position 3 starts an art load for that song.
        View recycled = list.getAdapter().getView(3, null, list);
        // The same view is then reused for position 1. When the position-3 art arrives later, it
        // must not replace the art of the song now shown.
        list.getAdapter().getView(1, recycled, list);
        AppHost.settle(2000);
        // assertSame checks that it is the very bitmap drawn for row 1, not merely an equal one.
        assertSame(spring, art(recycled));
    }

    /**
     * Throws rather than returning null when the image view holds no BitmapDrawable.
     */
    static Bitmap art(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.album_art_image_view)).getDrawable()).getBitmap();
    }

    @Test
    public void clearQueueAsksFirstThenStopsAndEmptiesTheQueue() throws Exception {
        PlayQueue screen = playNewRelease();
        // Goes to index 3 of a three-song queue.
        queue().goToTrack(3); // a position past the end plays the last song
        waitForPlaying("122");
        menu(screen, R.string.action_clear_queue);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the confirmation leaves the queue and playback untouched.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(200);
        assertEquals(3, DBManager.getPlayQueue().size());
        assertTrue(player().getIsPlaying());

        menu(screen, R.string.action_clear_queue);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming stops the player, empties the stored queue and clears the list.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(500);
        assertEquals("Queue cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(DBManager.getPlayQueue().isEmpty());
        assertFalse(player().getIsPlaying());
        assertNull(player().getCurrentlyPlayingTrack());
        assertEquals("0 songs", text(screen.getWindow().getDecorView(), R.id.play_queue_header_text_view));
        assertEquals(0, ((ListView) screen.findViewById(R.id.playqueue_list_view)).getAdapter().getCount());

        // going to a song of the empty queue only says that it is empty
        queue().goToTrack(0);
        // Lets the queue service post its toast.
        AppHost.settle(300);
        assertEquals(screen.getString(R.string.toast_playqueue_empty), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Worked count: 3 album songs plus 247 appended gives 250. One more append gives 251, and the
     * test expects the oldest song, 120, to be dropped so the size stays 250. Song 121 moves from
     * index 1 to index 0, and the saved position follows it.
     */
    @Test
    public void aFullQueueDropsItsOldestSongsAndTheSongThatPlaysKeepsItsPlace() throws Exception {
        PlayQueue screen = playNewRelease();
        List<Track> more = new ArrayList<>();
        // Builds 248 tracks with ids 5000 to 5247, all 200 s long.
        for (int i = 0; i < 248; i++) {
            more.add(new Track(String.valueOf(5000 + i), "Song " + i, "1", "The Lanterns", "10", "Lights on the River",
                    null, null, 200, 1, 1, "album:10"));
        }
        // Appends all but the last, bringing the queue to exactly 250 songs.
        queue().appendTracksToQueue(more.subList(0, 247));
        // Moves to song 121 so that the current song is not the one that gets dropped.
        screen.findViewById(R.id.playqueue_forward_button).performClick();
        waitForPlaying("121");
        queue().appendTrackToQueue(more.get(247));
        AppHost.settle(500);
        assertEquals(250, queue().getTracks().size());
        assertEquals("121", queue().getTracks().get(queue().getCurrentTrackIndex()).getTrackId());
        assertEquals("0", Preferences.get(screen, "playQueuePosition"));
        // The stored queue must match the in-memory queue entry for entry.
        assertEquals(ids(queue().getTracks()), ids(DBManager.getPlayQueue()));
    }

    @Test
    public void playPauseNextAndPreviousOnTheQueueScreen() throws Exception {
        PlayQueue screen = playNewRelease();
        View playPause = screen.findViewById(R.id.playqueue_playpause_button);
        playPause.performClick();
        // The shadow player's PAUSED state confirms that pause reached the phone's player, not
        // just the app's flag.
        waitFor(() -> media().getState() == ShadowMediaPlayer.State.PAUSED, 5000);
        assertFalse(player().getIsPlaying());
        assertEquals("paused", Preferences.get(screen, "playQueuePlayingOrPaused"));
        // The button's background changes to the play drawable while paused.
        assertEquals(R.drawable.playqueue_play_button, shadowOf(playPause.getBackground()).getCreatedFromResId());
        playPause.performClick();
        waitForPlaying("120");
        assertEquals("playing", Preferences.get(screen, "playQueuePlayingOrPaused"));

        // Previous on the first song, with repeat off, wraps round to the last song.
        screen.findViewById(R.id.playqueue_back_button).performClick();
        waitForPlaying("122");
        // Next on the last song, with repeat off, stops playback and clears the current track. The
        // index stays at 2.
        screen.findViewById(R.id.playqueue_forward_button).performClick();
        AppHost.settle(1000);
        assertFalse(player().getIsPlaying());
        assertNull(player().getCurrentlyPlayingTrack());
        assertEquals(2, queue().getCurrentTrackIndex());

        screen.findViewById(R.id.playqueue_back_button).performClick();
        waitForPlaying("121");
        // 212 s runs song 121 to its end, so playback moves on to 122 by itself.
        play(212000);
        waitForPlaying("122");
        // 186 s finishes 122. Nothing follows it, so playback stops and the index stays on the
        // last song.
        play(186000);
        AppHost.settle(1000);
        assertFalse(player().getIsPlaying());
        assertEquals(2, queue().getCurrentTrackIndex());
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheQueueMenuButRefusedInRadioMode() throws Exception {
        PlayQueue screen = playNewRelease();
        menu(screen, R.string.action_repeat);
        assertEquals("on", Preferences.get(screen, "repeat"));
        assertEquals(R.drawable.repeatindication_on, indicator(screen, R.id.repeat_indicator));
        // With repeat on, going back to 122 and then forward wraps round to 120 instead of
        // stopping.
        screen.findViewById(R.id.playqueue_back_button).performClick();
        waitForPlaying("122");
        screen.findViewById(R.id.playqueue_forward_button).performClick();
        waitForPlaying("120");

        // Turns repeat off again before shuffle is turned on.
        menu(screen, R.string.action_repeat);
        menu(screen, R.string.action_shuffle);
        assertEquals("off", Preferences.get(screen, "repeat"));
        assertEquals("on", Preferences.get(screen, "shuffle"));
        assertEquals(R.drawable.shuffleindication_on, indicator(screen, R.id.shuffle_indicator));
        // With shuffle on, each next must pick a song not yet played. Two nexts from 120 therefore
        // cover all three songs.
        List<String> played = new ArrayList<>(List.of("120"));
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.playqueue_forward_button).performClick();
            waitFor(() -> player().getIsPlaying() && !played.contains(queue().getCurrentTrack().getTrackId()), 20000);
            played.add(queue().getCurrentTrack().getTrackId());
        }
        // Once every song has been played, next shows a dialog and playback stops.
        screen.findViewById(R.id.playqueue_forward_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertFalse(player().getIsPlaying());

        menu(screen, R.string.action_shuffle);
        assertEquals("off", Preferences.get(screen, "shuffle"));
        // Radio mode needs shuffle off, which the preceding menu step ensures.
        screen.findViewById(R.id.playqueue_radio_toggle_button).performClick();
        assertTrue(queue().isInRadioMode());
        ListView list = screen.findViewById(R.id.playqueue_list_view); // radio songs not yet played show faded
        // Waits until the radio has added songs beyond the album's three and has finished loading.
        waitFor(() -> list.getAdapter().getCount() > 3 && !queue().getIsLoadingRadio(), 20000);
        int realized = queue().getLastRealizedTrackIndex();
        // The first row after the last realized index has a different text colour from the rows
        // already played.
        assertEquals(0xCC000000, ((TextView) row(list, realized + 1).findViewById(R.id.track_name)).getCurrentTextColor());
        // Shuffle and repeat are refused in radio mode with a toast each, and both preferences
        // stay off.
        menu(screen, R.string.action_shuffle);
        assertEquals(screen.getString(R.string.toast_no_shuffle_radio_mode), ShadowToast.getTextOfLatestToast());
        menu(screen, R.string.action_repeat);
        assertEquals(screen.getString(R.string.toast_no_repeat_radio_mode), ShadowToast.getTextOfLatestToast());
        assertEquals("off", Preferences.get(screen, "shuffle"));
        assertEquals("off", Preferences.get(screen, "repeat"));
    }

    /**
     * Returns the resource id the indicator's drawable was created from, so tests compare against
     * drawable ids.
     */
    static int indicator(PlayQueue screen, int id) {
        return shadowOf(((android.widget.ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
