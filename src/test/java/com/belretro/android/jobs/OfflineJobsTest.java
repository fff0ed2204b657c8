/*
 * Tests the downloads and the offline modes. Each test signs in against the stub server, often
 * downloads songs through DownloadJobsTest helpers, and then cuts the simulated network with
 * Jobs.network or stops the server. The tests cover My Downloads listings, download expiry,
 * logging offline plays and uploading them, the go-offline prompt, playback waiting for the
 * network, forced offline mode, and cache cleanup on external storage. The tests share the
 * MogService singleton's play queue and player, the DBManager offline tables and Preferences keys
 * stored as strings. tearDown switches the media host back on and stops the server after every
 * test.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.belretro.android.R;
import com.belretro.android.activity.BrowseCharts;
import com.belretro.android.activity.GenericResultListActivity;
import com.belretro.android.activity.HomePage;
import com.belretro.android.activity.MyDownloads;
import com.belretro.android.activity.MyDownloadsSongs;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.activity.Settings;
import com.belretro.android.host.AppHost;
import com.belretro.android.lists.SearchResultsListAdapter;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.bindings.MogService;
import com.belretro.android.util.ContextIndependentAlerter;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Track;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloads without a network, the offline modes, and the app's housekeeping. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
    @After
    public void tearDown() throws Exception {
        // Switches the media host back on after every test; offlinePlaysAreLoggedThenUploaded
        // switches it off.
        Jobs.mediaHost(true);
        StubServer.stop();
    }

    private static List<String> queue() {
        // Builds a new list of the singleton play queue's track ids in queue order, so callers can
        // sort it without touching the queue.
        List<String> ids = new ArrayList<>();
        for (Track t : MogService.getInstance().getPlayQueueService().getTracks()) {
            ids.add(t.getTrackId());
        }
        return ids;
    }

    private static MogMediaPlayer player() {
        return MogService.getInstance().getMogMediaPlayer();
    }

    private static List<String> list(MyDownloads downloads, int row) {
        // Taps a My Downloads row, waits up to 10 s for the result list screen, and returns its
        // item names in displayed order.
        downloads.findViewById(row).performClick();
        return Jobs.names(Jobs.adapter(AppHost.follow(GenericResultListActivity.class, 10000), R.id.result_list_list_view));
    }

    /** Taps the first song in My Downloads' song list (below its filter box). */
    private static void playFirstDownloadedSong(Activity home) {
        home.findViewById(R.id.home_downloads_button).performClick();
        AppHost.follow(MyDownloads.class, 10000).findViewById(R.id.my_downloads_songs).performClick();
        MyDownloadsSongs songs = AppHost.follow(MyDownloadsSongs.class, 10000);
        // The pause gives the song list time to fill before the tap.
        AppHost.settle(500);
        Jobs.click(songs.findViewById(R.id.my_downloads_songs_list_view), 1);
    }

    /** Without network or server, My Downloads lists artists, albums, playlists, songs (filtered), and shuffles all. */
    @Test
    public void myDownloadsWorksOffline() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        DownloadJobsTest.downloadSundayColours(home);
        DownloadJobsTest.downloadQuietEvening(home);
        // With both the network and the server gone, every list below has to come from the local
        // downloads database.
        Jobs.network(false);
        StubServer.stop();
        home.findViewById(R.id.home_downloads_button).performClick();
        MyDownloads downloads = AppHost.follow(MyDownloads.class, 10000);
        // Artists and albums are expected in alphabetical order.
        assertEquals(List.of("Elsa Varga Trio", "Mira Solano", "Northwind Choir", "The Paper Lanterns"),
                list(downloads, R.id.my_downloads_artists));
        assertEquals(List.of("Blue Hour Sessions", "Cold Harbour", "Lights on the River", "Second Spring", "Sunday Colours"),
                list(downloads, R.id.my_downloads_albums));
        assertEquals(List.of("Quiet Evening"), list(downloads, R.id.my_downloads_playlists));
        downloads.findViewById(R.id.my_downloads_songs).performClick();
        MyDownloadsSongs songs = AppHost.follow(MyDownloadsSongs.class, 10000);
        SearchResultsListAdapter list = Jobs.adapter(songs, R.id.my_downloads_songs_list_view);
        // Eight songs in all come from the downloaded album and the downloaded playlist together.
        assertEquals(8, Jobs.names(list).size());
        ((EditText) songs.findViewById(R.id.search_edit_text)).setText("sun");
        // The pause lets the "sun" filter apply before the names are read again.
        AppHost.settle(300);
        assertEquals(List.of("Sunday Morning Bus"), Jobs.names(list));
        // The shuffle row is on the My Downloads screen, which stays reachable by reference after
        // the songs screen opens.
        downloads.findViewById(R.id.my_downloads_shuffle_all_songs).performClick();
        AppHost.follow(PlayQueue.class, 10000);
        List<String> queued = queue();
        // Shuffle order varies, so the ids are sorted before they are compared with the eight
        // downloaded songs.
        queued.sort(null);
        assertEquals(List.of("102", "108", "110", "111", "112", "113", "118", "121"), queued);
    }

    /** Online use sets the downloads' expiry 30 days ahead; once past, a download refuses to play offline, with an alert. */
    @Test
    public void expiredDownloadRefusesToPlayOffline() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        DownloadJobsTest.downloadSong(home, 0, "110");
        long expires = Long.parseLong(Preferences.get(home, "offlineTracksExpirationTime"));
        // The L suffix keeps the maths in long: 30 days is 2,592,000,000 ms, past the int limit of
        // 2,147,483,647. A one-minute tolerance allows for the time taken since the download.
        assertTrue(Math.abs(System.currentTimeMillis() + 30L * 24 * 3600 * 1000 - expires) < 60000);
        // Setting the expiry one second in the past makes the download count as expired on the
        // next offline play.
        Preferences.put(home, "offlineTracksExpirationTime", "" + (System.currentTimeMillis() - 1000));
        Jobs.network(false);
        playFirstDownloadedSong(home);
        Jobs.waitFor("the alert", 10000, () -> home.getString(R.string.text_expired_downloads).equals(Jobs.alert()));
        AppHost.settle(1000);
        // After the alert and a further second, the player must still not be playing.
        assertFalse(player().getIsPlaying());
    }

    /** A downloaded song played without a network is logged; once online the log is uploaded over https (it carries the user's token), then emptied. */
    @Test
    public void offlinePlaysAreLoggedThenUploaded() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        DownloadJobsTest.downloadSong(home, 0, "110");
        Jobs.network(false);
        playFirstDownloadedSong(home);
        // Waits up to 50 s for the offline play to reach the local log.
        Jobs.waitFor("the play to be logged", 50000, () -> !DBManager.getNextBatchOfOfflinePlays().isEmpty());
        assertEquals("110", DBManager.getNextBatchOfOfflinePlays().get(0).getTrackId());
        // Thirteen seconds offline with nothing uploaded shows that the log is held back while
        // there is no network.
        AppHost.settle(13000);
        assertTrue(StubServer.OFFLINE_PLAYS.isEmpty());
        Jobs.mediaHost(false); // the server's plain http side stops answering
        Jobs.network(true);
        Jobs.waitFor("the upload", 30000, () -> !StubServer.OFFLINE_PLAYS.isEmpty());
        // The upload is tagged with the signed-in login, and its first play entry names track 110.
        assertEquals("demo", StubServer.OFFLINE_PLAYS.get(0).login());
        assertTrue(StubServer.OFFLINE_PLAYS.get(0).plays().get(0).contains("110"));
        // After a successful upload the local batch of offline plays empties.
        Jobs.waitFor("the log to empty", 5000, () -> DBManager.getNextBatchOfOfflinePlays().isEmpty());
    }

    /** Calls to the server keep failing: a toast, then the go-offline prompt; "Go Offline" opens the offline home. */
    @Test
    public void goOfflinePromptAfterNetworkFailures() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        // Stopping the server right after sign-in makes the chart requests fail.
        StubServer.stop();
        home.findViewById(R.id.home_charts_button).performClick();
        AppHost.follow(BrowseCharts.class, 10000);
        String problems = home.getString(R.string.text_temporary_connection_problems);
        // The toast comes first; the go-offline prompt may take up to 40 s to follow as failures
        // keep coming.
        Jobs.waitFor("the toast", 10000, () -> problems.equals(ShadowToast.getTextOfLatestToast()));
        String prompt = home.getString(R.string.text_bad_network_go_offline);
        Jobs.waitFor("the prompt", 40000, () -> prompt.equals(Jobs.alert()));
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        // The offline home is recognised by its "online mode" button.
        assertNotNull(AppHost.follow(HomePage.class, 10000).findViewById(R.id.home_online_mode_button));
        // Going offline this way sets temporaryOfflineMode on and canResumeOnlineMode off.
        assertEquals("on", Preferences.get(home, "temporaryOfflineMode"));
        assertEquals("off", Preferences.get(home, "canResumeOnlineMode"));
    }

    /** The prompt over a screen that is not one of the app's own: "Go Offline" still opens the offline home. */
    @Test
    public void goOfflineOverAnotherScreen() {
        // A plain Activity stands for a screen that is not one of the app's own.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Registering it as the last saved activity lets the alerter show its prompt over this
        // screen.
        CachedContentService.setLastSavedActivity(screen);
        ContextIndependentAlerter.showGoOfflineAlert(new Handler(Looper.getMainLooper()), null, screen);
        Jobs.waitFor("the prompt", 10000, () -> screen.getString(R.string.text_unable_stream_go_offline).equals(Jobs.alert()));
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("on", Preferences.get(screen, "temporaryOfflineMode"));
        // The shadow records the started intent, whose target must be HomePage.
        assertEquals(HomePage.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** A song waits for the network with an alert and a notification; when the network returns it plays. */
    @Test
    public void playbackWaitsForTheNetwork() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        Jobs.network(true);
        BrowseCharts charts = DownloadJobsTest.charts(home);
        // Queues the first chart row at the end of the queue; song 110 is the one expected to play
        // later.
        Jobs.tapMenu(charts.findViewById(R.id.tracks_list_view), 0, 1);
        Jobs.choose(charts.getString(R.string.action_queue_at_end));
        Jobs.network(false);
        assertEquals("off", Preferences.get(home, "canResumeOnlineMode"));
        charts.findViewById(R.id.playcontrol_playpause_button).performClick();
        String waiting = home.getString(R.string.text_unable_fetch_data_wait_no_connection);
        Jobs.waitFor("the alert", 10000, () -> waiting.equals(Jobs.alert()));
        // Besides the alert, a lost-connectivity notification must have been posted.
        assertTrue(Jobs.notified(home.getString(R.string.notification_lost_connectivity)));
        Jobs.network(true);
        assertEquals("on", Preferences.get(home, "canResumeOnlineMode"));
        Jobs.waitFor("the song to play", 15000, () -> player().getIsPlaying());
        assertEquals("110", player().getCurrentlyPlayingTrack().getTrackId());
        // Once playback resumes, the waiting alert must no longer be the latest one.
        assertFalse(waiting.equals(Jobs.alert()));
    }

    /** Forced offline, the queue keeps only downloads, home shows its offline page and refuses radio; "go online" undoes it. */
    @Test
    public void forceOfflineMode() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        Jobs.network(true);
        BrowseCharts charts = DownloadJobsTest.downloadSong(home, 0, "110");
        // Queues chart rows 0 and 1 at the end; 110 is already downloaded, 100 is not.
        for (int row = 0; row < 2; row++) {
            Jobs.tapMenu(charts.findViewById(R.id.tracks_list_view), row, 1);
            Jobs.choose(charts.getString(R.string.action_queue_at_end));
        }
        assertEquals(List.of("110", "100"), queue());
        // This options-menu item opens Settings, as the follow on the next line requires.
        shadowOf(charts).clickMenuItem(android.view.Menu.FIRST + 6);
        Settings settings = AppHost.follow(Settings.class, 10000);
        AppHost.settle(500);
        // Forcing offline drops song 100, which is not downloaded, and keeps 110.
        settings.findViewById(R.id.force_offline_mode_checkbox).performClick();
        assertEquals(List.of("110"), queue());
        settings.findViewById(R.id.playcontrol_home_button).performClick();
        HomePage offline = AppHost.follow(HomePage.class, 10000);
        offline.findViewById(R.id.playcontrol_radiomode_button).performClick();
        // Radio mode is refused offline with a toast instead of starting.
        assertEquals(home.getString(R.string.toast_radio_not_available_offline), ShadowToast.getTextOfLatestToast());
        offline.findViewById(R.id.home_online_mode_button).performClick();
        AppHost.settle(500);
        // The charts button appearing on the same HomePage shows that it switched back to its
        // online layout.
        assertNotNull(offline.findViewById(R.id.home_charts_button));
        assertEquals("off", Preferences.get(home, "forceOfflineMode"));
        // Going online restores the full queue, with 100 again after 110.
        assertEquals(List.of("110", "100"), queue());
    }

    /** Caching an image clears cached audio older than an hour, old-style art, and a browse image cache over 250 MB. */
    @Test
    public void cacheHousekeeping() throws Exception {
        File mog = new File(Environment.getExternalStorageDirectory(), "MOG");
        File browse = new File(mog, "imagecache/browse");
        browse.mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(browse, "art.png"), "rw")) {
            // 300L << 20 is 314,572,800 bytes, above the 250 MB limit; setLength sizes the file
            // without writing the bytes.
            big.setLength(300L << 20);
        }
        // Names follow the app's patterns: cached audio, old-style album art, and a download named
        // by track id that must survive.
        File stale = new File(mog, "cached-120.mp3");
        File fresh = new File(mog, "cached-121.mp3");
        File legacy = new File(mog, "mog-album-10.png");
        File download = new File(mog, "110.mp3");
        for (File f : new File[] {stale, fresh, legacy, download}) {
            f.createNewFile();
        }
        // Two hours old, past the one-hour limit; the fresh file keeps its current modified time.
        stale.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
        // Opening charts caches images, which runs the housekeeping.
        DownloadJobsTest.charts(AppHost.launchSignedIn("demo", "demo123"));
        Jobs.waitFor("the housekeeping", 10000, () -> !stale.exists() && !legacy.exists()
                && !new File(browse, "art.png").exists());
        AppHost.settle(1000);
        assertNull(Jobs.alert());
        // The browse cache is not empty again because newly cached images land there after the
        // oversized file is cleared.
        assertTrue(browse.list().length > 0);
        assertTrue(fresh.exists());
        assertTrue(download.exists());
    }
}
