package com.belretro.android.jobs;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;

import com.belretro.android.R;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.MyDownloads;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.host.AppHost;
import com.belretro.android.host.ShadowHostContext;
import com.belretro.android.service.DBManager;
import com.belretro.api.model.Track;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import static com.belretro.android.jobs.PlayQueueJobsTest.ids;
import static com.belretro.android.jobs.Jobs.row;
import static com.belretro.android.jobs.PlaySteps.*;
import static org.junit.Assert.*;

/** Start into playback, shuffle all, playback robustness; a downloaded song plays from its file. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aStartAskingForPlaybackResumesThePausedSongOrPlaysTheRestoredQueue() throws Exception {
        PlayQueue screen = playNewRelease();
        screen.findViewById(R.id.playqueue_forward_button).performClick();
        waitForPlaying("121");
        screen.findViewById(R.id.playqueue_playpause_button).performClick();
        waitFor(() -> !player().getIsPlaying(), 5000);
        // A launcher intent whose data is startPlayback.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belretro.android").setData(Uri.parse("startPlayback"));

        // the app still runs, its song paused
        AppHost.start(start);
        AppHost.follow(PlayQueue.class, 30000);
        waitForPlaying("121");
        // Still 2: the paused song 121 resumes on its player and is not handed over again.
        assertEquals(2, prepared());
        player().pausePlaying();

        // a new process, started by a launcher intent whose data asks for playback
        ShadowHostContext.reset();
        // After the host context is reset, the application's onCreate runs again, as in a new
        // process.
        RuntimeEnvironment.getApplication().onCreate();
        AppHost.start(start);
        // Hooks are set again, so prepared() counts only this process's players.
        songsLastAsLong();
        // Nothing plays until the saved queue is restored.
        assertNull(player().getCurrentlyPlayingTrack());
        AppHost.follow(HomePage.class, 30000);
        AppHost.follow(PlayQueue.class, 30000);
        waitForPlaying("121");
        assertEquals(List.of("120", "121", "122"), ids(queue().getTracks()));
        // The saved queue and position 1 come back, and song 121 is handed over exactly once.
        assertEquals(1, queue().getCurrentTrackIndex());
        assertEquals(1, prepared());
    }

    @Test
    public void shuffleAllDownloadedSongsPlaysThemFromTheirFiles() throws Exception {
        PlayQueue screen = playNewRelease();
        ListView list = screen.findViewById(R.id.playqueue_list_view);
        for (int i = 0; i < 3; i++) {
            // Double-tapping each row's menu button starts the downloads waited for below.
            tap(row(list, i).findViewById(R.id.row_menu_button), 2);
        }
        waitFor(() -> DBManager.isOfflineAndDownloaded("120") && DBManager.isOfflineAndDownloaded("121")
                && DBManager.isOfflineAndDownloaded("122"), 30000);
        screen.findViewById(R.id.playqueue_home_button).performClick();
        HomePage home = AppHost.follow(HomePage.class, 20000);
        home.findViewById(R.id.home_downloads_button).performClick();
        MyDownloads downloads = AppHost.follow(MyDownloads.class, 20000);
        downloads.findViewById(R.id.my_downloads_shuffle_all_songs).performClick();
        AppHost.follow(PlayQueue.class, 20000);
        waitFor(() -> player().getIsPlaying(), 20000);
        List<String> queued = ids(queue().getTracks());
        // Shuffle all adds the three downloads after the three songs already queued. That makes 6
        // in all, playing from index 3, the first one added.
        assertEquals(6, queued.size());
        assertEquals(queued, ids(DBManager.getPlayQueue()));
        assertTrue(queued.subList(3, 6).containsAll(List.of("120", "121", "122")));
        assertEquals(3, queue().getCurrentTrackIndex());
        assertEquals(queued.get(3), player().getCurrentlyPlayingTrack().getTrackId());
        assertFalse(player().isStreaming());
        // A downloaded song is served from a local port, not from the stub server.
        assertTrue(source(), source().startsWith("http://127.0.0.1:"));
        byte[] audio;
        try (InputStream in = new URL(source()).openStream()) {
            audio = in.readAllBytes();
        }
        // At least 128 * 32 = 4096 bytes.
        assertTrue(audio.length >= 128 * 32);
        for (int i = 0; i < audio.length; i++) {
            // Byte i is i * 31 plus the track id, cut to a byte. For example, byte 1 of song 120
            // is (byte) 151.
            assertEquals((byte) (i * 31 + Integer.parseInt(queued.get(3))), audio[i]);
        }

        // the phone's player fails on the file with error 31: the song is prepared afresh, not skipped
        int before = prepared();
        media().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 31);
        AppHost.settle(1000);
        waitForPlaying(queued.get(3));
        // One more hand-over: the same song is prepared again at the same index.
        assertEquals(before + 1, prepared());
        assertEquals(3, queue().getCurrentTrackIndex());
    }

    /** Waits until the song after the playing one is wholly fetched ahead; gives its cache file. */
    private static File fetchedAhead() {
        // Waits for the fetch ahead to start, then for its cache file to reach the full 4096
        // bytes.
        waitFor(() -> ReflectionHelpers.getField(player(), "prePreparedDownloader") != null, 20000);
        File file = ReflectionHelpers.getField(player(), "prePreparedCacheFile");
        waitFor(() -> file.length() == 128 * 32, 20000);
        return file;
    }

    @Test
    public void theNextSongIsBufferedAheadInTheLastSecondsAndPlaysFromTheCache() throws Exception {
        playNewRelease();
        play(170000);
        AppHost.settle(2500);
        // At 170 s into the 193 s song, nothing is fetched ahead yet.
        assertNull(ReflectionHelpers.getField(player(), "prePreparedTrack"));
        // At 180 s the last seconds begin, and the fetch ahead starts.
        play(10000);
        File cache = fetchedAhead();
        // This passes the end of the first song at 193 s.
        play(15000);
        waitForPlaying("121");
        assertTrue(source(), source().startsWith("http://127.0.0.1:"));

        // the phone's player tells that the whole song is buffered: the one after it is fetched ahead
        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(mediaPlayer(), "mOnBufferingUpdateListener");
        // Reports 100 percent buffered.
        buffering.onBufferingUpdate(mediaPlayer(), 100);
        waitFor(() -> ReflectionHelpers.getField(player(), "prePreparedTrack") != null
                && "122".equals(ReflectionHelpers.<Track>getField(player(), "prePreparedTrack").getTrackId()), 20000);

        // it plays from its own cache, and the one before it lets its downloader and file go
        File next = fetchedAhead();
        // Runs song 121 past its end.
        play(212000);
        waitForPlaying("122");
        assertTrue(source(), source().startsWith("http://127.0.0.1:"));
        assertTrue(next.exists());
        // The new cache file stays, and the previous song's cache file is deleted.
        assertFalse(cache.exists());
    }

    @Test
    public void anUnavailableSongIsSkipped() throws Exception {
        PlayQueue screen = playNewRelease();
        // the catalogue withdraws the next song while the queue holds it
        Object server = ReflectionHelpers.getStaticField(StubServer.class, "instance");
        Map<String, Map<String, Object>> catalog = ReflectionHelpers.getField(server, "catalog");
        // Removes song 121 from the stub server's catalogue through reflection.
        catalog.get("tracks").remove("121");
        screen.findViewById(R.id.playqueue_forward_button).performClick();
        waitForPlaying("122");
        // After 6 s more, 122 still plays and the index stays at 2, so the skip does not bounce
        // back.
        AppHost.settle(6000);
        waitForPlaying("122");
        assertEquals(2, queue().getCurrentTrackIndex());
        assertEquals("122", queue().getCurrentTrack().getTrackId());
    }

    @Test
    public void aStreamRefusedForAnExpiredSessionIsRetried() throws Exception {
        PlayQueue screen = playNewRelease();
        StubServer.expireTokens();
        screen.findViewById(R.id.playqueue_forward_button).performClick();
        waitForPlaying("121");
        // Still 2, so the refused request leaves no extra player holding a data source.
        assertEquals(2, prepared());
    }
}
