/*
 * Robolectric job tests for offline downloads of songs, albums and playlists, and for the ways
 * downloading can fail: a full disk, a withdrawn song, or unreachable media or playlists. They
 * also cover the download queue screen and removing downloads, both from the downloads lists and
 * from Settings. The static helpers go from a signed-in home page to the charts, an album page or
 * the featured playlists, pick an action with Jobs.tapMenu and Jobs.choose, and poll DBManager
 * until the wanted tracks are downloaded. Jobs.mediaHost(false) makes media fetches fail. tearDown
 * turns media back on and stops the StubServer after every test, whatever state the test left.
 */
package com.belretro.android.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.Browse;
import com.belretro.android.activity.BrowseCharts;
import com.belretro.android.activity.DownloadQueue;
import com.belretro.android.activity.GenericResultListActivity;
import com.belretro.android.activity.MyDownloads;
import com.belretro.android.activity.MyDownloadsSongs;
import com.belretro.android.activity.Settings;
import com.belretro.android.host.AppHost;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.api.model.Track;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading songs, albums and playlists for offline use, and managing the downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Runs after every test, including failed ones, so that unreachable media never leaks into the
     * next test.
     */
    @After
    public void tearDown() throws Exception {
        Jobs.mediaHost(true);
        StubServer.stop();
    }

    /**
     * Opens the charts from a home page that is already signed in, then settles for 1500 so both
     * chart lists are loaded. Unlike ChartsJobsTest's helper, it does not sign in.
     */
    static BrowseCharts charts(Activity home) {
        home.findViewById(R.id.home_charts_button).performClick();
        BrowseCharts charts = AppHost.follow(BrowseCharts.class, 10000);
        AppHost.settle(1500);
        return charts;
    }

    /**
     * Polls, with a limit of 30000, until every given track is both offline and downloaded in the
     * database. With no ids, allMatch is true at once.
     */
    static void waitDownloaded(String... trackIds) {
        Jobs.waitFor("the downloads", 30000, () -> Arrays.stream(trackIds).allMatch(DBManager::isOfflineAndDownloaded));
    }

    /** Downloads a song of the charts from its menu. */
    static BrowseCharts downloadSong(Activity home, int row, String trackId) {
        BrowseCharts charts = charts(home);
        // A count of 1 single-taps the row's menu button, which opens its action sheet; a count of
        // 2, as in downloadSundayColours, double-taps it.
        Jobs.tapMenu(charts.findViewById(R.id.tracks_list_view), row, 1);
        Jobs.choose(charts.getString(R.string.action_download));
        waitDownloaded(trackId);
        return charts;
    }

    /** Downloads album 13 (Sunday Colours: 110-113) by a double tap on its chart row's menu button. */
    static BrowseCharts downloadSundayColours(Activity home) {
        BrowseCharts charts = charts(home);
        charts.findViewById(R.id.charts_albums_button).performClick();
        // Double-tapping row 0's menu button on the album chart downloads that album directly,
        // with no sheet. Row 0 is Sunday Colours, as the toast confirms.
        Jobs.tapMenu(charts.findViewById(R.id.albums_list_view), 0, 2);
        assertEquals("Downloading Sunday Colours", ShadowToast.getTextOfLatestToast());
        waitDownloaded("110", "111", "112", "113");
        return charts;
    }

    /** Downloads playlist 901 (Quiet Evening: 118, 108, 102, 121) from its menu among the featured playlists. */
    static void downloadQuietEvening(Activity home) {
        chooseDownloadQuietEvening(home);
        assertEquals("Downloading Quiet Evening", ShadowToast.getTextOfLatestToast());
        waitDownloaded("118", "108", "102", "121");
    }

    /**
     * Goes from home to Browse to the featured playlists row, then waits for the result list and
     * settles.
     */
    private static GenericResultListActivity featuredPlaylists(Activity home) {
        home.findViewById(R.id.home_browse_button).performClick();
        AppHost.follow(Browse.class, 10000).findViewById(R.id.browse_mogger_playlists_row).performClick();
        GenericResultListActivity list = AppHost.follow(GenericResultListActivity.class, 10000);
        AppHost.settle(1500);
        return list;
    }

    private static void chooseDownloadQuietEvening(Activity home) {
        GenericResultListActivity list = featuredPlaylists(home);
        // Row 0 of the featured playlists is playlist 901. Its Download item is chosen without
        // waiting, so each caller checks the outcome it expects.
        Jobs.tapMenu(list.findViewById(R.id.result_list_list_view), 0, 1);
        Jobs.choose(list.getString(R.string.action_download));
    }

    /** Queues album 10 (Lights on the River: 100-103) from the album page's options while its media cannot be fetched. */
    private static DownloadQueue queueLightsOnTheRiverUnreachable(Activity home) throws Exception {
        BrowseCharts charts = charts(home);
        charts.findViewById(R.id.charts_albums_button).performClick();
        // Jobs.click opens row 1 of the album chart, album 10, as an AlbumPage rather than opening
        // its menu.
        Jobs.click(charts.findViewById(R.id.albums_list_view), 1);
        AlbumPage album = AppHost.follow(AlbumPage.class, 10000);
        AppHost.settle(1500);
        // Media is made unreachable only after the album page has loaded, so the album's details
        // arrive but its songs cannot be fetched.
        Jobs.mediaHost(false);
        album.findViewById(R.id.options_album_button).performClick();
        AppHost.settle(1000);
        Jobs.choose(album.getString(R.string.action_download_album));
        // Waits until all 4 songs are queued. Because none can be fetched, all 4 stay in the queue
        // for the callers.
        Jobs.waitFor("the queue", 10000, () -> DBManager.getDownloadQueueCount() == 4);
        home.findViewById(R.id.home_downloads_button).performClick();
        AppHost.follow(MyDownloads.class, 10000).findViewById(R.id.my_downloads_download_queue).performClick();
        DownloadQueue queue = AppHost.follow(DownloadQueue.class, 10000);
        AppHost.settle(500);
        return queue;
    }

    private static String status(DownloadQueue queue) {
        return ((TextView) queue.findViewById(R.id.download_queue_status_text_view)).getText().toString();
    }

    /** "Download" in a song's menu stores the song, scrambled, in the MOG folder; its row shows it downloaded. */
    @Test
    public void downloadSongFromItsMenu() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        BrowseCharts charts = downloadSong(home, 0, "110");
        assertEquals("Downloading Yellow Door", ShadowToast.getTextOfLatestToast());
        // The second argument is the expected quality. Here it is 128 with default settings; it is
        // 320 after high quality downloads is turned on in downloadPlaylistFromItsMenu.
        Jobs.assertStored("110", 128);
        AppHost.settle(500);
        // The download indicator's tag names the state that the row shows.
        assertEquals("DOWNLOADED_CLEAR",
                Jobs.row(charts.findViewById(R.id.tracks_list_view), 0).findViewById(R.id.download_indicator).getTag());
    }

    /** A double tap on an album's menu button downloads all its songs; the row shows the album downloaded. */
    @Test
    public void downloadAlbumByDoubleTap() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        BrowseCharts charts = downloadSundayColours(home);
        Jobs.assertStored("113", 128);
        AppHost.settle(500);
        assertEquals("DOWNLOADED_CLEAR",
                Jobs.row(charts.findViewById(R.id.albums_list_view), 0).findViewById(R.id.download_indicator).getTag());
    }

    /** "Download" in a playlist's menu keeps the playlist and downloads its songs, at the quality Settings asks. */
    @Test
    public void downloadPlaylistFromItsMenu() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        // Selects the menu item with id Menu.FIRST + 6, which opens Settings as the following
        // follow shows. High quality downloads is then turned on before the playlist is queued.
        shadowOf(home).clickMenuItem(android.view.Menu.FIRST + 6);
        AppHost.follow(Settings.class, 10000).findViewById(R.id.high_quality_downloads_checkbox).performClick();
        downloadQuietEvening(home);
        assertEquals("Quiet Evening", DBManager.getOfflinePlaylist("901").getPlaylist().getName());
        assertTrue(DBManager.isPlaylistDownloadComplete("901"));
        Jobs.assertStored("121", 320);
    }

    /** A full card: the download error alert, and downloading stops. */
    @Test
    public void noSpaceStopsDownloading() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        BrowseCharts charts = charts(home);
        // A symbolic link named 110.mp3 in the temporary download folder points at /dev/full,
        // where every write fails with "no space left". So the download of track 110 fails that
        // way.
        File tmp = DownloadQueueManager.getInstance().getDownloadTemporaryStorageDirectory();
        Files.createSymbolicLink(new File(tmp, "110.mp3").toPath(), Paths.get("/dev/full"));
        ListView songs = charts.findViewById(R.id.tracks_list_view);
        Jobs.tapMenu(songs, 0, 1);
        Jobs.choose(charts.getString(R.string.action_download));
        String noSpace = home.getString(R.string.text_download_stopped_no_space);
        // Jobs.alert() is polled until it returns the no-space text.
        Jobs.waitFor("the alert", 10000, () -> noSpace.equals(Jobs.alert()));
        // After the failure, a double tap on row 1 queues track 100. The track is queued but still
        // not downloaded after waiting, because downloading has stopped.
        Jobs.tapMenu(songs, 1, 2);
        AppHost.settle(3000);
        assertTrue(DBManager.isOfflineOrQueued("100"));
        assertFalse(DBManager.isOfflineAndDownloaded("100"));
    }

    /** A queued song the server no longer offers is dropped from the queue; the next one downloads. */
    @Test
    public void unavailableSongIsDropped() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        // Adds track 199 straight to the offline tracks before the real download. Once 110 has
        // downloaded, 199 must be neither queued nor offline.
        DBManager.addToOfflineTracks(new Track("199", "Withdrawn", "1", "The Paper Lanterns", "10", "Lights on the River",
                null, "Rock", 200, 1, 5, null));
        downloadSong(home, 0, "110");
        assertFalse(DBManager.isOfflineOrQueued("199"));
    }

    /** The queue counts what remains, pauses and resumes; media out of reach gives the lost-connection
     * notification, and the songs are fetched once they can be. */
    @Test
    public void downloadQueueWhileTheConnectionIsLost() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        DownloadQueue queue = queueLightsOnTheRiverUnreachable(home);
        // All 4 songs of album 10 remain, since none could be fetched.
        assertEquals("4 downloads remaining", status(queue));
        String lost = home.getString(R.string.notification_lost_connectivity);
        Jobs.waitFor("the notification", 10000, () -> Jobs.notified(lost));
        Button pause = queue.findViewById(R.id.download_queue_pause_resume_button);
        // Pause changes the status text and the button's label; a second press resumes. The count
        // stays 4 because nothing could download either way.
        pause.performClick();
        assertEquals(queue.getString(R.string.label_downloading_paused), status(queue));
        assertEquals(queue.getString(R.string.action_resume_downloads), pause.getText().toString());
        pause.performClick();
        assertEquals(queue.getString(R.string.action_pause_downloads), pause.getText().toString());
        assertEquals(4, DBManager.getDownloadQueueCount());
        // Once media can be reached, the 4 songs download. The status bar view is then removed
        // from the queue's parent, so indexOfChild gives -1.
        Jobs.mediaHost(true);
        waitDownloaded("100", "101", "102", "103");
        AppHost.settle(500);
        ViewGroup parent = queue.findViewById(R.id.download_queue_parent_view);
        assertEquals(-1, parent.indexOfChild(queue.findViewById(R.id.download_status_bar)));
    }

    /** A playlist or album whose songs are partly or all queued already queues only the others;
     * a playlist the server cannot give queues nothing. */
    @Test
    public void downloadPlaylistPartlyQueuedOrUnreachable() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        featuredPlaylists(home);
        // Uncaught exceptions on any thread are collected instead of ending the run, and the
        // earlier handler is restored in finally. The list is copy-on-write because other threads
        // may add to it while the test reads it.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            DownloadQueue queue = queueLightsOnTheRiverUnreachable(home);
            // Media is still off, so the playlist cannot be fetched: the test expects a
            // connection-problem toast, no crash, and a queue that stays at 4.
            chooseDownloadQuietEvening(home);
            Jobs.waitFor("the toast", 5000, () -> "Temporary connection problems.".equals(ShadowToast.getTextOfLatestToast()));
            AppHost.settle(2000);
            assertEquals(List.of(), crashes);
            assertEquals(4, DBManager.getDownloadQueueCount());

            // Pausing the queue keeps album 10's 4 songs from downloading once media is back, so
            // the count grows only by what the playlist adds.
            queue.findViewById(R.id.download_queue_pause_resume_button).performClick();
            Jobs.mediaHost(true);
            chooseDownloadQuietEvening(home);
            assertEquals("Downloading Quiet Evening", ShadowToast.getTextOfLatestToast());
            // Playlist 901 has 4 songs (118, 108, 102, 121), but the queue reaches 7, not 8. Song
            // 102 also belongs to album 10 and is already queued, so 4 + 3 = 7.
            Jobs.waitFor("the playlist's songs", 10000, () -> DBManager.getDownloadQueueCount() >= 7);
            AppHost.settle(1000);
            assertEquals(7, DBManager.getDownloadQueueCount());
            BrowseCharts charts = charts(home);
            charts.findViewById(R.id.charts_albums_button).performClick();
            // Double-tapping album 10's menu button now adds nothing, because all its songs are
            // already queued.
            Jobs.tapMenu(charts.findViewById(R.id.albums_list_view), 1, 2);
            AppHost.settle(2000);
            assertEquals(7, DBManager.getDownloadQueueCount());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** One song leaves the queue by its menu, then the rest by "clear". */
    @Test
    public void removeOneFromTheQueueThenClearIt() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        DownloadQueue queue = queueLightsOnTheRiverUnreachable(home);
        ListView list = queue.findViewById(R.id.download_queue_list_view);
        // Row 1 of the queue is track 101; its menu's remove item takes it out of the queue,
        // leaving 4 - 1 = 3.
        Jobs.tapMenu(list, 1, 1);
        Jobs.choose(queue.getString(R.string.action_remove_from_download_queue));
        AppHost.settle(1000);
        assertEquals("Paper Boats removed from the download queue", ShadowToast.getTextOfLatestToast());
        assertFalse(DBManager.isOfflineOrQueued("101"));
        assertEquals("3 downloads remaining", status(queue));
        // Clear asks for confirmation, and pressing the dialog's positive button empties the
        // queue.
        queue.findViewById(R.id.download_queue_clear_button).performClick();
        AppHost.settle(300);
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(queue.getString(R.string.toast_download_queue_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DBManager.getDownloadQueueCount());
        // Once cleared, the adapter may hold null or an empty list, and both count as empty.
        List<Track> left = Jobs.adapter(queue, R.id.download_queue_list_view).getTracks();
        assertTrue(left == null || left.isEmpty());
    }

    /** "Remove from Downloads" in the downloads lists, for a song, an album and a playlist, deletes their files. */
    @Test
    public void removeDownloadedSongAlbumAndPlaylist() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        downloadSundayColours(home);
        downloadQuietEvening(home);
        // The file path is read before removal, so its deletion can be checked afterwards.
        File song = new File(DBManager.getOfflineTrack("111").getFilename());
        home.findViewById(R.id.home_downloads_button).performClick();
        MyDownloads downloads = AppHost.follow(MyDownloads.class, 10000);
        downloads.findViewById(R.id.my_downloads_songs).performClick();
        MyDownloadsSongs songs = AppHost.follow(MyDownloadsSongs.class, 10000);
        AppHost.settle(500);
        // Row 1 of the downloaded songs is track 111, Colour Me In.
        Jobs.tapMenu(songs.findViewById(R.id.my_downloads_songs_list_view), 1, 1);
        Jobs.choose(songs.getString(R.string.action_remove_from_downloads));
        assertEquals("Colour Me In removed", ShadowToast.getTextOfLatestToast());
        assertFalse(DBManager.isOfflineOrQueued("111"));
        assertFalse(song.exists());

        downloads.findViewById(R.id.my_downloads_albums).performClick();
        GenericResultListActivity albums = AppHost.follow(GenericResultListActivity.class, 10000);
        AppHost.settle(500);
        // Row 5 of the downloaded albums is Sunday Colours, whose remaining songs 110, 112 and 113
        // go with it.
        Jobs.tapMenu(albums.findViewById(R.id.result_list_list_view), 5, 1);
        Jobs.choose(albums.getString(R.string.action_remove_from_downloads));
        assertEquals("Sunday Colours removed", ShadowToast.getTextOfLatestToast());
        assertFalse(DBManager.isOfflineOrQueued("113"));

        downloads.findViewById(R.id.my_downloads_playlists).performClick();
        GenericResultListActivity playlists = AppHost.follow(GenericResultListActivity.class, 10000);
        AppHost.settle(500);
        // Row 1 of the downloaded playlists is Quiet Evening. Its removal is confirmed
        // asynchronously, so the toast is polled.
        Jobs.tapMenu(playlists.findViewById(R.id.result_list_list_view), 1, 1);
        Jobs.choose(playlists.getString(R.string.action_remove_from_downloads));
        Jobs.waitFor("the playlist toast", 5000, () -> "Quiet Evening removed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(DBManager.getOfflinePlaylist("901"));
        // The song, the album and the playlist together covered all 8 downloaded tracks. So no
        // offline tracks and no .mp3 file may remain in the storage folder.
        assertTrue(DBManager.getOfflineTracks().isEmpty());
        for (File f : DownloadQueueManager.getInstance().getDownloadStorageDirectory().listFiles()) {
            assertFalse(f.getName(), f.getName().endsWith(".mp3"));
        }
    }

    /** Settings shows the songs and space the downloads take; "delete all downloads" removes them. */
    @Test
    public void settingsDeleteAllDownloads() throws Exception {
        Activity home = AppHost.launchSignedIn("demo", "demo123");
        downloadSundayColours(home);
        // The file of track 110 is noted before deleting, so its removal from disk can be checked.
        File song = new File(DBManager.getOfflineTrack("110").getFilename());
        shadowOf(home).clickMenuItem(android.view.Menu.FIRST + 6);
        Settings settings = AppHost.follow(Settings.class, 10000);
        TextView spaceUsed = settings.findViewById(R.id.space_used_text_view);
        // The text is polled until it reads "4 songs, 0.0 MB", which counts the album's 4 songs.
        Jobs.waitFor("the space used", 5000, () -> "4 songs, 0.0 MB".equals(spaceUsed.getText().toString()));
        // Delete asks for confirmation. Pressing the positive button removes every download, after
        // which the space text shows the no-songs string.
        settings.findViewById(R.id.delete_downloads_button).performClick();
        AppHost.settle(300);
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        Jobs.waitFor("the toast", 5000, () -> "Downloads deleted".equals(ShadowToast.getTextOfLatestToast()));
        Jobs.waitFor("the space used", 5000, () -> settings.getString(R.string.no_songs).equals(spaceUsed.getText().toString()));
        assertTrue(DBManager.getOfflineTracks().isEmpty());
        assertFalse(song.exists());
    }
}
