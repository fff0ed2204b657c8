package com.belretro.android.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.belretro.android.R;
import com.belretro.android.crypto.MogEncrypter;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ContextIndependentAlerter;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.FileUtils;
import com.belretro.android.util.NotificationUtils;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Album;
import com.belretro.api.model.Asset;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;
import com.belretro.jni.MogDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages the offline download queue. A background thread takes the next
 * offline track from the database, downloads it into a temporary file,
 * moves the finished file into the download storage directory and reports
 * progress to registered {@code DownloadListener}s.
 * 
 * @see #markDownloadAsComplete(MogDownloader)
 */

public class DownloadQueueManager {
	/**
	 * Also used as the lock object for creating the singleton.
	 */
	private static final String TAG = DownloadQueueManager.class.getSimpleName();
	private static DownloadQueueManager instance = null;
	/**
	 * Static and set by init; file and preference methods need init to have run first.
	 */
	private static Context context = null;
	/**
	 * The thread that is running downloader.
	 */
	private DownloadThread downloadThread = null;
	private NotificationUtils notificationUtils;
	
	private List<DownloadListener> listeners;
	/**
	 * Starts paused, so the download thread waits until start is called.
	 */
	private boolean paused = true;
	
	// Used by the downloader thread
	private OfflineTrack track = null;
	private MogDownloader downloader = null;
	/**
	 * Wall-clock time in milliseconds after which a timed pause ends; 0 means no timed resume.
	 */
	private long resumeTime = 0;
	
	public static DownloadQueueManager getInstance() {
		// Only creation is locked; the instance is read after the lock is released.
		synchronized(TAG) {
			if (instance == null)
				instance = new DownloadQueueManager();
		}
		return instance;
	}
	
	private DownloadQueueManager() {
		listeners = new ArrayList<DownloadListener>();
	}
	
	/**
	 * The handler argument is not stored.
	 */
	public void init(final Context context, NotificationUtils notificationUtils, Handler handler) {
		DownloadQueueManager.context = context;
		this.notificationUtils = notificationUtils;
	}
	
