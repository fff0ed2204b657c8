/*
 * Stores the app's offline music data in one SQLite database through static methods: the download
 * queue and finished downloads (offline_tracks), offline playlists and their track links, the play
 * queue, and a log of plays made offline. initAndMigrateToLatestSchema must run first. It stores
 * the Context that every later query passes to getDB, and it builds the schema from asset SQL
 * files. getDB opens the database once and then returns the same handle to every caller. Three
 * cached views of the pending download queue are rebuilt on demand, and the methods that change
 * that queue clear the caches through setDownloadQueueDirty. Most methods catch their own errors,
 * log them, and return an empty list, null, false or zero.
 */
package com.belretro.android.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.belretro.android.model.OfflinePlaylist;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.FileUtils;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.OfflinePlay;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A static holder, never instantiated in this code. All state lives in the static fields below and
 * is shared by every caller in the process.
 */
public class DBManager {

	/**
	 * The single open handle. DatabaseHelper.open assigns it, and getDB hands it out. Because the
	 * helper's close does nothing, it stays open once set.
	 */
	private static SQLiteDatabase db = null;
	private static final String DB_NAME = "mogmobile.db";
	/**
	 * Set once all four migration steps have been tried, so later calls skip the migration block
	 * without querying schema_migrations.
	 */
	private static boolean hasMigrated = false;
	/**
	 * The Context that every query method passes to getDB. It must be set by setContext or
	 * initAndMigrateToLatestSchema before the first query.
	 */
	private static Context context;
	/**
	 * The cache behind getDownloadQueue. null means it must be rebuilt from the table.
	 */
	private static ArrayList<OfflineTrack> downloadQueue;
	/**
	 * The cache behind getDownloadQueueAsTracks. It is read without the lock but assigned only
	 * under DOWNLOAD_QUEUE_LOCK.
	 */
	private static ArrayList<Track> downloadQueueTracks;
	/**
	 * Track ids of the pending queue mapped to true. getDownloadQueueIds derives it from
	 * downloadQueueTracks, and setDownloadQueueDirty clears both together.
	 */
	private static HashMap<String, Boolean> downloadQueueIds;

	/**
	 * Opens the database file by name. onCreate and onUpgrade do nothing, so the tables come from
	 * the asset scripts run by initAndMigrateToLatestSchema, not from the version number.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final int DATABASE_VERSION = 1;

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		/**
		 * Stores the writable database in the outer static field instead of returning it. That is
		 * why getDB can discard the helper right after calling this.
		 */
		public DatabaseHelper open() throws SQLException {
			db = getWritableDatabase();
			return this;
		}

