/*
 * Drives the app end to end under Robolectric against the stub server to check artist radio. A
 * shared helper walks from the signed-in home screen through Browse and the radio picks to an
 * artist page, and radioSongsBy counts the queue entries that the queue service marks as radio,
 * optionally narrowed to one artist id. The tests start radio from the artist page or from the
 * radio panel of the playback controls, move the slider, play the last song of a batch to force a
 * refill, and check that radio is refused with an empty queue or no network. The stub server is
 * stopped after every test.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.ArtistPage;
import com.belretro.android.activity.Browse;
import com.belretro.android.activity.BrowseMogArtistRadio;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Track;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belretro.android.jobs.HomeSettingsSteps.waitFor;
import static com.belretro.android.jobs.PlayerEventSteps.player;
import static com.belretro.android.jobs.PlayerEventSteps.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** Artist radio: started from an artist's page or the radio panel, tuned with the slider, refilled, stopped. */
@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Home → Browse → artist radio picks → The Paper Lanterns → "Play radio". */
    private static ArtistPage openArtistFromRadioPicks() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        home.findViewById(R.id.home_browse_button).performClick();
        Browse browse = AppHost.follow(Browse.class, 20000);
        browse.findViewById(R.id.browse_mog_artist_radio_row).performClick();
        BrowseMogArtistRadio picks = AppHost.follow(BrowseMogArtistRadio.class, 20000);
        ListView list = picks.findViewById(R.id.mog_artist_radio_list_view);
        // Waits for more than one row, not just a non-empty list, because position 1 is clicked
        // next and row 0 is only a heading.
        waitFor("the radio picks", () -> list.getCount() > 1);
        list.performItemClick(null, 1, 1); // row 0 is the "Rock" heading
        ArtistPage artist = AppHost.follow(ArtistPage.class, 20000);
        // The radio row gets its click listener only once the artist has loaded, so a click made
        // before this wait would do nothing.
        waitFor("the artist", () -> artist.findViewById(R.id.artist_page_artist_radio_row).hasOnClickListeners());
        return artist;
    }

    /** The radio songs in the queue (by the artist, or by anyone for null). */
    private static int radioSongsBy(String artistId) {
        int count = 0;
        for (Track track : queue().getTracks()) {
            // Adds one only for radio tracks whose artist matches, or for every radio track when
            // artistId is null. With three radio songs by "3" and two by others, radioSongsBy("3")
            // is 3 and radioSongsBy(null) is 5.
            count += queue().isRadioTrack(track) && (artistId == null || artistId.equals(track.getArtistId())) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void artistPageRadioPlaysTheArtistsSongsInThePlayQueue() throws Exception {
        ArtistPage artist = openArtistFromRadioPicks();
        // Artist "1" is the id that the queued tracks and the saved radio preferences are checked
        // against below.
        assertEquals("1", artist.getIntent().getStringExtra("artistId"));

        artist.findViewById(R.id.artist_page_artist_radio_row).performClick();

        AppHost.follow(PlayQueue.class, 20000);
        waitFor("the first radio song to play", () -> player().getIsPlaying());
        PlayQueueService queue = queue();
        assertTrue(queue.isInRadioMode());
        assertEquals(10, queue.getTracks().size()); // slider at "artist only": ten of the artist's songs
        for (Track track : queue.getTracks()) {
            assertEquals("1", track.getArtistId());
        }
        assertEquals(queue.getTracks().get(0), player().getCurrentlyPlayingTrack());
        // Radio state is saved in preferences as well as held by the queue service.
        assertEquals("on", Preferences.get(artist, "artistRadio"));
        assertEquals("1", Preferences.get(artist, "artistRadioArtistId"));
    }

    @Test
    public void radioPanelStartsRadioFromTheSongPlayingTunesItAndStopsIt() throws Exception {
        AlbumPage album = PlayerEventSteps.openNewRelease(AppHost.launchSignedIn("demo", "demo123"), 0);
        PlayerEventSteps.play(album); // Second Spring, by Mira Solano (3)
        Track playing = player().getCurrentlyPlayingTrack();

        album.findViewById(R.id.playcontrol_radiomode_button).performClick();
        assertTrue(album.findViewById(R.id.playqueue_radio_controls).isShown());
        album.findViewById(R.id.playqueue_radio_toggle_button).performClick();

        AppHost.follow(PlayQueue.class, 20000);
        // Also waits for loading to end, so the counts below are final and not taken mid-batch.
        waitFor("the radio songs", () -> radioSongsBy("3") > 0 && !queue().getIsLoadingRadio());
        assertTrue(queue().isInRadioMode());
        // The two counts are equal only when no radio song in the queue is by another artist.
        assertEquals(radioSongsBy("3"), radioSongsBy(null)); // slider at "artist only"
        assertEquals(playing, player().getCurrentlyPlayingTrack()); // the song playing plays on
        assertTrue(player().getIsPlaying());

        // dragged near "similar artists", the slider snaps to it: the radio songs are all by others
        SeekBar slider = album.findViewById(R.id.playqueue_radio_seek_bar);
        slider.setProgress(97);
        // setProgress alone does not end a drag, so the listener's stop-tracking callback is
        // called by hand; releasing at 97 is what moves the slider to 100.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(100, slider.getProgress());
        waitFor("the similar artists' songs", () -> queue().getArtistRadioSliderValue() == 100
                && !queue().getIsLoadingRadio() && radioSongsBy(null) > 0 && radioSongsBy("3") == 0);
        // The slider position is saved, so the next radio session starts from it.
        assertEquals(100, Preferences.getInt(album, "artistRadioSliderPosition").intValue());

        album.findViewById(R.id.playqueue_radio_toggle_button).performClick();
        assertFalse(queue().isInRadioMode());
        // Turning radio off removes every radio song from the queue, not just the ones still to
        // come.
        assertEquals(0, radioSongsBy(null));
        assertEquals("off", Preferences.get(album, "artistRadio"));
    }

    @Test
    public void theNextBatchIsLoadedWhenTheLastRadioSongPlays() throws Exception {
        openArtistFromRadioPicks().findViewById(R.id.artist_page_artist_radio_row).performClick();
        PlayQueue playQueue = AppHost.follow(PlayQueue.class, 20000);
        waitFor("the first radio song to play", () -> player().getIsPlaying());
        assertEquals(10, queue().getTracks().size());

        ListView list = playQueue.findViewById(R.id.playqueue_list_view);
        // Position 9 is the tenth and last song of the first batch.
        list.performItemClick(null, 9, 9);

        // A size above 10 shows that a batch was appended to the queue, not swapped in for it.
        waitFor("the next batch", () -> queue().getTracks().size() > 10 && radioSongsBy("1") > 0);
        waitFor("the last song of the first batch to play", () -> player().getIsPlaying());
        // Index 9 is still the song that plays, so the new batch went after it without shifting
        // the existing entries.
        assertEquals(queue().getTracks().get(9), player().getCurrentlyPlayingTrack());
    }

    @Test
    public void radioNeedsASongInTheQueueAndANetwork() throws Exception {
        ArtistPage artist = openArtistFromRadioPicks();
        artist.findViewById(R.id.playcontrol_radiomode_button).performClick();
        // Nothing has played yet, so the queue is empty and the toggle is refused with a toast and
        // left unchecked.
        artist.findViewById(R.id.playqueue_radio_toggle_button).performClick();
        assertEquals(artist.getString(R.string.toast_cant_start_radio_no_songs), ShadowToast.getTextOfLatestToast());
        assertFalse(((ToggleButton) artist.findViewById(R.id.playqueue_radio_toggle_button)).isChecked());

        // With the network off, the artist page shows a connection dialog and the queue is neither
        // switched to radio nor filled.
        HomeSettingsSteps.network(HomeSettingsSteps.OFFLINE, 0);
        artist.findViewById(R.id.artist_page_artist_radio_row).performClick();
        assertEquals(artist.getString(R.string.title_connection_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(queue().isInRadioMode());
        assertTrue(queue().getTracks().isEmpty());
    }
}