	/**
	 * Add listeners to catch progress events from the current downloader.
	 * The callbacks are made from the download thread.
	 */
	public void addDownloadListener(DownloadListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Remove a listener.
	 */
	public void removeDownloadListener(DownloadListener listener) {
		synchronized(listeners) {
			try {
				// Removing a listener that was never added leaves the list unchanged.
				listeners.remove(listener);
			} catch (Throwable t) { ExceptionUtils.caughtThrowable(t, "DownloadManager.removeDownloadListener"); }
		}
	}
	
	/**
	 * Asynchronously queue up all tracks on an album.
	 * 
	 * @param album
	 */
	public void addToOfflineAlbums(Album album) {
		new QueueAlbumForDownload().execute(album);
	}	
	
	/**
	 * This is used to add a playlist to the offline queue
	 * 
	 */
	public void addToOfflinePlaylists(Playlist playlist) {
		new QueuePlayListForDownload().execute(playlist);
	}

	/**
	 * Adds tracks to the offline tracks (Doesn't affect downloading status!!!). 
	 * 
	 * @param tracks
	 */
	public void addDownloads(List<Track> tracks) {
		// Downloads are starting, so the stream contention dialog is suppressed until a download
		// completes.
		RestAdapterProxy.setShowStreamContentionDialog(false);
		ArrayList<Track> downloadQueue = DBManager.getDownloadQueueAsTracks();
		
		ArrayList<String> queuedIds = new ArrayList<String>();
		for (Track queued : downloadQueue)
			queuedIds.add(queued.getTrackId());
		ArrayList<Track> queue = new ArrayList<Track>();
		// Tracks already in the download queue (matched by id) are not queued again.
		for (Track track : tracks) {
			if (!queuedIds.contains(track.getTrackId()))
				queue.add(track);
		}
		DBManager.addTracksToOfflineTracks(queue);
	}
	
	/**
	 * Adds a single track to the offline tracks, unless it is already offline or queued.
	 * @param track
	 */
	public void addDownload(Track track) {
		RestAdapterProxy.setShowStreamContentionDialog(false);
		if(!DBManager.isTrackOffline(track, true) && !DBManager.isTrackOffline(track, false))
			DBManager.addToOfflineTracks(track);
	}

	/**
	 * Remove all tracks on an album from the download queue.
	 * 
	 * @param album
	 */
	public void removeFromOfflineAlbums(Album album) {
		List<Track> trackList = album.getTracksAsList();
		// An album fetched without its tracks falls back to the offline tracks stored for it.
		if(trackList == null) {
			// if the album does not have tracks, attempt to get offline tracks out of the album. 
			trackList = DBManager.getOfflineTracksForAlbum(album);
		}
		if (trackList != null) {
			for (Track track : trackList) {
				removeDownload(track);
			}
		}
	}
	
	/**
	 * This is used to remove the playlist from offine playlist
	 * 
	 */
	public void removeFromOfflinePlaylists(Playlist playlist) {
		List<Track> trackList = playlist.getTracksAsList();
		if(trackList == null) {
			// if the playlist does not have tracks
			trackList =  DBManager.getOfflinePlaylistTracks(playlist.getPlaylistId());
		}
		if(trackList != null){
			for(Track playlistTrack : trackList){
				removeTrack(playlistTrack);
			}
		}
		// The playlist row is removed after its tracks, even when no track list was found.
		DBManager.removeFromOfflinePlaylists(playlist.getPlaylistId());
	}
	
	/**
	 * Remove the download.
	 * 
	 * @param track
	 */
	public void removeDownload(Track track) {
		removeTrack(track);
	}
	
	/**
	 * Delete all download files and clear download queue.
	 */
	public void deleteAllDownloads() {
		synchronized(this) {
			// Clearing track before pausing makes the download loop drop this track instead of
			// completing it.
			if (downloadThread != null && track != null) {
				track = null;
				if (downloader != null) {
					try {
						// Pause failures are ignored so the database and files are still cleared.
						downloader.pause();						
					} catch (Exception e) {}			
				}
			}
		
			DBManager.deleteAllOfflineTracks();
			// Deletes the whole storage directory, including cached files kept in it.
			FileUtils.deleteDirectory(getDownloadStorageDirectory());
		}
	}
	
	/**
	 * Delete downloaded tracks that are no longer in the download queue.
	 */
	public void clearTracksNotInDB() {
		ArrayList<OfflineTrack> tracks = DBManager.getOfflineTracks();
		File downloadDir = getDownloadStorageDirectory();
		// listFiles can return null on an I/O error, and this loop does not check for it.
		if (downloadDir.exists()) {
			File[] files = downloadDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					String filepath = files[i].getAbsolutePath();
					boolean fileFound = false;
					for (OfflineTrack track: tracks) {
						// Matching is by absolute path, so filenames stored in the database must
						// be absolute.
						if (track.getFilename().equals(filepath)) {
							fileFound = true;
						}
					}
					if (!fileFound) {
						FileUtils.deleteFileIfExists(filepath);
					}
				}
			}
		}
	}
	
	public void clearDownloadQueue() {
		synchronized(this) {
			// Same order as deleteAllDownloads, but files on disk are kept.
			if (downloadThread != null && track != null) {
				track = null;
				if (downloader != null) {
					try {
						downloader.pause();						
					} catch (Exception e) {
					}
				}
			}
			DBManager.clearAllOfflineTracks();
		}
	}
	
	/**
	 * Removes a track from the offline tracks. If it is the track currently
	 * being downloaded, the downloader is paused and the current track dropped.
	 */
	public void removeTrack(Track trackToRemove) {
		synchronized(this) {
			if (trackToRemove != null) {
				// Only the track being downloaded interrupts the downloader; other tracks are just
				// removed from the database.
				if (downloadThread != null && track != null && track.getTrack().getTrackId().equals(trackToRemove.getTrackId())) {
					track = null;
					if (downloader != null) {
						try {
							downloader.pause();
						} catch (Exception e) {
						}
					}
				}
				
				DBManager.removeFromOfflineTracks(trackToRemove.getTrackId());
				DBManager.setDownloadQueueDirty();
			}
		}
	}	
	
	/**
	 * Begin downloading things from the offline queue. Called after new
	 * items are added to the offline download queue.
	 */
	public void start() {
		// Does nothing while the user has paused downloads manually, or while a thread told to
		// stop is still set.
		if (!Preferences.downloadingIsManuallyPaused(context) && (downloadThread == null || !downloadThread.shouldStop)) {
			if (downloadThread == null) {
				downloadThread = new DownloadThread();
				downloadThread.start();
			}
			// Clears any timed resume, because downloading continues now.
			resumeTime = 0;
			paused = false;
		}
	}
	
	/**
	 * Stop the download thread, clear the state and wait for start to be called.
	 */
	public void stop() {
		if (downloadThread != null) {
			// The thread only sees the flag on its next loop check, so the current download step
			// can finish first.
			downloadThread.shouldStop = true;
			downloadThread = null;
		}
	}

	/**
	 * Pause downloading and notify listeners. The next call to start will
	 * continue to process the queue.
	 * @see #pauseUntil(long)
	 */
	public void pause() {
		// A timeout of 0 means an indefinite pause until start is called.
		pauseUntil(0);
		
		synchronized(listeners) {
			for (DownloadListener listener : listeners) {
				listener.downloadsPaused();
			}
		}
	}

	public void pauseUntil(long timeout) {
		// A timeout only arms when not already paused, so an existing pause is not shortened.
		// Example: pauseUntil(200) while running resumes about 200 ms later.
		if (timeout > 0 && !paused) {
			Date today = new Date();
			resumeTime = today.getTime();
			resumeTime += timeout;
		} else {
			resumeTime = 0;
		}
		paused = true;
	}
	
	/**
	 * User has forced offline mode, but there is no connectivity
	 */
	public boolean inOfflineMode() {
		// All three must hold: forced offline, no connectivity, and temporary offline mode.
		return (Preferences.forceOfflineMode(context) && !ConnectivityUtils.isConnected(context) && Preferences.temporaryOfflineMode(context));
	}
	
	public boolean isPaused() {
		return paused || inOfflineMode();
	}
	
	/**
	 * Background thread that works through the download queue.
	 */
	protected class DownloadThread extends Thread {

		/**
		 * Volatile, as stop writes it from another thread.
		 */
		private volatile boolean shouldStop = false;
		
		public DownloadThread() {
		}
		
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (!shouldStop) {
				// Polls once per second; after a timed pause ends, start clears the pause.
				while (isPaused() && !shouldStop) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					
					if (resumeTime != 0 && (new Date()).getTime() > resumeTime) {
						getInstance().start();
					}
				}

				prepareNextDownloader();
				if (downloader != null) {

					MogDownloader.State state = null;
					do {
						// Progress is a percentage; a fraction of 0.42 gives 42.
						int progress = (int)(downloader.getDownloadProgress() * 100.0f);
						// If getState throws, the default of ERROR runs the error handling.
						state = MogDownloader.State.ERROR;
						try {
							state = downloader.getState();
						} catch (Exception e) {}
						
						switch(state) {
							case DOWNLOADING:
								reportDownloadProgress(progress);
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {}
								break;
							case ERROR:
								handleDownloaderError();
								break;
							case DONE:
								markDownloadAsComplete(downloader);
								break;
						}
						// loop while the download completes
					} while ((state == MogDownloader.State.DOWNLOADING || state == MogDownloader.State.CONNECTING) && !isPaused() && !shouldStop);
					try {
						if (downloader != null) {
							// After leaving the loop the downloader is paused; if the track is
							// still set, the next pass restarts it.
							downloader.pause();
						}
					} catch (Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Takes the next queued track if there is no current one, then acquires
	 * its media location and starts the downloader.
	 */
	public void prepareNextDownloader() {
		synchronized(this) {
			if (track == null) {
				// A new track always needs a fresh downloader, because the temp path depends on
				// the track ID.
				downloader = null;
				track = DBManager.getNextOfflineTrackFromDownloadQueue();
				if (track == null) {
					// An empty queue causes a short timed pause, so the thread polls the database
					// instead of spinning.
					pauseUntil(200);
					return;
				}
			}
			
			int previousBitrate = 0;
			if (downloader != null) {
				// The bitrate of the current downloader is passed when the media location is
				// requested again.
				previousBitrate = downloader.getBitrate();
			}
			
			Asset asset = new Asset();
			String assetUrl = getMediaLocation(track.getTrack(), previousBitrate, Preferences.highQualityDownloads(context), asset, RestAdapterProxy.getNetworkType(context));
			// getMediaLocation has already paused or removed the track, so nothing more is done
			// here.
			if (assetUrl == null) {
				return;
			}

			if (downloader == null) {
				try {
					// The temp file extension comes from the asset codec filled in by
					// getMediaLocation.
					downloader = new MogDownloader(
							getTempPathForTrack(track.getTrack().getTrackId(),
									Asset.codecToExtension(asset.codec)),
										MogEncrypter.getCryptoKey(context), false);
				} catch (Exception e) {
					Log.e(TAG, "Problem setting up downloader" + e.toString());
					downloader = null;
					pauseUntil(200);
					return;
				}
			}
			try {
				downloader.setUrl(assetUrl, asset.bitrate);
				downloader.start();
			} catch (Exception e) {
				Log.e(TAG,  "Problem starting up downloader" + e.toString());
				// Dropping the downloader while keeping the track means the next pass builds a new
				// downloader.
				downloader = null;
				pauseUntil(200);
				return;
			}
			
			// Suppresses the contention dialog while this download runs.
			RestAdapterProxy.setShowStreamContentionDialog(false);
			
			synchronized(listeners) {
				for (DownloadListener listener : listeners) {
					listener.startedDownload(track);
				}
			}
		}
	}
	
	/**
	 * Acquires the media location for a track. Returns null and pauses
	 * downloading on a retry or contention result, and removes the track
	 * from the downloads if its stream is unavailable.
	 */
	private String getMediaLocation(Track track, int currentBitrate, boolean highQuality, Asset asset, int networkType) {
		String mediaUrl = RestAdapterProxy.acquireMediaLocation(track.getTrackId(), currentBitrate, highQuality, false, true, asset, networkType);
		// RETRY_STREAM, STREAM_UNAVAIL and STREAM_CONTENTION are sentinel strings, not URLs.
		if (mediaUrl == null || mediaUrl.equals(RestAdapterProxy.RETRY_STREAM)) {
			pause();
			return null;
		} else if (mediaUrl.equals(RestAdapterProxy.STREAM_UNAVAIL)) {
			// Removes the track from the offline tracks, so the next pass takes another track.
			removeDownload(track);
			Log.e(TAG,"STREAM_UNAVAIL encountered in getMediaLocation for track: "+track.getTrackId());
			return null;
		} else if (mediaUrl.equals(RestAdapterProxy.STREAM_CONTENTION)) {
			pause();
			return null;
		}
		return mediaUrl;
	}
	
	/**
	 * There was a download error.
	 */
	private void handleDownloaderError() {
		String downloadError;
		synchronized(this) {			
			// Expects track and downloader to be set; the download loop only calls this with an
			// active downloader.
			Log.e(TAG, "Download failed. Track ID: " + track.getTrack().getTrackId() + " Error: " + downloader.getError());
		
			switch(downloader.getError()) {
			// Lost connectivity shows a notification only; the loop exits and the track retries on
			// the next pass.
			case MogDownloader.MOG_ERROR_NETWORK_ERROR:
				// lost connectivity
				notificationUtils.showLostConnectivityNotification();
				break;
			case MogDownloader.MOG_ERROR_NO_SPACE_LEFT:
				downloadError = context.getString(R.string.text_download_stopped_no_space);
				//No space left error: stop downloading
				if(!checkTrackFileExits(track)) {
					downloadError = context.getString(R.string.text_sd_card_error);
				}

				ContextIndependentAlerter.showAlert(context.getString(R.string.title_download_error), downloadError);
				pause();
				// Pause, then stop: the thread ends and start must be called again.
				stop();
				break;
			case MogDownloader.MOG_ERROR_PROTOCOL_FAILURE:
				// drop the current track and downloader
				track = null;
				downloader = null;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Notifies listeners of the current track's download progress.
	 * 
	 * @param progress
	 */
	private void reportDownloadProgress(int progress) {
		synchronized(this) {
			if (track != null) {
				synchronized(listeners) {
					for (DownloadListener listener : listeners) {
						try { 
							listener.downloadProgress(track, progress);
						} catch (Throwable t) {ExceptionUtils.caughtThrowable(t, "DownloadQueueManager posting progress"); }
					}
				}
			}
		}
	}

	/**
	 * Deletes all the contents of the ../MOG/TMP directory.
	 */
	public void deleteTmpDirectoryContents() {
		FileUtils.deleteDirectory(getDownloadTemporaryStorageDirectory());
	}

	/**
	 * Gets a cached download file.
	 * 
	 * @param filename
	 * @throws IOException
	 */
	public File getCachedDownloadFile(String filename, String type) throws IOException {
		return getDownloadFile(filename, type, true);
	}

	/**
	 * Gets a download file, creating it if it does not exist.
	 * 
	 * @param filename
	 * @throws IOException
	 */
	public File getDownloadFile(String filename, String type, boolean isCached) throws IOException {
		// Cached files share the storage directory and differ only by the "cached-" prefix.
		if(isCached){
			filename = "cached-" + filename;
		}
		File file = new File(getDownloadStorageDirectory(), filename);
		// A file with no extension is returned if it exists; otherwise the name with the type
		// extension is used.
		if(!file.exists()) {
			if(type != null) {
				filename += "." + type;
			}
			file = new File(getDownloadStorageDirectory(), filename);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					// If creation fails, the file is still returned, even though it may not exist.
					ContextIndependentAlerter.showAlert(context.getString(R.string.title_download_error), context.getString(R.string.text_sd_card_error));
					pause();
				} catch (Throwable t) { ExceptionUtils.caughtThrowable(t, "DownloadManager.pauseDownloading"); }
			}
		}
		return file;
	}
	
	boolean checkTrackFileExits(OfflineTrack track) {
		File file = new File(downloader.getPath());
		return file.exists();
	}
	
	/**
	 * Move the finished temporary download file into the download storage directory.
	 */
	File moveCompletedDownloadedTofinalLocation(MogDownloader finishedDownloader) {
		File tmp = new File(finishedDownloader.getPath());
		File destination = createFinalTrackFileFromDownloader(finishedDownloader);
		// The destination is created empty first; renameTo then replaces it.
		if (!tmp.exists() || !destination.exists()) {
			Log.e(TAG, "Either temporary or destination file don't exist");
			return null;
		}
		
		// renameTo can fail across storage volumes; in that case null is returned.
		if (!tmp.renameTo(destination)) {
			destination = null;
		}
		
		return destination;
	}

	/**
	 * Creates the final file, named after the downloader's file, in the download storage directory.
	 */
	private File createFinalTrackFileFromDownloader(MogDownloader finishedDownloader) {
		File file = new File(finishedDownloader.getPath());
		// The final name keeps the temp name, for example TMP/123.mp3 becomes MOG/123.mp3.
		return createFileOrDisplayError(getDownloadStorageDirectory(), file.getName());
	}
	
	/**
	 * Returns the absolute path for the temporary download file.
	 */
	private String getTempPathForTrack(String trackId, String type) {
		String filename = trackId;
		if(type != null)
			filename += "." + type;
		// The file is created ahead of time so the downloader gets an existing path.
		File file = createFileOrDisplayError(getDownloadTemporaryStorageDirectory(), filename);
		return file.getAbsolutePath();
	}
	
	private File createFileOrDisplayError(File directory, String filename) {
		File file = new File(directory, filename);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				ContextIndependentAlerter.showAlert(context.getString(R.string.title_download_error), context.getString(R.string.text_sd_card_error));
				pause();
			} catch (Throwable t) { ExceptionUtils.caughtThrowable(t, "DownloadQueueManager.error happened creating a directory"); }
		}
		
		return file;
	}
	
	/**
	 * Returns the upper download directory (and this will create it if it needs
	 * to be created).  Defaults to checking primary storage first.
	 */
	public File getDownloadStorageDirectory() {
		return getDownloadStorageDirectory(false);
	}
	
	public File getDownloadTemporaryStorageDirectory() {
		// The parent directory is created first so the TMP subdirectory can be created.
		FileUtils.createDirectory("MOG", false, context);
		return FileUtils.createDirectory("MOG/TMP", false, context);
	}
	
	/**
	 * Returns the upper download directory (and this will create it if it needs
	 * to be created).
	 */
	public File getDownloadStorageDirectory(boolean preferSecondaryStorage) {
		return FileUtils.createDirectory("MOG", preferSecondaryStorage, context);
	}
	
	/**
	 * This is used to add playlist asynchronously to offline playlists
	 */
	private class QueuePlayListForDownload extends AsyncTask<Playlist, Void, Playlist> {
		@Override
		protected Playlist doInBackground(Playlist... params) {
			if (params[0] != null) {
				// Replaces the argument with the server copy so the full track list is available; a
				// client-made playlist (id with "-") has no server copy and keeps its own tracks.
				if (!params[0].getPlaylistId().contains("-"))
					params[0] = RestAdapterProxy.getPlaylist(params[0].getPlaylistId());
				if (params[0] == null || params[0].getTracksAsList() == null)
					return params[0];
				DownloadQueueManager.this.addDownloads(params[0].getTracksAsList());
				long cTime = System.currentTimeMillis();
				// The offline playlist is recorded after its tracks are queued.
				DBManager.addToOfflinePlaylists(params[0]);
				long time = System.currentTimeMillis() - cTime;

				Log.d(TAG, ">>>>>addToOfflinePlaylists took!!!!!!!!!!!!!!! : " + time);
			}
			return params[0];
		}
		
		@Override
		protected void onPostExecute(Playlist playlist) {
			if (playlist != null && playlist.getTracks() != null) {
				CachedContentService.cacheDownloadedPlaylistArt(playlist, CachedContentService.getLastSavedActivity());
			}
		}
	}
	
	private class QueueAlbumForDownload extends AsyncTask<Album, Void, Album> {
		@Override
		protected Album doInBackground(Album... params) {
			if (params[0] != null) {
				Track[] tracks = params[0].getTracks();
				// Only fetches from the server when the album arrives without tracks.
				if (tracks == null || tracks.length <= 0) {
					params[0] = RestAdapterProxy.getAlbumWithTracks(params[0].getAlbumId());
				}
			}
			return params[0];
		}
		
		@Override
		protected void onPostExecute(Album album) {
			if (album != null && album.getTracks() != null) {
				Track[] tracks = album.getTracks();
				for (Track track : tracks) {
					// Runs on the UI thread, so each track's database call is made there.
					addDownload(track);
				}
			}
		}
	}
	
	/**
	 * Marks a download as complete.
	 * 
	 * Moves the finished file into place and updates the offline track and
	 * play queue track in the database.
	 */
	private void markDownloadAsComplete(MogDownloader finishedDownloader) {
		synchronized(this) {
			// A null track means the track was removed during download; the finished file is left
			// in place.
			if (track != null) {
				File destination = moveCompletedDownloadedTofinalLocation(finishedDownloader);
				if (destination == null || !destination.exists()) {
					Log.e(TAG, "Problem occured with moveCompletedDownloadedTofinalLocation, destination doesn't exist");
				}
				else {
					long size = destination.length();
					track.setSize(size);
					track.setDownloadComplete(true);
					track.setFilename(destination.getAbsolutePath());
					DBManager.updateOfflineTrack(track);
					DBManager.updatePlayQueueTrack(track.getTrack());
				}
				
				// Allows the contention dialog again once a download completes.
				RestAdapterProxy.setShowStreamContentionDialog(true);

				// Listeners are notified even if the move failed, and the track is then cleared.
				DBManager.setDownloadQueueDirty();
				
				synchronized(listeners) {
					for (DownloadListener listener : listeners) {
						listener.downloadComplete(track);					
					}
				}
				track = null;
			}
		}
	}
}
