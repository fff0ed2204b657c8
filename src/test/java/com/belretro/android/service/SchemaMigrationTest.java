/*
 * Runs DBManager.initAndMigrateToLatestSchema against the app's assets and reads schema_migrations
 * to see which schema files ran and in what order. The first test starts from no database and then
 * exercises the play-queue and offline-download calls on the result. The second test writes a
 * database that records only InitDB, so that only the later files should run.
 */
package com.belretro.android.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belretro.android.model.OfflineTrack;
import com.belretro.api.model.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The schema assets that DBManager runs: a fresh install, and a database that already has InitDB. */
@RunWith(RobolectricTestRunner.class)
public class SchemaMigrationTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aFreshInstallMigratesAndKeepsTheQueueAndTheDownloads() {
        // From no database, every file runs and each is recorded in run order.
        DBManager.initAndMigrateToLatestSchema(app, app.getAssets());
        assertEquals(Arrays.asList("InitDB", "migration_1", "migration_2", "migration_3"), versions());

        // Tracks 100 and 101 go in at position 0 and 102 at position 2, then 101 is removed by its
        // id. This leaves 100 followed by 102, with 102's album name read back from the table.
        DBManager.addTracksToPlayQueue(Arrays.asList(track("100", "River Lights"), track("101", "Paper Boats")), 0);
        DBManager.addToPlayQueue(track("102", "Lantern Song"), 2);
        DBManager.removeFromPlayQueue("101");
        List<Track> queue = DBManager.getPlayQueue();
        assertEquals(2, queue.size());
        assertEquals("River Lights", queue.get(0).getTrackName());
        assertEquals("102", queue.get(1).getTrackId());
        assertEquals("Lights on the River", queue.get(1).getAlbumName());

        DBManager.addTracksToOfflineTracks(Arrays.asList(track("100", "River Lights"), track("101", "Paper Boats")));
        assertEquals(2, DBManager.getDownloadQueueCount());
        // The first track added, 100, is the first handed out for download.
        OfflineTrack next = DBManager.getNextOfflineTrackFromDownloadQueue();
        assertEquals("100", next.getTrack().getTrackId());
        DBManager.markDownloadComplete(next);
        assertTrue(DBManager.isOfflineAndDownloaded("100"));
        // After markDownloadComplete the queue count drops from 2 to 1, and 100 counts as
        // downloaded.
        assertEquals(1, DBManager.getDownloadQueueCount());
        DBManager.removeFromOfflineTracks("100");
        // Removing 100 clears it from both the offline and queued checks, while 101 is still
        // queued.
        assertFalse(DBManager.isOfflineOrQueued("100"));
        assertTrue(DBManager.isOfflineOrQueued("101"));
    }

    @Test
    public void aDatabaseThatHasInitDbRunsOnlyTheLaterFiles() {
        // The database file is written directly, with only InitDB recorded, before DBManager opens
        // it.
        SQLiteDatabase old = app.openOrCreateDatabase("mogmobile.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE schema_migrations (version TEXT NOT NULL)");
        old.execSQL("INSERT INTO schema_migrations (version) VALUES (?)", new Object[] {"InitDB"});
        // The file is closed before DBManager opens the same file.
        old.close();
        DBManager.initAndMigrateToLatestSchema(app, app.getAssets());
        // InitDB appears only once, so only the three later files added rows.
        assertEquals(Arrays.asList("InitDB", "migration_1", "migration_2", "migration_3"), versions());
        // mogmobile.sql did not run again: the tables it creates are not there
        try (Cursor tables = DBManager.getDB(app).rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {"offline_tracks"})) {
            // Zero rows means offline_tracks was never created.
            assertEquals(0, tables.getCount());
        }
    }

    private List<String> versions() {
        List<String> versions = new ArrayList<>();
        // ORDER BY rowid returns rows in insert order, which is the order the files ran.
        try (Cursor c = DBManager.getDB(app).rawQuery("SELECT version FROM schema_migrations ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                versions.add(c.getString(0));
            }
        }
        return versions;
    }

    private static Track track(String id, String name) {
        // Only the id and name vary, and the album name checked in the queue test comes from here.
        return new Track(id, name, "1", "The Lanterns", "10", "Lights on the River", null, null, 200, 1, 1, "album:10");
    }
}