		/**
		 * Left empty, so closing a helper never closes the shared handle that other methods keep
		 * using.
		 */
		@Override
		public void close() {

		}
	}

	/**
	 * Opens lazily with the given Context. If that throws, it tries the last saved activity and
	 * then the last saved application context, each in its own try. Both fallbacks run in turn, so
	 * if both succeed the second handle replaces the first. If every attempt fails, db stays null
	 * and callers get null.
	 */
	public static SQLiteDatabase getDB(Context mContext) {
		if (db == null) {
			try {
				new DatabaseHelper(mContext).open();
			} catch (final Throwable caughtException) {
				ExceptionUtils.caughtThrowable(caughtException,
						"DBManager.getDB.open");
				try {
					new DatabaseHelper(CachedContentService
							.getLastSavedActivity()).open();
				} catch (final Throwable e) {
					ExceptionUtils.caughtThrowable(e, "DBManager.getDB.open.2");
				}
				try {
					new DatabaseHelper(CachedContentService
							.getLastSavedAppContext()).open();
				} catch (final Throwable e2) {
					ExceptionUtils.caughtThrowable(e2, "DBManager.getDB.open.3");
				}
			}
		}
		return db;
	}

	public static void setContext(Context mContext) {
		context = mContext;
	}

	/**
	 * Stores now plus 30 days as a decimal string of epoch milliseconds under the
	 * offlineTracksExpirationTime preference, using the stored Context.
	 */
	public static void renewOfflineTracksExpiration() {
		Preferences.put(context, "offlineTracksExpirationTime", ""
				+ DBManager.getNewOfflineTrackExpirationTime());
	}

	/**
	 * 1000*60*60*24 is 86,400,000 ms per day, and times 30 that is 2,592,000,000 ms. The long
	 * literals keep the product out of int range, so it cannot wrap.
	 */
	protected static long getNewOfflineTrackExpirationTime() {
		final Date date = new Date();
		return date.getTime()
				+ (long) (30l * (long) (1000l * 60l * 60l * 24l)); // expires in
																	// 30 days
	}

	/**
	 * Runs the base schema and then migrations 1 to 3 in fixed order. Each step is skipped when
	 * its name is already in schema_migrations. A step whose asset fails to open is logged and
	 * left unmarked, so the next launch tries it again.
	 */
	public static void initAndMigrateToLatestSchema(Context mContext,
			AssetManager assetManager) {
		context = mContext;

		// hasMigrated is checked outside the lock. Two threads can both enter, but the second
		// finds every marker written and runs no script again.
		if (!hasMigrated) {
			synchronized (SQLiteDatabase.class) {
				// On a fresh file the schema_migrations query throws, and hasMigration reports
				// false, so InitDB runs before anything else.
				if (!hasMigration("InitDB")) {
					try {
						// execSQLFromFile catches its own errors. So the marker on the next line
						// is written whenever the asset opened, even if some statements in it
						// failed.
						execSQLFromFile(assetManager.open("mogmobile.sql"));
						markHasMigration("InitDB");
					} catch (final Throwable e) {
						ExceptionUtils.caughtThrowable(e,
								"initAndMigrateToLatestSchema first schema");
					}
				}

				if (!hasMigration("migration_1")) {
					try {
						execSQLFromFile(assetManager.open("migration_1.sql"));
						markHasMigration("migration_1");
					} catch (final Throwable e) {
						ExceptionUtils.caughtThrowable(e,
								"DBManager.migrateToLatestSchema migration_1.sql");
					}
				}

				if (!hasMigration("migration_2")) {
					try {
						execSQLFromFile(assetManager.open("migration_2.sql"));
						markHasMigration("migration_2");
					} catch (final Throwable e) {
						ExceptionUtils.caughtThrowable(e,
								"DBManager.migrateToLatestSchema migration_2.sql");
					}
				}

				if (!hasMigration("migration_3")) {
					try {
						execSQLFromFile(assetManager.open("migration_3.sql"));
						markHasMigration("migration_3");
					} catch (final Throwable e) {
						ExceptionUtils.caughtThrowable(e,
								"DBManager.migrateToLatestSchema migration_3.sql");
					}
				}

				hasMigrated = true;
			}
		}
	}

	/**
	 * Builds the query by joining the step name into the SQL text and treats one or more matching
	 * rows as applied. A missing table (SQLiteException) counts as not applied without logging.
	 * Other errors are reported and also count as not applied.
	 */
	private static boolean hasMigration(String migrationName) {
		boolean hasMigraiton = false;
		try {
			final String sql = "select * from schema_migrations where version = '"
					+ migrationName + "'";
			final Cursor c = getDB(context).rawQuery(sql, null);
			hasMigraiton = c.getCount() > 0;
			c.close();
		} catch (final SQLiteException e) {
			hasMigraiton = false;
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.migrateToLatestSchema");
			hasMigraiton = false;
		}
		return hasMigraiton;
	}

	/**
	 * Inserts the step name as a new schema_migrations row. Failures are only reported, so the
	 * step will be tried again on the next launch.
	 */
	private static void markHasMigration(String migrationName) {
		try {
			final String sql = "insert into schema_migrations (version) values ('"
					+ migrationName + "');";
			getDB(context).execSQL(sql);
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.markHasMigration");
		}
	}

	/**
	 * Runs the stream line by line, one execSQL per line. A statement spread over several lines is
	 * therefore sent in pieces. A bad line is logged and the rest continue. A read error ends the
	 * loop and is logged under a different tag.
	 */
	private static void execSQLFromFile(InputStream file) {
		try {
			final DataInputStream in = new DataInputStream(file);
			final BufferedReader br = new BufferedReader(new InputStreamReader(
					in));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				try {
					getDB(context).execSQL(strLine);
				} catch (Exception e) {
					Log.e("DBManager,execSQLFromFile", e.getMessage(), e);
				}
			}
			in.close();
		} catch (Exception e) {
			Log.e("DBManager.execSQLFromFile", "Error executing SQL", e);
		}
	}

	/**
	 * Counts pending downloads (download_complete = 0) directly in SQL, without touching the
	 * cached lists. Any error, or a negative result, gives 0.
	 */
	public static int getDownloadQueueCount() {
		int count = 0;
		try {
			final SQLiteStatement statement = getDB(context)
					.compileStatement(
							"SELECT COUNT(*) FROM offline_tracks where download_complete = 0");
			final long countLong = statement.simpleQueryForLong();
			if (countLong >= 0) {
				count = (int) countLong;
			}
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracks",
					"Unable to get download queue count", e);
		}
		return count;
	}

	/**
	 * Cached until setDownloadQueueDirty. The list is built from trackFromDB, so its entries hold
	 * whatever that method returns. Unlike getDownloadQueueAsTracks, this build is not done under
	 * DOWNLOAD_QUEUE_LOCK.
	 */
	public static ArrayList<OfflineTrack> getDownloadQueue() {
		// An empty list is stored before the query runs. If the query fails, the empty list stays
		// cached and is returned until setDownloadQueueDirty clears it.
		if (downloadQueue == null) {
			downloadQueue = new ArrayList<OfflineTrack>();
			try {
				// Same filter and order as getDownloadQueueAsTracks, lowest download_order first.
				final String query = "SELECT * FROM offline_tracks where download_complete = 0 order by download_order asc";
				final String[] args = {};
				final Cursor c = getDB(context).rawQuery(query, args);
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						final OfflineTrack offlineTrack = new OfflineTrack();
						final Track track = DBManager.trackFromDB(c);
						offlineTrack.setTrack(track);
						downloadQueue.add(offlineTrack);
						c.moveToNext();
					}
				}
				c.close();
			} catch (final Exception e) {
				Log.e("DBManager.getOfflineTracks",
						"Unable to get download queue", e);
			}
		}
		return downloadQueue;

	}

	/**
	 * Convenience form that asks only about finished downloads (complete = true).
	 */
	public static boolean isTrackOffline(Track track) {
		return isTrackOffline(track.getTrackId(), true);
	}

	public static boolean isTrackOffline(Track track, boolean complete) {
		return isTrackOffline(track.getTrackId(), complete);
	}

	/**
	 * Counts rows for this track id with download_complete equal to 1 or 0, as the flag selects.
	 * It returns true only when the count is exactly 1, so zero or several matching rows give
	 * false. Errors are reported and give false.
	 */
	public static boolean isTrackOffline(String trackId, boolean complete) {
		boolean isDownloaded = false;
		try {
			final String query = "select count(*) from offline_tracks where download_complete = "
					+ (complete ? "1" : "0") + " and track_id = ?";
			final String[] args = { trackId };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				final int download_complete = c.getInt(0);
				c.close();
				isDownloaded = download_complete == 1;
			} else {
				c.close();
				isDownloaded = false;
			}
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e, "isTrackDownloaded");
			isDownloaded = false;
		}
		return isDownloaded;
	}

	/**
	 * Filled under DOWNLOAD_QUEUE_LOCK and published only once filled. The null check runs outside the lock,
	 * so two threads can both rebuild the list.
	 */
	public static ArrayList<Track> getDownloadQueueAsTracks() {
		// The field is read once into a local, and the local is returned. A caller keeps the list
		// it read or built even if setDownloadQueueDirty clears the field meanwhile.
		ArrayList<Track> queue = downloadQueueTracks;
		if (queue == null) {
			synchronized (DOWNLOAD_QUEUE_LOCK) {
				// Rows are added to this private list, so no other thread can see a half-filled
				// list. A failed query still publishes the empty list as the cached queue.
				queue = new ArrayList<Track>();
				try {
					final String query = "SELECT * FROM offline_tracks where download_complete = 0 order by download_order asc";
					final String[] args = {};
					final Cursor c = getDB(context).rawQuery(query, args);
					if (c.getCount() > 0) {
						c.moveToFirst();
						while (!c.isAfterLast()) {
							// Uses loadTrackFromCursor, not trackFromDB, so these entries are
							// Track objects built from the row's columns.
							final Track track = DBManager.loadTrackFromCursor(c);
							queue.add(track);
							c.moveToNext();
						}
					}
					c.close();
				} catch (final Exception e) {
					Log.e("DBManager.getOfflineTracks",
							"Unable to get download queue", e);
				}
				downloadQueueTracks = queue;
			}
		}
		return queue;
	}

	/**
	 * Built from getDownloadQueueAsTracks without taking the lock. The values are always true, and
	 * a track id queued twice collapses to one key. For example, queued ids a, b, a give the map
	 * {a=true, b=true}.
	 */
	public static HashMap<String, Boolean> getDownloadQueueIds() {
		if (downloadQueueIds == null) {
			final ArrayList<Track> queue = getDownloadQueueAsTracks();
			downloadQueueIds = new HashMap<String, Boolean>();
			for (final Track track : queue) {
				downloadQueueIds.put(track.getTrackId(), true);
			}
		}
		return downloadQueueIds;
	}

	/**
	 * Clears all three caches under DOWNLOAD_QUEUE_LOCK, so the next read of each rebuilds from
	 * offline_tracks. It has to follow any write that changes which rows have download_complete =
	 * 0.
	 */
	public static void setDownloadQueueDirty() {
		synchronized (DOWNLOAD_QUEUE_LOCK) {
			downloadQueue = null;
			downloadQueueTracks = null;
			downloadQueueIds = null;
		}
	}

	/**
	 * Flips every row with this track id to complete, which takes them out of the pending queue.
	 * The caches are cleared even when the update failed.
	 */
	public static void markDownloadComplete(OfflineTrack offlineTrack) {
		try {
			final String sql = "update offline_tracks set download_complete = 1 where track_id = ?";
			getDB(context).execSQL(sql,
					new Object[] { offlineTrack.getTrack().getTrackId() });
		} catch (Exception e) {
			Log.e("markDownloadComplete", e.getMessage(), e);
		}
		DBManager.setDownloadQueueDirty();
	}

	/**
	 * Looks up the playlist row without its tracks. It returns false when there is no row, and
	 * otherwise whatever isDownloadComplete reports on the new OfflinePlaylist.
	 */
	public static boolean isPlaylistOfflineAndDownloaded(String playlistId) {
		boolean isOfflineAndDownloaded = false;
		final OfflinePlaylist offlinePlaylist = DBManager
				.getOfflinePlaylist(playlistId);
		if (offlinePlaylist != null) {
			isOfflineAndDownloaded = offlinePlaylist.isDownloadComplete();
		}
		return isOfflineAndDownloaded;
	}

	/**
	 * Loads every offline playlist, compares names exactly and case-sensitively, and stops at the
	 * first match. It then queries that playlist again by id. playlistName must be non-null,
	 * because equals is called on it.
	 */
	public static OfflinePlaylist getOfflinePlaylistByName(String playlistName) {
		OfflinePlaylist offlinePlaylist = null;
		final List<Playlist> offlinePlaylists = DBManager
				.getOfflinePlaylists();
		for (final Playlist playlist : offlinePlaylists) {
			if (playlistName.equals(playlist.getName())) {
				offlinePlaylist = DBManager
						.getOfflinePlaylist(playlist.getPlaylistId());
				break;
			}
		}
		return offlinePlaylist;
	}

	/**
	 * True as soon as an offline_playlists row exists for the id, whatever state its tracks are
	 * in.
	 */
	public static boolean isPlaylistOfflineOrQueued(String playlistId) {
		boolean isOffline = false;
		final OfflinePlaylist offlinePlaylist = DBManager
				.getOfflinePlaylist(playlistId);
		if (offlinePlaylist != null) {
			isOffline = true;
		}
		return isOffline;
	}

	/**
	 * Reads download_complete from the first row for the id and returns true only when it equals
	 * 1. No row, or any error, gives false.
	 */
	public static boolean isOfflineAndDownloaded(String trackId) {
		boolean isDownloaded = false;
		try {
			final String query = "select download_complete from offline_tracks where track_id = ?";
			final String[] args = { trackId };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				final int download_complete = c.getInt(0);
				c.close();
				isDownloaded = download_complete == 1;
			} else {
				c.close();
				isDownloaded = false;
			}
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e, "isTrackDownloaded");
			isDownloaded = false;
		}
		return isDownloaded;
	}

	/**
	 * Counts rows for the id in either state, finished or queued. It returns true only when the
	 * count is exactly 1.
	 */
	public static boolean isOfflineOrQueued(String trackId) {
		boolean isOffline = false;
		try {
			final String query = "select count(*) from offline_tracks where track_id = ?";
			final String[] args = { trackId };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				final int offline_count = c.getInt(0);
				c.close();
				isOffline = offline_count == 1;
			} else {
				c.close();
				isOffline = false;
			}
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e, "isTrackDownloaded");
			isOffline = false;
		}
		return isOffline;
	}

	/**
	 * Finished downloads only. Each row becomes a full OfflineTrack, with filename, download order
	 * and completion flag, through loadOfflineTrackFromCursor.
	 */
	public static ArrayList<OfflineTrack> getOfflineTracks() {
		final ArrayList<OfflineTrack> offlineTracks = new ArrayList<OfflineTrack>();
		try {
			final String query = "SELECT * FROM offline_tracks where download_complete = 1";
			final String[] args = {};
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final OfflineTrack offlineTrack = DBManager
							.loadOfflineTrackFromCursor(c);
					offlineTracks.add(offlineTrack);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracks",
					"Unable to get download queue", e);
		}
		return offlineTracks;
	}

	/**
	 * Title search over finished downloads. The text is wrapped as %text%, so "bea" becomes %bea%
	 * and matches any title containing it; an empty string matches every non-null title. SQLite's
	 * LIKE ignores case for ASCII letters.
	 */
	public static ArrayList<Track> getOfflineTracksAsTracks(String queryString) {
		final ArrayList<Track> offlineTracks = new ArrayList<Track>();
		try {
			final String query = "SELECT * FROM offline_tracks where download_complete = 1 and title like ? order by title asc";
			final String[] args = { "%" + queryString + "%" };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Track offlineTrack = DBManager.loadTrackFromCursor(c);
					offlineTracks.add(offlineTrack);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracks",
					"Unable to get download queue", e);
		}
		return offlineTracks;
	}

	/**
	 * At most 200 finished downloads in an order SQLite draws at random on each call. With fewer
	 * than 200 rows, all of them come back, shuffled.
	 */
	public static ArrayList<Track> getShuffledOfflineTracksAsTracks() {
		final ArrayList<Track> offlineTracks = new ArrayList<Track>();
		try {
			final String query = "SELECT * FROM offline_tracks where download_complete = 1 order by RANDOM() limit 200";
			final String[] args = {};
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Track offlineTrack = DBManager.loadTrackFromCursor(c);
					offlineTracks.add(offlineTrack);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracks",
					"Unable to get download queue", e);
		}
		return offlineTracks;
	}

	public static ArrayList<Track> getOfflineTracksAsTracks() {
		final ArrayList<Track> offlineTracks = new ArrayList<Track>();
		try {
			final String query = "SELECT * FROM offline_tracks where download_complete = 1 order by title asc";
			final String[] args = {};
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Track offlineTrack = DBManager.loadTrackFromCursor(c);
					offlineTracks.add(offlineTrack);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracks",
					"Unable to get download queue", e);
		}
		return offlineTracks;
	}

	/**
	 * Reads only artist_id and artist_name. The cursor must contain both columns, as the distinct
	 * artist queries below select.
	 */
	public static Artist artistFromDB(Cursor c) {
		final String artistId = c.getString(c.getColumnIndex("artist_id"));
		final String artistName = c.getString(c.getColumnIndex("artist_name"));
		return new Artist(artistId, artistName);
	}

	/**
	 * Reads four named columns, so it works with any select that names them, whatever their order.
	 * The two album queries list them in different orders.
	 */
	public static Album albumFromDB(Cursor c) {
		final String albumId = c.getString(c.getColumnIndex("album_id"));
		final String albumName = c.getString(c.getColumnIndex("album_name"));
		final String artistName = c.getString(c.getColumnIndex("artist_name"));
		final String artistId = c.getString(c.getColumnIndex("artist_id"));
		final Album album = new Album(albumId, albumName, artistId, artistName);
		return album;
	}

	public static Track trackFromDB(Cursor c) {
		return null;
	}

	/**
	 * DISTINCT over the id and name pair gives one Artist for each artist that has at least one
	 * finished download whose name contains the search text.
	 */
	public static ArrayList<Artist> getOfflineArtists(String queryString) {
		final ArrayList<Artist> offlineArtists = new ArrayList<Artist>();
		try {
			final String query = "SELECT distinct artist_id, artist_name FROM offline_tracks where download_complete = 1 "
					+ " and artist_name like ? order by artist_name asc";
			final String[] args = { "%" + queryString + "%" };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Artist artist = DBManager.artistFromDB(c);
					offlineArtists.add(artist);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracks",
					"Unable to get download queue", e);
		}
		return offlineArtists;
	}

	/**
	 * Unfiltered form: one entry for each distinct artist id and name pair among finished
	 * downloads, sorted by name.
	 */
	public static ArrayList<Artist> getOfflineArtists() {
		final ArrayList<Artist> offlineArtists = new ArrayList<Artist>();
		try {
			final String query = "SELECT distinct artist_id, artist_name FROM offline_tracks where download_complete = 1 order by artist_name asc";
			final String[] args = {};
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Artist artist = DBManager.artistFromDB(c);
					offlineArtists.add(artist);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracks",
					"Unable to get download queue", e);
		}
		return offlineArtists;
	}

	/**
	 * One Album for each distinct album id, name, artist name and artist id combination among
	 * finished downloads whose album name contains the text. The same album id under two artist
	 * names yields two entries.
	 */
	public static List<Album> getOfflineAlbums(String queryString) {
		final List<Album> offlineAlbums = new ArrayList<Album>();
		try {
			final String query = "SELECT distinct album_id, album_name, artist_name, artist_id FROM offline_tracks where download_complete = 1 and album_name like ? order by album_name asc";
			final String[] args = { "%" + queryString + "%" };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Album album = DBManager.albumFromDB(c);
					offlineAlbums.add(album);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracks",
					"Unable to get download queue", e);
		}
		return offlineAlbums;
	}

	public static List<Album> getOfflineAlbums() {
		final List<Album> offlineAlbums = new ArrayList<Album>();
		try {
			final String query = "SELECT distinct album_id, album_name, artist_name, artist_id FROM offline_tracks where download_complete = 1 order by album_name asc";
			final String[] args = {};
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Album album = DBManager.albumFromDB(c);
					offlineAlbums.add(album);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracks",
					"Unable to get download queue", e);
		}
		return offlineAlbums;
	}

	/**
	 * artistName is not used in the query; only artistId and the album-name pattern filter the
	 * rows.
	 */
	public static List<Album> getOfflineAlbumsForArtist(String artistId,
																			String artistName, String queryString) {
		final List<Album> offlineAlbums = new ArrayList<Album>();
		try {
			final String query = "SELECT distinct album_id, album_name, artist_id, artist_name"
					+ " FROM offline_tracks where download_complete = 1 and artist_id = ?"
					+ " and album_name like ?"
					+ " order by album_name asc";
			final String[] args = { artistId, "%" + queryString + "%" };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Album album = DBManager.albumFromDB(c);
					offlineAlbums.add(album);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineAlbumsForArtist", e.getMessage(), e);
		}
		return offlineAlbums;
	}

	/**
	 * Albums with at least one finished track by this artist id. artistName is not read.
	 */
	public static List<Album> getOfflineAlbumsForArtist(String artistId,
																			String artistName) {
		final List<Album> offlineAlbums = new ArrayList<Album>();
		try {
			final String query = "SELECT distinct album_id, album_name, artist_id, artist_name"
					+ " FROM offline_tracks where download_complete = 1 and artist_id = ?"
					+ " order by album_name asc";
			final String[] args = { artistId };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Album album = DBManager.albumFromDB(c);
					offlineAlbums.add(album);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineAlbumsForArtist", e.getMessage(), e);
		}
		return offlineAlbums;
	}

	/**
	 * Finished tracks by this artist id whose title contains the text, sorted by title. artistName
	 * is not read.
	 */
	public static List<Track> getOfflineTracksForArtist(String artistId,
			String artistName, String queryString) {
		final ArrayList<Track> offlineTracks = new ArrayList<Track>();
		try {
			final String query = "SELECT * FROM offline_tracks where download_complete = 1 and artist_id = ?"
					+ "  and title like ? order by title asc";
			final String[] args = { artistId, "%" + queryString + "%" };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Track offlineTrack = DBManager.loadTrackFromCursor(c);
					offlineTracks.add(offlineTrack);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracksForArtist", e.getMessage(), e);
		}
		return offlineTracks;
	}

	public static List<Track> getOfflineTracksForArtist(String artistId,
																				 String artistName) {
		final ArrayList<Track> offlineTracks = new ArrayList<Track>();
		try {
			final String query = "SELECT * FROM offline_tracks where download_complete = 1 and artist_id = ?"
					+ " order by title asc";
			final String[] args = { artistId };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Track offlineTrack = DBManager.loadTrackFromCursor(c);
					offlineTracks.add(offlineTrack);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracksForArtist", e.getMessage(), e);
		}
		return offlineTracks;
	}

	/**
	 * Matches on album.getAlbumId() alone. album must be non-null, or the NullPointerException is
	 * thrown before the try.
	 */
	public static List<Track> getOfflineTracksForAlbum(Album album) {
		final ArrayList<Track> offlineTracks = new ArrayList<Track>();
		try {
			final String query = "SELECT * FROM offline_tracks where download_complete = 1 and album_id = ? order by title asc";
			final String[] args = { album.getAlbumId() };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Track offlineTrack = DBManager.loadTrackFromCursor(c);
					offlineTracks.add(offlineTrack);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTracksForAlbum", e.getMessage(), e);
		}
		return offlineTracks;
	}

	/**
	 * Builds each insert first and then runs them all in a single transaction, so the caller's
	 * list order is the insert order. Each row enters with download_complete 0, which puts it
	 * straight into the pending queue.
	 */
	public static void addTracksToOfflineTracks(List<Track> list) {
		final String[] sql_table = new String[list.size()];
		// Each row of this table is replaced below by the args array built for that track.
		final Object[][] args_table = new Object[list.size()][21];
		int i = 0;
		for (Track track : list) {
			try {
				Date expiration = null;
				String sql = "insert into offline_tracks (track_id, download_complete, location, location_expiration_time, duration, resource, title, artist_name, ";
				sql += "mn_artist_name, album_name, mn_album_name, artist_id, mn_artist_id, album_id, ";
				sql += "mn_album_id, in_library, full_src, amg_id, item_number, disc_number, context)";
				sql += " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
				// 21 values for the 21 named columns. The artist name, album name, artist id and
				// album id each fill both their plain and mn_ columns, and amg_id takes the track
				// id. location, resource and full_src start as null.
				final Object[] args = new Object[] { track.getTrackId(), 0, null,
						expiration, track.getDuration(), null,
						track.getTrackName(), track.getArtistName(),
						track.getArtistName(), track.getAlbumName(),
						track.getAlbumName(), track.getArtistId(),
						track.getArtistId(), track.getAlbumId(),
						track.getAlbumId(), false, null, track.getTrackId(),
						track.getTrackNumber(), track.getDiscNumber(),
						track.getContext() };

				sql_table[i] = sql;
				args_table[i] = args;
			} catch (final Throwable e) {
				ExceptionUtils.caughtThrowable(e,
						"DBManager.addToOfflineTracks");
			}
			i++;
		}

		final SQLiteDatabase db = DBManager.getDB(context);
		db.beginTransaction();
		try {
			// a failing insert rolls back the whole batch
			for (i = 0; i < sql_table.length; i++) {
				db.execSQL(sql_table[i], args_table[i]);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		// The caches are cleared whether or not the transaction committed.
		DBManager.setDownloadQueueDirty();
	}

	/**
	 * Single-track form of addTracksToOfflineTracks, with the same 21 columns and values but no
	 * transaction. It clears the caches even when the insert fails.
	 */
	public static void addToOfflineTracks(Track track) {
		try {
			Date expiration = null;
			String sql = "insert into offline_tracks (track_id, download_complete, location, location_expiration_time, duration, resource, title, artist_name, ";
			sql += "mn_artist_name, album_name, mn_album_name, artist_id, mn_artist_id, album_id, ";
			sql += "mn_album_id, in_library, full_src, amg_id, item_number, disc_number, context)";
			sql += " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
			final Object[] args = new Object[] { track.getTrackId(), 0, null,
					expiration, track.getDuration(), null,
					track.getTrackName(), track.getArtistName(),
					track.getArtistName(), track.getAlbumName(),
					track.getAlbumName(), track.getArtistId(),
					track.getArtistId(), track.getAlbumId(),
					track.getAlbumId(), false, null, track.getTrackId(),
					track.getTrackNumber(), track.getDiscNumber(),
					track.getContext() };
			getDB(context).execSQL(sql, args);
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e, "DBManager.addToOfflineTracks");
		}
		DBManager.setDownloadQueueDirty();
	}

	/**
	 * Returns the first row for the id as a full OfflineTrack, or null when there is none or the
	 * query fails.
	 */
	public static OfflineTrack getOfflineTrack(String trackId) {
		OfflineTrack offlineTrack = null;
		try {
			final String query = "SELECT * FROM offline_tracks where track_id = ?";
			final String[] args = { trackId };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					offlineTrack = DBManager.loadOfflineTrackFromCursor(c);
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflineTrack", "Unable to get offline track:"
					+ trackId, e);
		}
		return offlineTrack;
	}

	/**
	 * Takes the pending row with the lowest download_order, and among equal orders the lowest id,
	 * so rows inserted together keep their insert order. It does not change the row. It clears the
	 * caches after reading all the same.
	 */
	public static OfflineTrack getNextOfflineTrackFromDownloadQueue() {
		OfflineTrack offlineTrack = null;
		try {
			final String query = "SELECT * FROM offline_tracks where download_complete = 0 order by download_order, id asc limit 1";
			final String[] args = {};
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					offlineTrack = DBManager.loadOfflineTrackFromCursor(c);
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getNextOfflineTrackFromDownloadQueue",
					"Unable to get next offline track from download queue", e);
		}
		DBManager.setDownloadQueueDirty();
		return offlineTrack;
	}

	/**
	 * Writes the download result back: file name, size, completion flag (true becomes 1, false
	 * becomes 0) and the track's numbers. The args are built outside the try, so a missing Track
	 * throws to the caller instead of being logged. It does not clear the queue caches.
	 */
	public static void updateOfflineTrack(OfflineTrack offlineTrack) {
		final String sql = "update offline_tracks set filename = ?, size = ?, download_complete = ?, duration = ?, item_number = ?, disc_number = ? where track_id = ?";
		final Object[] args = new Object[7];
		args[0] = offlineTrack.getFilename();
		args[1] = offlineTrack.getSize();
		args[2] = !offlineTrack.isDownloadComplete() ? 0 : 1;
		args[3] = offlineTrack.getTrack().getDuration();
		args[4] = offlineTrack.getTrack().getTrackNumber();
		args[5] = offlineTrack.getTrack().getDiscNumber();
		args[6] = offlineTrack.getTrack().getTrackId();
		try {
			getDB(context).execSQL(sql, args);
		} catch (Exception e) {
			Log.e("DBManager.updateOfflineTrack", e.getMessage(), e);
		}
	}

	/**
	 * The oldest 100 logged plays by id. Each carries its row id, which removeOfflinePlays later
	 * uses through getRowId to delete it.
	 */
	public static List<OfflinePlay> getNextBatchOfOfflinePlays() {
		final ArrayList<OfflinePlay> offlinePlays = new ArrayList<OfflinePlay>();
		try {
			final String query = "select * from offline_plays order by id asc limit 100";
			final String[] args = {};
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					offlinePlays.add(DBManager.loadOfflinePlayFromCursor(c));
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getNextOfflineTrackFromDownloadQueue",
					"Unable to get next offline track from download queue", e);
		}
		return offlinePlays;
	}

	/**
	 * One delete per play, each in its own try, so a failed delete is logged and the rest still
	 * run.
	 */
	public static void removeOfflinePlays(List<OfflinePlay> offlinePlays) {
		for (OfflinePlay offlinePlay : offlinePlays) {
			try {
				final String sql = "delete from offline_plays where id = '"
						+ offlinePlay.getRowId() + "'";
				getDB(context).execSQL(sql);
			} catch (Exception e) {
				Log.e("removeOfflinePlays", e.getMessage(), e);
			}
		}
	}

	/**
	 * Creates the play object first and then inserts its track id, start time and UUID. If the
	 * insert fails, the method returns null instead of a play with no stored row.
	 */
	public static OfflinePlay beginOfflinePlay(String trackId, Date startedTime) {
		OfflinePlay offlinePlay = null;
		try {
			offlinePlay = new OfflinePlay(trackId, startedTime);
			final String sql = "insert into offline_plays (track_id, played_at, uuid) values (?, ?, ?)";
			final Object[] args = new Object[] { offlinePlay.getTrackId(),
					offlinePlay.getPlayedAt(), offlinePlay.getUUID() };
			getDB(context).execSQL(sql, args);
		} catch (Exception e) {
			offlinePlay = null;
			Log.e("beginOfflinePlay", e.getMessage(), e);
		}
		return offlinePlay;
	}

	public static void endOfflinePlay(OfflinePlay offlinePlay) {
	}

	/**
	 * Clears tracks, then playlists, then playlist links inside one try, so a failure stops the
	 * steps that follow. It does not call setDownloadQueueDirty, so cached queue lists keep their
	 * earlier contents until something else clears them.
	 */
	public static void deleteAllOfflineTracks() {
		try {
			String sql = "delete from offline_tracks";
			getDB(context).execSQL(sql);
			sql = "delete from offline_playlists";
			getDB(context).execSQL(sql);
			sql = "delete from offline_playlist_tracks";
			getDB(context).execSQL(sql);
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.deleteAllOfflineTracks");
		}
	}

	/**
	 * Removes every pending row and leaves finished downloads and their files in place.
	 */
	public static void deleteDownloadQueue() {
		try {
			final String sql = "delete from offline_tracks where download_complete = 0";
			getDB(context).execSQL(sql);
		} catch (final Throwable e) {
			ExceptionUtils
					.caughtThrowable(e, "DBManager.deleteDownloadQueue");
		}
		DBManager.setDownloadQueueDirty();
	}

	/**
	 * Removes only the pending row for this track. A finished download of the same id is kept.
	 */
	public static void deleteTrackFromDownloadQueue(Track track) {
		try {
			final String sql = "delete from offline_tracks where download_complete = 0 and track_id = ?";
			getDB(context).execSQL(sql, new Object[] { track.getTrackId() });
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.deleteTrackFromDownloadQueue");
		}
		DBManager.setDownloadQueueDirty();
	}

	/**
	 * Runs the same delete as deleteDownloadQueue, pending rows only, but logs failures through
	 * Log instead of ExceptionUtils.
	 */
	public static void clearAllOfflineTracks() {
		try {
			final String query = "delete FROM offline_tracks where download_complete = 0";
			getDB(context).execSQL(query);
		} catch (final Exception e) {
			Log.e("DBManager.clearAllOfflineTracks",
					"Unable to delete download queue", e);
		}
		DBManager.setDownloadQueueDirty();
	}

	/**
	 * Reads the stored filename and deletes that file before removing the rows. When there is no
	 * row, it deletes nothing on disk. The queue caches are left as they were.
	 */
	public static void removeFromOfflineTracks(String trackId) {
		try {
			final String filenameSql = "select filename from offline_tracks where track_id = ?";
			final String[] args = { trackId };
			final Cursor c = getDB(context).rawQuery(filenameSql, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					final String filename = c.getString(0);
					FileUtils.deleteFileIfExists(filename);
				}
			}
			c.close();
			final String sql = "delete from offline_tracks where track_id = ?";
			getDB(context).execSQL(sql, new Object[] { trackId });
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.removeFromOfflineTracks");
		}
	}

	/**
	 * Deletes the playlist row and its track links. The tracks themselves stay in offline_tracks.
	 */
	public static void removeFromOfflinePlaylists(String playlistId) {
		try {
			String sql = "delete from offline_playlists where playlist_id = ?";
			getDB(context).execSQL(sql, new Object[] { playlistId });
			sql = "delete from offline_playlist_tracks where playlist_id = ?";
			getDB(context).execSQL(sql, new Object[] { playlistId });
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.removeFromOfflineTracks");
		}
	}

	/**
	 * Inserts the playlist row on its own, then the track links in one transaction. If the row
	 * insert fails, the links are still attempted.
	 */
	public static void addToOfflinePlaylists(Playlist playlist) {
		try {
			String sql = "insert into offline_playlists (playlist_id, name, description, creator_screen_name, ";
			sql += "num_plays, num_songs, image_url, creation_date, source_name, source_text, ";
			sql += "source_url)";
			sql += " values (?,?,?,?,?,?,?,?,?,?,?);";
			// Eleven values for eleven columns. num_songs takes the track count, and the creator,
			// plays, creation date and source columns are stored as empty strings.
			final Object[] args = new Object[] { playlist.getPlaylistId(),
					playlist.getName(), playlist.getDescription(), "", "",
					playlist.getTrackCount(),
					playlist.getPlaylistImageUrl(), "", "", "", "" };
			getDB(context).execSQL(sql, args);
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.addToOfflinePlaylists");
		}

		if (playlist.getTracks() != null) {
			final SQLiteDatabase db = DBManager.getDB(context);
			db.beginTransaction();
			try {
				for (final Track track : playlist.getTracks()) {
					final String sql = "insert into offline_playlist_tracks (track_id, playlist_id) values (?,?);";
					final Object[] args = new Object[] { track.getTrackId(),
							playlist.getPlaylistId() };
					// getDB returns the same shared handle as db here, so these inserts run inside
					// the transaction opened above.
					getDB(context).execSQL(sql, args);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Playlists whose name contains the text, wrapped as %text% like the track searches, sorted by
	 * name. Their track lists are left null.
	 */
	public static List<Playlist> getOfflinePlaylists(String queryString) {
		final ArrayList<Playlist> offlinePlaylists = new ArrayList<Playlist>();
		try {
			final String query = "SELECT * FROM offline_playlists where name like ? order by name asc";
			final String[] args = { "%" + queryString + "%" };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Playlist playlist = DBManager
							.loadPlaylistFromCursor(c);
					offlinePlaylists.add(playlist);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflinePlaylists", e.getMessage(), e);
		}
		return offlinePlaylists;
	}

	public static List<Playlist> getOfflinePlaylists() {
		final ArrayList<Playlist> offlinePlaylists = new ArrayList<Playlist>();
		try {
			final String query = "SELECT * FROM offline_playlists order by name asc";
			final String[] args = {};
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Playlist playlist = DBManager
							.loadPlaylistFromCursor(c);
					offlinePlaylists.add(playlist);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflinePlaylists", e.getMessage(), e);
		}
		return offlinePlaylists;
	}

	public static OfflinePlaylist getOfflinePlaylist(String playlistId) {
		return DBManager.getOfflinePlaylist(playlistId, false);
	}

	/**
	 * Builds the OfflinePlaylist only when the row exists, so an unknown id returns null. With
	 * loadTracks, a second query fills the playlist's tracks from getOfflinePlaylistTracks.
	 */
	public static OfflinePlaylist getOfflinePlaylist(String playlistId,
													 boolean loadTracks) {
		OfflinePlaylist offlinePlaylist = null;
		try {
			final String query = "select * from offline_playlists where playlist_id = ?";
			final String[] args = { playlistId };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					offlinePlaylist = new OfflinePlaylist();
					final Playlist playlist = DBManager
							.loadPlaylistFromCursor(c);
					offlinePlaylist.setPlaylist(playlist);
					if (loadTracks) {
						final List<Track> playlistTracks = DBManager
								.getOfflinePlaylistTracks(playlistId);
						playlist.setTracks(playlistTracks);
					}
				}
			}
			c.close();
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.getOfflinePlaylist");
		}
		return offlinePlaylist;
	}

	/**
	 * A join of links to offline_tracks, in either download state. Linked ids with no
	 * offline_tracks row are dropped. With no ORDER BY, SQLite does not promise any order.
	 */
	public static List<Track> getOfflinePlaylistTracks(String playlistId) {
		final ArrayList<Track> offlineTracks = new ArrayList<Track>();
		try {
			final String query = "SELECT ot.* FROM offline_tracks ot, offline_playlist_tracks opt"
					+ " where ot.track_id = opt.track_id and opt.playlist_id = ?";
			final String[] args = { playlistId };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Track offlineTrack = DBManager.loadTrackFromCursor(c);
					offlineTracks.add(offlineTrack);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Exception e) {
			Log.e("DBManager.getOfflinePlaylistTracks", e.getMessage(), e);
		}
		return offlineTracks;
	}

	/**
	 * Counts linked tracks whose row is not marked 1 and returns true when that count is 0. A
	 * playlist with no links, or an unknown id, also gives true. A query error gives false.
	 */
	public static boolean isPlaylistDownloadComplete(String playlistId) {
		boolean complete = false;
		try {
			final String query = "select count(*) from offline_tracks ot, offline_playlist_tracks opt"
					+ " where ot.track_id = opt.track_id and opt.playlist_id = ?"
					+ " and ot.download_complete != 1";
			final String[] args = { playlistId };
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				final int notDownloadedCount = c.getInt(0);
				c.close();
				complete = notDownloadedCount == 0;
			} else {
				c.close();
			}
		} catch (final Exception e) {
			Log.e("DBManager.isPlaylistDownloadComplete", e.getMessage(), e);
		}
		return complete;
	}

	/**
	 * True only when the album lists at least one track and every one of them is in the pending
	 * download queue map. A finished track is not in that map, so it makes the result false. An
	 * empty or null track list gives false.
	 */
	public static boolean isAlbumOfflineOrQueued(Album album) {
		boolean queued = false;
		final List<Track> tracks = album.getTracksAsList();
		if (tracks != null && !tracks.isEmpty()) {
			queued = true;
			final HashMap<String, Boolean> ids = DBManager.getDownloadQueueIds();
			for (final Track track : tracks) {
				final Boolean isDownloading = ids.get(track.getTrackId());
				if (isDownloading != null && isDownloading) {
					// this track is queued, check the next one
				} else {
					queued = false;
					break;
				}
			}
		}
		return queued;
	}

	/**
	 * Scans all distinct finished albums for an equal id. True means at least one track of the
	 * album is fully downloaded, not all of them. A null id gives false.
	 */
	public static boolean isAlbumOfflineAndDownloaded(String albumId) {
		boolean found = false;
		if (albumId != null) {
			final List<Album> albums = getOfflineAlbums();
			for (final Album album : albums) {
				if (albumId.equals(album.getAlbumId())) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * MILLIS_PER_DAY is declared long, so 30 times 86,400,000 is computed as a long: 2,592,000,000
	 * ms after now.
	 */
	public static Date expirationDateFromNow() {
		final Date now = new Date();
		final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
		return new Date(now.getTime() + 30 * MILLIS_PER_DAY);
	}

	/**
	 * Gives each track the queue_order start_index plus its position. For example, start_index 5
	 * with three tracks gives 5, 6 and 7. The inserts then run in one transaction.
	 */
	public static void addTracksToPlayQueue(List<Track> tracks, int start_index) {
		final String[] sql_table = new String[tracks.size()];
		final Object[][] args_table = new Object[tracks.size()][21];
		int i = 0;
		for (Track track : tracks) {
			try {
				final String sql = "insert into play_queue_tracks (track_id, queue_order, location, location_expiration_time, radio_track, duration, resource, title, artist_name, "
						+ "mn_artist_name, album_name, mn_album_name, artist_id, mn_artist_id, album_id, "
						+ "mn_album_id, in_library, full_src, amg_id, item_number, disc_number, context)"
						+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
				final Date in30Days = expirationDateFromNow();
				// 22 values for 22 columns. The album image URL goes into full_src, which
				// loadTrackFromCursor reads back as the image URL. Null image URL, track number
				// and disc number are stored as empty strings. radio_track starts at 0, and
				// location_expiration_time is 30 days from now.
				final Object[] args = new Object[] { track.getTrackId(),
						start_index + i, "", in30Days, 0, track.getDuration(),
						"", track.getTrackName(), track.getArtistName(),
						track.getArtistName(), track.getAlbumName(),
						track.getAlbumName(), track.getArtistId(),
						track.getArtistId(), track.getAlbumId(),
						track.getAlbumId(), false,
						track.getAlbumImageUrl() == null ? ""
								: track.getAlbumImageUrl(), track.getTrackId(),
						track.getTrackNumber() == null ? "" : track
								.getTrackNumber(),
						track.getDiscNumber() == null ? "" : track
								.getDiscNumber(), track.getContext() };

				sql_table[i] = sql;
				args_table[i] = args;

			} catch (final Throwable e) {
				ExceptionUtils.caughtThrowable(e,
						"DBManager.addToPlayQueue");
			}
			i++;
		}
		final SQLiteDatabase db = DBManager.getDB(context);
		db.beginTransaction();
		try {
			// a failing insert rolls back the whole batch
			for (i = 0; i < sql_table.length; i++) {
				db.execSQL(sql_table[i], args_table[i]);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Single-track form with the caller's queue_order and no transaction. Failures are only
	 * reported.
	 */
	public static void addToPlayQueue(Track track, int queue_order) {
		try {
			final String sql = "insert into play_queue_tracks (track_id, queue_order, location, location_expiration_time, radio_track, duration, resource, title, artist_name, "
					+ "mn_artist_name, album_name, mn_album_name, artist_id, mn_artist_id, album_id, "
					+ "mn_album_id, in_library, full_src, amg_id, item_number, disc_number, context)"
					+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
			final Date in30Days = expirationDateFromNow();
			final Object[] args = new Object[] { track.getTrackId(),
					queue_order, "", in30Days, 0, track.getDuration(), "",
					track.getTrackName(), track.getArtistName(),
					track.getArtistName(), track.getAlbumName(),
					track.getAlbumName(), track.getArtistId(),
					track.getArtistId(), track.getAlbumId(),
					track.getAlbumId(), false,
					track.getAlbumImageUrl() == null ? "" : track
							.getAlbumImageUrl(),
					track.getTrackId(),
					track.getTrackNumber() == null ? "" : track
							.getTrackNumber(),
					track.getDiscNumber() == null ? "" : track.getDiscNumber(),
					track.getContext() };
			getDB(context).execSQL(sql, args);
		} catch (final Throwable e) {
			ExceptionUtils
					.caughtThrowable(e, "DBManager.addToPlayQueue");
		}
	}

	/**
	 * Deletes every play-queue row with this track id, so a track queued twice loses both entries.
	 */
	public static void removeFromPlayQueue(String trackId) {
		try {
			final String sql = "delete from play_queue_tracks where track_id = ?";
			getDB(context).execSQL(sql, new Object[] { trackId });
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.removeFromPlayQueue");
		}
	}

	public static void deletePlayQueue() {
		try {
			final String sql = "delete from play_queue_tracks";
			getDB(context).execSQL(sql);
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e, "DBManager.deletePlayQueue");
		}
	}

	/**
	 * Sets each row's queue_order to the track's index in the list, so [A, B, C] gives A=0, B=1,
	 * C=2. The updates are not wrapped in a transaction, so an error stops partway and the earlier
	 * updates stay. A track id listed twice keeps the last index.
	 */
	public static void updatePlayQueueOrder(List<Track> playQueueTracks) {
		String updateSql = "";
		int queueOrder = 0;
		try {
			while (queueOrder < playQueueTracks.size()) {
				final Track track = playQueueTracks.get(queueOrder);
				updateSql = "update play_queue_tracks set queue_order = "
						+ queueOrder + " where track_id = ?";
				getDB(context).execSQL(updateSql,
						new Object[] { track.getTrackId() });
				queueOrder++;
			}
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.updatePlayQueueOrder");
		}
	}

	/**
	 * The whole play queue sorted by queue_order, with each row turned into a Track by
	 * loadTrackFromCursor.
	 */
	public static ArrayList<Track> getPlayQueue() {
		final ArrayList<Track> playQueueTracks = new ArrayList<Track>();
		try {
			final String query = "SELECT * FROM play_queue_tracks order by queue_order asc";
			final String[] args = {};
			final Cursor c = getDB(context).rawQuery(query, args);
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					final Track track = DBManager.loadTrackFromCursor(c);
					playQueueTracks.add(track);
					c.moveToNext();
				}
			}
			c.close();
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.getDownloadQueue");
		}
		return playQueueTracks;
	}

	/**
	 * Writes the track's duration into the SQL text and sets radio_track to 0 for every row with
	 * this id.
	 */
	public static void updatePlayQueueTrack(Track track) {
		final String radioTrackValue = "0";
		final String sql = "update play_queue_tracks set duration = "
				+ track.getDuration() + ", " + "radio_track = "
				+ radioTrackValue + " where track_id = ?";
		try {
			getDB(context).execSQL(sql, new Object[] { track.getTrackId() });
		} catch (final Throwable e) {
			ExceptionUtils.caughtThrowable(e,
					"DBManager.updatePlayQueueTrack");
		}
	}

	/**
	 * Shared row mapper for offline_tracks and play_queue_tracks, which both have these columns.
	 * Genre is always empty. A NULL integer column reads as 0. Discs and item numbers are passed
	 * in the order the Track constructor takes them.
	 */
	protected static Track loadTrackFromCursor(Cursor c) {
		final String trackId = c.getString(c.getColumnIndex("track_id"));
		final String trackName = c.getString(c.getColumnIndex("title"));
		final String artistId = c.getString(c.getColumnIndex("artist_id"));
		final String artistName = c.getString(c.getColumnIndex("artist_name"));
		final String albumId = c.getString(c.getColumnIndex("album_id"));
		final String albumName = c.getString(c.getColumnIndex("album_name"));
		final String albumImageUrl = c.getString(c.getColumnIndex("full_src"));
		final String genre = "";
		final Integer seconds = c.getInt(c.getColumnIndex("duration"));
		final Integer itemNumber = c.getInt(c.getColumnIndex("item_number"));
		final Integer discNumber = c.getInt(c.getColumnIndex("disc_number"));
		final String context = c.getString(c.getColumnIndex("context"));
		return new Track(trackId, trackName, artistId, artistName, albumId,
				albumName, albumImageUrl, genre, seconds, discNumber,
				itemNumber, context);
	}

	/**
	 * Maps only id, name, description and image URL. The created date is the moment of loading,
	 * not a stored value, and tracks stay null until getOfflinePlaylist fills them.
	 */
	protected static Playlist loadPlaylistFromCursor(Cursor c) {
		List<Track> tracks = null;
		final Date createdAt = new Date();
		final String playlistId = c.getString(c.getColumnIndex("playlist_id"));
		final String title = c.getString(c.getColumnIndex("name"));
		final String description = c.getString(c.getColumnIndex("description"));
		final String imageUrl = c.getString(c.getColumnIndex("image_url"));
		final Playlist playlist = new Playlist(playlistId, tracks, createdAt,
				imageUrl, title, description);
		return playlist;
	}

	/**
	 * Adds the download fields to the Track from loadTrackFromCursor. getInt never yields null, so
	 * the null check always passes and the flag is true only when the column holds 1.
	 */
	protected static OfflineTrack loadOfflineTrackFromCursor(Cursor c) {
		final OfflineTrack offlineTrack = new OfflineTrack();
		final Track track = DBManager.loadTrackFromCursor(c);
		offlineTrack.setTrack(track);
		offlineTrack.setFilename(c.getString(c.getColumnIndex("filename")));
		offlineTrack.setDownloadOrder(c.getInt(c
				.getColumnIndex("download_order")));
		final Integer downloadComplete = c.getInt(c
				.getColumnIndex("download_complete"));
		offlineTrack.setDownloadComplete(downloadComplete != null
				&& downloadComplete.intValue() == 1);
		return offlineTrack;
	}

	/**
	 * Reads the row id as well, so removeOfflinePlays can delete this exact row. played_at is read
	 * as epoch milliseconds.
	 */
	protected static OfflinePlay loadOfflinePlayFromCursor(Cursor c) {
		int rowId = c.getInt(c.getColumnIndex("id"));
		String trackId = c.getString(c.getColumnIndex("track_id"));
		String uuid = c.getString(c.getColumnIndex("uuid"));
		Long playedAt = c.getLong(c.getColumnIndex("played_at"));
		OfflinePlay offlinePlay = new OfflinePlay(trackId, rowId,
				playedAt.longValue(), uuid);
		return offlinePlay;
	}

	/**
	 * Guards building and clearing the download-queue caches. It is a static field, so it is set
	 * when the class loads, before any method can run.
	 */
	private static final Object DOWNLOAD_QUEUE_LOCK = new Object();

}
