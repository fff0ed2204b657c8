/*
 * Drives the now-playing screen end to end under Robolectric against the stub server. It starts a
 * new release playing, skips forward to song 121, and opens now-playing from the queue row's album
 * details. It then checks the labels and the loaded art, replays a seek-bar drag and checks the
 * time labels and progress that follow. Finally it downloads the song from the menu and removes it
 * again, watching the download indicator and the offline database.
 */
package com.belretro.android.jobs;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.belretro.android.R;
import com.belretro.android.activity.NowPlaying;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.DBManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static com.belretro.android.jobs.Jobs.row;
import static com.belretro.android.jobs.PlaySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The now-playing screen, seek. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingJobsTest {
    @After
    public void stopServer() {
        // Runs after each test in the class, whether the test passed or failed.
        StubServer.stop();
    }

    @Test
    public void nowPlayingShowsTheSongSeeksAndDownloadsIt() throws Exception {
        PlayQueue screen = playNewRelease();
        // Forward moves playback to the next queued song, which the following wait expects to be
        // track 121.
        screen.findViewById(R.id.playqueue_forward_button).performClick();
        waitForPlaying("121");
        ListView list = screen.findViewById(R.id.playqueue_list_view);
        // Tapping the album details on list row 1 opens NowPlaying, which the next lines check is
        // for album 16.
        row(list, 1).findViewById(R.id.current_row_album_details).performClick();
        NowPlaying now = AppHost.follow(NowPlaying.class, 20000);
        assertEquals("16", now.getIntent().getStringExtra("albumId"));
        View root = now.getWindow().getDecorView();
        assertEquals("Open Window", text(root, R.id.now_playing_track_name));
        assertEquals("Mira Solano", text(root, R.id.now_playing_artist_name));
        assertEquals("Second Spring", text(root, R.id.now_playing_album_name));
        assertEquals("00:00", text(root, R.id.now_playing_time_played_textview));
        // The remaining time is shown negative; 03:31 is 211 seconds, the duration that the seek
        // arithmetic below uses.
        assertEquals("-03:31", text(root, R.id.now_playing_time_remaining_textview));
        ImageView art = now.findViewById(R.id.album_art_image_view);
        // Requiring a bitmap wider than 1 pixel keeps a tiny placeholder from passing as the
        // loaded art.
        waitFor(() -> art.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() > 1, 20000);

        SeekBar seek = now.findViewById(R.id.now_playing_progress_bar);
        // The listener comes from the Robolectric shadow so the test can replay a user drag in
        // order: start tracking, change progress with fromUser true, stop tracking.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(50);
        drag.onProgressChanged(seek, 50, true);
        drag.onStopTrackingTouch(seek);
        // With the bar's 0 to 100 scale, 50 is half of 211 s, 105.5 s, so the player should reach
        // at least 105000 ms.
        waitFor(() -> player().getCurrentPosition() >= 105000, 5000);
        play(1000);
        int shown = seconds(text(root, R.id.now_playing_time_played_textview));
        // A second of play after the seek lands at 105 or 106 depending on where the clock ticks
        // over.
        assertTrue(shown == 105 || shown == 106);
        // For shown = 105: 106 s left gives "-0" + 1 + ":" + 46, that is "-01:46".
        assertEquals("-0" + (211 - shown) / 60 + ":" + (211 - shown) % 60, text(root, R.id.now_playing_time_remaining_textview));
        // Integer maths: 105 * 100 / 211 = 49 and 106 * 100 / 211 = 50.
        assertEquals(shown * 100 / 211, seek.getProgress());

        ImageView indicator = now.findViewById(R.id.download_indicator);
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        now.findViewById(R.id.menu_button).performClick();
        choose(now, R.string.action_download);
        play(200);
        // The indicator appears shortly after the download is chosen, before the file has finished
        // arriving.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        waitFor(() -> DBManager.isOfflineAndDownloaded("121"), 20000);
        AppHost.settle(300);
        // Once downloaded, the indicator must be drawn from the white downloaded resource.
        assertEquals(R.drawable.downloaded_indication_white, shadowOf(indicator.getDrawable()).getCreatedFromResId());

        now.findViewById(R.id.menu_button).performClick();
        choose(now, R.string.action_remove_from_downloads);
        play(200);
        // Removal clears the song both from the offline store and from the download queue.
        assertFalse(DBManager.isOfflineOrQueued("121"));
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }
}
