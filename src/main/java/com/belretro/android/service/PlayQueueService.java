/*
 * Keeps the app's play queue as one shared instance: an in-memory track list mirrored in
 * DBManager's stored queue, plus a current index persisted in Preferences under
 * "playQueuePosition". Add, insert and delete calls update the list, the database and the shuffle
 * pool, then notify PlayQueueServiceListener objects. Navigation methods choose the next index
 * from the radio, shuffle and repeat settings and start a PrepareAndPlayTrackThread that asks the
 * MogMediaPlayer to prepare the track; playback then starts in onPrepared. In radio mode a
 * LoadRadioThread fetches an ArtistRadio and appends ten suggestions mixed by the slider value;
 * these stay flagged as radio tracks until played. setContext or initFromDB and setMogMediaPlayer
 * must be called before any queue or playback method, because those methods use the context and
 * the player without null checks.
 */
package com.belretro.android.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.media.MogMediaPlayerListener;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ContextIndependentAlerter;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.NotificationUtils;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Artist;
import com.belretro.api.model.ArtistRadio;
import com.belretro.api.model.Track;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is responsible for doing the work of manipulating the play queue.
 */
public class PlayQueueService implements MogMediaPlayerListener {
	/**
	 * Created lazily by getInstance on first use and then shared for the life of the process.
	 */
	private static PlayQueueService instance = null;
	
	/**
	 * The only thread id that killAndRescheduleThread acts on; any other id schedules nothing.
	 */
	private static final int PREPARE_AND_PLAY_TRACK_THREAD = 1;
	/**
	 * Delay in milliseconds passed to Timer.schedule, so a rescheduled prepare starts 5 seconds
	 * later.
	 */
	private static final int RESCHEDULE_THREAD_DELAY = 5000;
	/**
	 * Holds the most recently scheduled delayed prepare task; it is static, so it is shared across
	 * instances.
	 */
	private static PrepareCurrentTrackForPlaybackThread prepareCurrentTrackForPlaybackThread;
	/**
	 * Created on the first call to killAndRescheduleThread; its tasks run on the Timer's own
	 * background thread, not on the caller's thread.
	 */
	private Timer threadReschedulerTimer;
	
	protected Context context;
	protected MogMediaPlayer mogMediaPlayer;
	protected RestAdapterProxy restAdapterProxy;

	/**
	 * Position in this list equals the track's position in the stored queue. Several methods
	 * replace the whole list (initTracksInQueue, addTracksToQueue, enforceQueueMaximumLength), so
	 * callers must not hold on to a reference from getTracks.
	 */
	protected List<Track> tracks;
	/**
	 * Starts at -1 before any queue is loaded; saveQueuePosition persists it, and
	 * initTracksInQueue restores it.
	 */
	protected int currentTrackIndex = -1;
	/**
	 * Compared by object reference, not by id, in prepareCurrentTrackForPlayback, getNextTrack and
	 * PrepareCurrentTrackForPlaybackThread.
	 */
	protected Track currentTrack;
	/**
	 * The two percentages below belong only to the track held here; the getters return 0 for any
	 * other track id.
	 */
	protected Track currentTrackBackup;
	protected Integer currentTrackBufferedPercent;
	protected Integer currentTrackPlaybackPercent;

	/**
	 * enforceQueueMaximumLength keeps only the last 250 tracks and drops the oldest ones from the
	 * front.
	 */
	private static final int MAX_QUEUE_SIZE = 250;

	/**
	 * At most one live prepare thread: each new request interrupts this one and replaces it.
	 */
	protected PrepareAndPlayTrackThread prepareAndPlayTrackThread;

	/**
	 * startArtistRadio interrupts and replaces the running loader. The loader clears both this
	 * field and isLoadingRadio when it finishes, unless it was interrupted.
	 */
	protected LoadRadioThread loadingRadioThread;
	protected boolean isLoadingRadio;
	/**
	 * Replaced by each LoadRadioThread run; updateQueueWithRadioTracks may swap its solo and
	 * similar lists for padded copies.
	 */
	protected ArtistRadio radio;
	protected boolean inRadioMode;
	protected String artistRadioName;
	protected String artistRadioId;
	/**
	 * Read as slider/10 similar-artist tracks out of ten suggestions; only multiples of 10 from 0
	 * to 100 match a case in updateQueueWithRadioTracks.
	 */
	protected int artistRadioSliderValue;

	/**
	 * Set when the queue was trimmed while no PlayQueue screen was showing;
	 * displayMaximumQueueWarning shows the warning later.
	 */
	protected boolean shouldDisplayMaximumQueueWarning;
	/**
	 * Once true, nothing here sets it back, so the warning appears at most once per service
	 * instance.
	 */
	protected boolean hasDisplayedMaximumQueueWarning;

	protected boolean isAddingToQueue;
	
	/**
	 * Keyed by track id. True marks a radio suggestion that has not been played yet; a missing key
	 * reads as false. Tracks that share an id share one flag.
	 */
	protected HashMap<String, Boolean> radioTracks = new HashMap<String, Boolean>();

	/**
	 * Notified synchronously on whatever thread changed the queue, which can be a worker thread.
	 */
	protected List<PlayQueueServiceListener> playQueueServiceListeners = new ArrayList<PlayQueueServiceListener>();

	protected boolean isWaitingForNetwork = false;
	
	/**
	 * Non-null while the connectivity receiver is registered; initFromDB registers it only when
	 * this is null.
	 */
	protected BroadcastReceiver broadcastReceiver;
	
	/**
	 * Used to post alerts and toasts from worker threads.
	 */
	private Handler handler;
	
	private NotificationUtils notificationUtils;
	
	/**
	 * Static cache filled on the first getAudioManager call; it needs context to be set by then.
	 */
	private static AudioManager audioManager;
	
	/**
	 * Candidate queue positions for one shuffle draw; getNextShuffleIndex rebuilds it on each
	 * call.
	 */
	private ArrayList<Integer> availableIndexes;
	/**
	 * Ids not yet played in the current shuffle round. Null means no pool exists, and the add and
	 * remove helpers then do nothing.
	 */
	private ArrayList<String> unusedIdsShufflePool;
	
	/**
	 * Partial wake lock created in initFromDB. It is not reference counted, so one release frees
	 * it however many times it was acquired.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Singleton
	 */
	protected PlayQueueService() {
		// Callbacks posted from worker threads go through this handler.
		this.handler = CachedContentService.createUIThreadHandler();
	}

	/**
	 * Lazy singleton: the first call builds the instance, and every later call returns that same
	 * object.
	 */
	public static PlayQueueService getInstance() {
		if (instance == null) {
			instance = new PlayQueueService();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setNotificationUtils(NotificationUtils notificationUtils) {
		this.notificationUtils = notificationUtils;
	}
	
	public NotificationUtils getNotificationUtils() {
		return this.notificationUtils;
	}
	
	/**
	 * Caches the system AudioManager in the static field; context must already be set.
	 */
	public AudioManager getAudioManager() {
		if (PlayQueueService.audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		return audioManager;
	}

	public MogMediaPlayer getMogMediaPlayer() {
		return this.mogMediaPlayer;
	}

	/**
	 * Registers this service as a listener, which is how onPrepared gets called after the player
	 * finishes preparing a track.
	 */
	public void setMogMediaPlayer(MogMediaPlayer mogMediaPlayer) {
		this.mogMediaPlayer = mogMediaPlayer;
		this.mogMediaPlayer.addMogMediaPlayerListener(this);
	}
	
	public RestAdapterProxy getRestAdapterProxy() {
		return this.restAdapterProxy;
	}
	
	public void setRestAdapterProxy(RestAdapterProxy restAdapterProxy) {
		this.restAdapterProxy = restAdapterProxy;
	}
	
	/**
	 * Does nothing before initFromDB creates the lock or after cleanup clears it.
	 */
	public void acquireWakeLock() {
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	/**
	 * Returns false for ids never marked, so ordinary queued tracks count as non-radio.
	 */
	public Boolean isRadioTrack(Track track) {
		boolean hasKey = radioTracks.containsKey(track.getTrackId());
		
		return hasKey ? radioTracks.get(track.getTrackId()) : false;
	}
	
	public void setAsRadioTrack(Track track, Boolean isRadio) {
		radioTracks.put(track.getTrackId(), isRadio);
	}

	/**
	 * Run at startup: it registers the receiver once, reloads the queue and radio state, restores
	 * the slider, and creates the wake lock. A stored slider value that is missing or -1 becomes
	 * 0. A failure creating the wake lock is reported and does not stop the method.
	 */
	public void initFromDB(Context appContext) {
		context = appContext;

		if (broadcastReceiver == null) {
			registerBroadcastReceiver();
		}
		
		if (PlayQueueService.audioManager == null) {
			getAudioManager();
		}
		
		initTracksInQueue();
		initRadioMode();

		Integer artistRadioSliderValue = Preferences.getInt(context, "artistRadioSliderPosition");
		this.artistRadioSliderValue = artistRadioSliderValue == null || artistRadioSliderValue == -1 ? 0 : artistRadioSliderValue;
    	
    	// Only this block is guarded; for example, a non-numeric "playQueuePosition" makes
    	// initTracksInQueue throw NumberFormatException out of this method.
    	try {
			PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wakeLock.setReferenceCounted(false);
		} catch (Throwable t) {
			ExceptionUtils.caughtThrowable(t, "PlayQueueService.initFromDB");
		}
	}

	/**
	 * Reloads the queue because offline mode keeps only tracks with an offline record, and radio
	 * is turned off while offline.
	 */
	public void refreshAfterConnectivityChange() {
		initTracksInQueue();
		initRadioMode();
	}

	/**
	 * Loads the stored queue and the saved position. Offline, it filters the list down to tracks
	 * with an offline record. Online, after an offline period, it finds the current track again by
	 * id.
	 */
	protected void initTracksInQueue() {
		tracks = DBManager.getPlayQueue();
		if (tracks == null) {
			tracks = new ArrayList<Track>();
		}

		// Parsed with Integer.parseInt, so a stored value that is not a number throws.
		int nextCurrentIndex = Integer.parseInt(Preferences.get(context, "playQueuePosition", "0"));

		// The saved position refers to the full queue, so after filtering it may point at a
		// different track or fall past the end.
		if (inOfflineMode()) {
			ArrayList<Track> offlineTracks = new ArrayList<Track>();
			for (Track track : tracks) {
				if (isOfflineOrQueued(track.getTrackId())) {
					offlineTracks.add(track);
				}
			}
			tracks = offlineTracks;
			if (tracks == null) tracks = new ArrayList<Track>();

			// When the current track has no offline copy, the index becomes -1 and currentTrack
			// keeps its old object.
			if (currentTrack != null && !isOfflineOrQueued(currentTrack.getTrackId())) {
				currentTrackIndex = -1;
			} else {
				if (nextCurrentIndex >= 0 && nextCurrentIndex < tracks.size()) {
					currentTrackIndex = nextCurrentIndex;
					currentTrack = tracks.get(currentTrackIndex);
				}  else if (tracks.size() > 0) {
					currentTrackIndex = tracks.size() - 1;
					currentTrack = tracks.get(currentTrackIndex);
				} else {
					// Empty filtered queue: index 0, currentTrack unchanged.
					currentTrackIndex = 0;
				}
			}
			// Remembering offline mode lets the next online load find the current track by id,
			// since the saved index then refers to the filtered list.
			Preferences.put(context, "playQueueOfflineMode", "true");
			saveQueuePosition();
		} else {
			String wasOffline = Preferences.get(context, "playQueueOfflineMode", "false");
			// Scans the whole list, so when the id appears more than once the last match wins.
			if (currentTrack != null && "true".equals(wasOffline)) {
				int i = 0;
				for (Track track : tracks) {
					if (currentTrack.getTrackId().equals(track.getTrackId())) {
						nextCurrentIndex = i;
					}
					i++;
				}
			}

			if (nextCurrentIndex >= 0 && nextCurrentIndex < tracks.size()) {
				currentTrackIndex = nextCurrentIndex;
				currentTrack = tracks.get(currentTrackIndex);
			} else if (tracks.size() > 0) {
				currentTrackIndex = Integer.parseInt(Preferences.get(context, "playQueuePosition", "0"));
				if (currentTrackIndex < 0) {
					currentTrackIndex = 0;
				}
				if (currentTrackIndex < tracks.size()) {
					currentTrack = tracks.get(currentTrackIndex);
				} else {
					currentTrack = tracks.get(tracks.size()-1);
					currentTrackIndex = tracks.size()-1;
				}
			}
			saveQueuePosition();
			Preferences.put(context, "playQueueOfflineMode", "false");
		}
		
		Log.d("PlayQueueService.initTracksInQueue", "Ended");
	}

	/**
	 * Radio resumes only when the preference is "on" and the device is online. Otherwise the
	 * in-memory seed and radio are cleared; the stored preferences are left unchanged.
	 */
	protected void initRadioMode() {
		String artistRadioOnOff = Preferences.get(context, "artistRadio");
		if (artistRadioOnOff != null &&	artistRadioOnOff.equals("on") && !inOfflineMode()) {
			inRadioMode = true;
			String artistRadioArtistName = Preferences.get(context, "artistRadioArtistName");
			String artistRadioArtistId = Preferences.get(context, "artistRadioArtistId");
			this.artistRadioName = artistRadioArtistName;
			this.artistRadioId = artistRadioArtistId;
		} else {
			inRadioMode = false;
			artistRadioName = null;
			artistRadioId = null;
			radio= null;
		}
	}

	/**
	 * Unregisters from the application context, the same context registerBroadcastReceiver used.
	 */
	public void unregisterReceiver() {
		if (context != null && broadcastReceiver != null) {
	   		context.getApplicationContext().unregisterReceiver(broadcastReceiver);
	   		broadcastReceiver = null;
   		}
	}
	
	/**
	 * Nulls the wake lock after releasing it, so later acquire and release calls do nothing.
	 */
	public void cleanup() {
		 try {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
			
	    	unregisterReceiver();
		} catch (Throwable t) {
    		ExceptionUtils.caughtThrowable(t, "PlayQueueService.cleanup");
    	}
	}
	
	public List<Track> getTracks() {
		return tracks;
	}

	public int getCurrentTrackIndex() {
		return currentTrackIndex;
	}

	public Track getCurrentTrack() {
		return currentTrack;
	}

	/**
	 * True when any one of the three holds: forced offline, no network, or temporarily offline.
	 */
	public boolean inOfflineMode() {
		return Preferences.forceOfflineMode(context) ||
				!ConnectivityUtils.isConnected(context) ||
				Preferences.temporaryOfflineMode(context);
	}

	public boolean isShuffleOrRepeat() {
		return
				Preferences.isShuffle(context) ||
				Preferences.isRepeat(context);
	}

	public boolean isForcedOffline() {
		return
				Preferences.forceOfflineMode(context) ||
				Preferences.temporaryOfflineMode(context);
	}

	/**
	 * Replaces the backup only when the id differs, so a second Track object with the same id
	 * keeps the first one.
	 */
	public void backupCurrentTrack(Track trackToWrite) {
		if (currentTrackBackup == null || !currentTrackBackup.getTrackId().equals(trackToWrite.getTrackId())) {
			currentTrackBackup = trackToWrite;
		}
	}
	
	public void backupBufferingProgress(Integer progress) {
		currentTrackBufferedPercent = progress;
	}
	
	public void backupPlaybackProgress(Integer progress) {
		currentTrackPlaybackPercent = progress;
	}

	/**
	 * Returns 0 unless a backup exists for the same id and a percentage was recorded.
	 */
	public Integer getBackupBufferingProgress(Track track) {
		if (currentTrackBackup != null && currentTrackBackup.getTrackId().equals(track.getTrackId()) && currentTrackBufferedPercent != null) {
			return currentTrackBufferedPercent;
		} else {
			return 0;
		}
	}
	
	public Integer getBackupPlaybackProgress(Track track) {
		if (currentTrackBackup != null && currentTrackBackup.getTrackId().equals(track.getTrackId()) && currentTrackPlaybackPercent != null) {
			return currentTrackPlaybackPercent;
		} else {
			return 0;
		}
	}

	/**
	 * Leaves the index at 0 rather than -1 and drops the shuffle pool; the next shuffle draw
	 * builds a new one.
	 */
	public void deleteQueue() {
		tracks.clear();
		deleteShufflePool();
		DBManager.deletePlayQueue();
		currentTrack = null;
		currentTrackIndex = 0;
		saveQueuePosition();
		notifyListenersPlayQueueHasChanged();
	}
	
	public boolean getIsAddingToQueue() {
		return isAddingToQueue;
	}

	/**
	 * Appends the track and jumps straight to it.
	 */
	public void addTrackToQueue(Track track) {
		addTrackToQueue(track, true);
		addItemToShufflePool(track.getTrackId());
	}

	/**
	 * Appends the track without changing what is playing.
	 */
	public void appendTrackToQueue(Track track) {
		addTrackToQueue(track, false);
		addItemToShufflePool(track.getTrackId());
	}

	/**
	 * In radio mode, unplayed suggestions are removed first so the new track follows the played
	 * ones, and radio is restarted afterward. Exceptions are logged; the flag is still cleared and
	 * listeners are still notified.
	 */
	public void addTrackToQueue(Track track, boolean playImmediately) {
		isAddingToQueue = true;
		addItemToShufflePool(track.getTrackId());
		try {
			if (inRadioMode) {
				removeAllTracksAfterLastRealizedTrack();
			}

			if (tracks == null) {
				tracks = new ArrayList<Track>();
			}

			tracks.add(track);
			// The database position is the track's new last index.
			DBManager.addToPlayQueue(track, tracks.size()-1);
			enforceQueueMaximumLength();

			// A track added to an empty queue becomes the current track even when it is not played
			// immediately.
			if (tracks.size() == 1) {
				currentTrackIndex = 0;
				currentTrack = track;
				saveQueuePosition();
			}
			
			if (playImmediately) {
				int pos = tracks.size() - 1;
				goToTrack(pos);
			}
			
			if (inRadioMode) {
				// startArtistRadioForNameAndId seeds from the current track's artist, with this
				// track as the prior track to skip.
				startArtistRadioForNameAndId(track.getArtistName(), track.getArtistId(), false, track, true);
			}

		} catch (Exception e) {
			Log.e("PlayQueueService.addTrackToQueue", e.getMessage(), e);
		}

		isAddingToQueue = false;
		notifyListenersPlayQueueHasChanged();
	}
	
	/**
	 * Inserts in reverse order because each insertion goes at current+1. Example: current index 2
	 * and [A,B,C] inserts C, then B, then A at 3, which leaves A,B,C at 3,4,5.
	 */
	public void addTracksAsNextInQueue(List<Track> newTracks) {
		if (newTracks != null) {
			for (int i = newTracks.size() - 1; i >= 0; i--) {
				addTrackNextInQueue(newTracks.get(i));
				addItemToShufflePool(newTracks.get(i).getTrackId());
			}
		}
	}

	/**
	 * Inserts right after the current track, so currentTrackIndex still points at the same track.
	 */
	public void addTrackNextInQueue(Track track) {
		try {
			addItemToShufflePool(track.getTrackId());
			
			if (inRadioMode) {
				removeAllTracksAfterLastRealizedTrack();
			}

			if (tracks == null) {
				tracks = new ArrayList<Track>();
			}

			// With an empty queue the index is reset to -1 so the insert position below becomes 0.
			if (tracks.isEmpty()) {
				currentTrackIndex = -1;
			}

			int index = currentTrackIndex + 1;
			tracks.add(index, track);
			DBManager.addToPlayQueue(track, index);
			enforceQueueMaximumLength();

			if (tracks.size() == 1) {
				currentTrackIndex = 0;
				currentTrack = track;
				saveQueuePosition();
			}
			
			if (inRadioMode) {
				startArtistRadioForNameAndId(track.getArtistName(), track.getArtistId(), false, track, true);
			}

		} catch (Throwable t) {
    		ExceptionUtils.caughtThrowable(t, "PlayQueueService.addTrackToQueue");
		}

		isAddingToQueue = false;
		notifyListenersPlayQueueHasChanged();
	}

	/**
	 * Finds the track with List.indexOf, which uses equals. Deleting a track before the current
	 * one shifts the index down so it still names the same track. Example: current 5, delete
	 * position 2, giving 4. Deleting the current track itself leaves currentTrack unchanged while
	 * the index then names the following track.
	 */
	public void deleteTrackFromQueue(Track track) {
		if (tracks == null) {
			tracks = new ArrayList<Track>();
		}

		int trackPosition = tracks.indexOf(track);
		if (trackPosition != -1) {
			tracks.remove(trackPosition);
			removeItemFromShufflePool(track.getTrackId());
			DBManager.removeFromPlayQueue(track.getTrackId());

			if (currentTrackIndex > trackPosition) {
				currentTrackIndex--;
				saveQueuePosition();
			}
			// Passes false so listeners are told not to move their displayed position.
			notifyListenersPlayQueueHasChanged(false);
		}
	}
	
	/**
	 * trackPosition must be between 0 and size-1, since List.get throws otherwise; index handling
	 * is the same as in deleteTrackFromQueue.
	 */
	public void deleteTrackByIndexFromQueue(int trackPosition) {
		if (tracks != null) {
			Track toDelete = tracks.get(trackPosition);
			if (toDelete != null) {
				tracks.remove(trackPosition);
				removeItemFromShufflePool(toDelete.getTrackId());
				DBManager.removeFromPlayQueue(toDelete.getTrackId());

				if (currentTrackIndex > trackPosition) {
					currentTrackIndex--;
					saveQueuePosition();
				}
				notifyListenersPlayQueueHasChanged(false);
			}
		}
	}

	public void addTracksToQueue(List<Track> newTracks) {
		addTracksToQueue(newTracks, true);
		enforceQueueMaximumLength();
	}

	public void appendTracksToQueue(List<Track> newTracks) {
		addTracksToQueue(newTracks, false);
		enforceQueueMaximumLength();
	}

	/**
	 * Writes the new tracks to the database after the existing ones and reloads the list from the
	 * database, so memory matches storage. nextPlayIndex starts at the old size, which is where
	 * the first new track lands.
	 */
	public void addTracksToQueue(List<Track> newTracks, boolean playFirstAddedTrackImmediately) {
		if (newTracks != null && !newTracks.isEmpty()) {
			isAddingToQueue = true;

			try {
				if (inRadioMode) {
					removeAllTracksAfterLastRealizedTrack();
				}

				int nextPlayIndex = tracks.size();
				addItemsToShufflePool(newTracks);
				DBManager.addTracksToPlayQueue(newTracks, tracks.size());
				tracks = DBManager.getPlayQueue();
				if (tracks.size() > MAX_QUEUE_SIZE) {
					// Shifts by the number of tracks the trim will drop. Example: 245 tracks plus
					// 10 gives 255, so 5 are dropped and 245 becomes 240, still the first new
					// track.
					nextPlayIndex = nextPlayIndex - (tracks.size() - MAX_QUEUE_SIZE);
					enforceQueueMaximumLength();
				}

				// In case the pruning shift rendered the next-play index irrelevant:
				if (nextPlayIndex >= tracks.size() || nextPlayIndex < 0) {
					// Example: adding 300 tracks to an empty queue gives 0 - 50 = -50, which is
					// reset to 0 here.
					nextPlayIndex = 0;
				}

				if (playFirstAddedTrackImmediately) {
					goToTrack(nextPlayIndex);
				} else if (currentTrack == null) {
					// If we aren't playing currently, we should still
					// set the current track and index
					this.currentTrackIndex = nextPlayIndex;
					this.currentTrack = this.tracks.get(nextPlayIndex);
				}
				
				if (inRadioMode) {
					// Radio restarts with the last added track as the prior track, so that track
					// is not appended again.
					Track lastTrack = newTracks.get(newTracks.size() - 1);
					startArtistRadioForNameAndId(lastTrack.getArtistName(), lastTrack.getArtistId(), false, lastTrack, true);
				}

			} catch (Throwable t) {
	    		ExceptionUtils.caughtThrowable(t, "PlayQueueService.addTracksToQueue");
			}

			isAddingToQueue = false;
			notifyListenersPlayQueueHasChanged();
		}
	}
	
	public void enforceQueueMaximumLength() {
		enforceQueueMaximumLength(true);
	}

	/**
	 * Keeps the newest MAX_QUEUE_SIZE tracks and rewrites the whole stored queue so database
	 * positions start from 0 again. Errors are reported, not thrown.
	 */
	protected void enforceQueueMaximumLength(boolean warnIfExceeded) {
		try {
			List<Track> reducedTracks;
			int tracksSize = tracks.size();

			if (tracksSize > MAX_QUEUE_SIZE) {
				// Keep only the most recently added tracks
				reducedTracks = new ArrayList<Track>();
				// Example: 260 tracks copies positions 10 through 259; a current index of 15
				// becomes 5, and an index of 3 becomes 0.
				for (int pos = tracksSize - MAX_QUEUE_SIZE; pos < tracksSize; pos++) {
					reducedTracks.add(tracks.get(pos));
				}

				tracks = reducedTracks;
				// The current index moves down with the dropped tracks; a dropped current track
				// leaves it at 0.
				currentTrackIndex = Math.max(0, currentTrackIndex - (tracksSize - MAX_QUEUE_SIZE));
				saveQueuePosition();

				DBManager.deletePlayQueue();
				DBManager.addTracksToPlayQueue(tracks, 0);

				if (!hasDisplayedMaximumQueueWarning && warnIfExceeded) {
					// Show the warning now only when the play queue is on screen,
					// otherwise remember to show it later
					Activity activeActivity = CachedContentService.getActiveActivity();
					if (activeActivity != null && activeActivity instanceof PlayQueue) {
						shouldDisplayMaximumQueueWarning = false;
						hasDisplayedMaximumQueueWarning = true;
						ContextIndependentAlerter.showAlert(activeActivity.getString(R.string.title_max_reached), activeActivity.getString(R.string.toast_play_queue_maximum));
					} else {
						shouldDisplayMaximumQueueWarning = true;
					}
				}
			}
		} catch (Throwable t) {
    		ExceptionUtils.caughtThrowable(t, "PlayQueueService.enforceQueueMaximumLength");
		}
	}

	public boolean getShouldDisplayMaximumQueueWarning() {
		return this.shouldDisplayMaximumQueueWarning;
	}

	/**
	 * Shows a warning deferred by enforceQueueMaximumLength. Without a context it falls back to
	 * the active activity, which must then be non-null.
	 */
	public void displayMaximumQueueWarning() {
		if (!hasDisplayedMaximumQueueWarning && shouldDisplayMaximumQueueWarning) {
			hasDisplayedMaximumQueueWarning = true;
			shouldDisplayMaximumQueueWarning = false;

			if (context == null) {
				context = CachedContentService.getActiveActivity();
			}
			ContextIndependentAlerter.showAlert(context.getString(R.string.title_max_reached), context.getString(R.string.toast_play_queue_maximum));
		}
	}
	
	/**
	 * Does nothing when the same Track object is already playing. Otherwise it interrupts any
	 * earlier prepare thread and starts a new one. The interrupt only sets a flag, which the old
	 * thread checks at points in run.
	 */
	public void prepareCurrentTrackForPlayback(final boolean startPlaying) {
		if (currentTrack == null) {
			Log.e(getClass().getName() + ".playCurrentTrack", "Can't play current track.  It is null.");
		} else if (!(currentTrack == getMogMediaPlayer().getCurrentlyPlayingTrack() && getMogMediaPlayer().getIsPlaying())) {
			if (prepareAndPlayTrackThread != null) {
				this.prepareAndPlayTrackThread.interrupt();
				this.prepareAndPlayTrackThread = null;
			}

			this.prepareAndPlayTrackThread = new PrepareAndPlayTrackThread(startPlaying);
			this.prepareAndPlayTrackThread.start();
		}
	}
	
	/**
	 * Moves past the track at once, ignoring shuffle, then schedules another prepare of whatever
	 * is current 5 seconds later.
	 */
	public void skipUnavailableTrack(Track skipTrack, final Boolean startPlaying) {
		skipUnavaibleTrack(skipTrack);
        killAndRescheduleThread(PREPARE_AND_PLAY_TRACK_THREAD, startPlaying);
	}
	
	/**
	 * Uses the singleton's timer. Each call schedules one more task, and tasks scheduled earlier
	 * stay scheduled.
	 */
	public void killAndRescheduleThread(int threadId, boolean startPlaying) {
			if (instance.threadReschedulerTimer == null) {
				instance.threadReschedulerTimer = new Timer();
			}
			
			if (threadId == PREPARE_AND_PLAY_TRACK_THREAD) {
				prepareCurrentTrackForPlaybackThread = new PrepareCurrentTrackForPlaybackThread(startPlaying);
				this.threadReschedulerTimer.schedule(prepareCurrentTrackForPlaybackThread, RESCHEDULE_THREAD_DELAY);
			}
	}
	
	/**
	 * Fills the pool with every index and id in the queue. It then drops the current id while
	 * playing, so the playing track is not drawn again right away.
	 */
	public void createNewShufflePool() {
		deleteShufflePool();
		availableIndexes = new ArrayList<Integer>();
		unusedIdsShufflePool = new ArrayList<String>();
		for (int i = 0; i < tracks.size(); i++) {
			availableIndexes.add(i);
			unusedIdsShufflePool.add(tracks.get(i).getTrackId());
		}
		
		if (getMogMediaPlayer().getIsPlaying()) {
			removeItemFromShufflePool(currentTrack.getTrackId());
		}
	}
	
	public void resetShufflePoolIfEmpty() {
		if (unusedIdsShufflePool == null || unusedIdsShufflePool.isEmpty()) {
			createNewShufflePool();
		}
	}
	
	protected void recreateAvailableIndexes() {
		availableIndexes.clear();
		for (int i = 0; i < tracks.size(); i++) {
			availableIndexes.add(i);
		}
	}
	
	/**
	 * After this, additions and removals do nothing until createNewShufflePool runs.
	 */
	public void deleteShufflePool() {
		availableIndexes = null;
		unusedIdsShufflePool = null;
	}
	
	protected void addItemsToShufflePool(List<Track> newTracks) {
		if (unusedIdsShufflePool != null) {
			for (int i = 0; i < newTracks.size(); i++) {
				unusedIdsShufflePool.add(newTracks.get(i).getTrackId());
			}
		}
	}
	
	protected void addItemToShufflePool(String trackId) {
		if (unusedIdsShufflePool != null) {
			unusedIdsShufflePool.add(trackId);
		}
	}
	
	/**
	 * List.remove(Object) removes only the first matching id.
	 */
	protected void removeItemFromShufflePool(String trackId) {
		if (unusedIdsShufflePool != null) {
			unusedIdsShufflePool.remove(trackId);
		}
	}
	
	/**
	 * Draws random queue positions without replacement until one is neither the current index nor
	 * an id already played this round. Returns -1 when the pool is empty or every candidate is
	 * rejected. The chosen id stays in the pool until a later call finds that track playing.
	 */
	protected int getNextShuffleIndex() {
		if (availableIndexes == null || unusedIdsShufflePool == null) {
			createNewShufflePool();
		}
		
		if (currentTrack != null && getMogMediaPlayer().getIsPlaying()) {	
			unusedIdsShufflePool.remove(currentTrack.getTrackId());
		}
		
		// Indexes are rebuilt on every call: getNextTrack's look-ahead draws from them too, and a
		// list left short by it would end the search with -1 while unused ids remain.
		recreateAvailableIndexes();
		
		Random r = new Random();
		int i = -1;

		if (!unusedIdsShufflePool.isEmpty()) {
			int randInt;
			int checkIndex;
			String possibleTrackId;
			do {
				// With one candidate or none the bound is 1, so nextInt never gets 0 and the empty
				// case reaches the check below and returns -1.
				randInt = r.nextInt(availableIndexes.size() > 1 ? availableIndexes.size() : 1);
				
				//Sanity check
				if (availableIndexes.size() == 0) {
					return i;
				}
				
				checkIndex = availableIndexes.get(randInt);
				availableIndexes.remove(randInt);
				possibleTrackId = tracks.get(checkIndex).getTrackId();
			} while (checkIndex == currentTrackIndex || !unusedIdsShufflePool.contains(possibleTrackId));
			i = checkIndex;
		}

		return i;
	}

	public void goToNextTrack() {
		this.goToNextTrack(false);
	}
	
	/**
	 * Stops playback and, on the handler, shows a notification and an alert. The alert gets a
	 * callback that starts a new shuffle round and advances.
	 */
	public void showShuffleEndAlert() {
		mogMediaPlayer.stopPlaying();
		
		final Runnable resetShuffle = new Runnable() {
	        public void run() {
	        	createNewShufflePool();
	        	goToNextTrack(false);
	        }
	    };
		
		handler.post(new Runnable() {
	        public void run() {
	            notificationUtils.showBackgroundMessageNotification(context.getString(R.string.text_shuffled_all_songs_and_stopping));
	            String title = context.getString(R.string.title_shuffle_complete);
	            String message = context.getString(R.string.text_shuffled_all_songs_and_stopping);
	            ContextIndependentAlerter.showAlert(title, message, resetShuffle);
	        }
	    });
	}
	
	/**
	 * Stops the player, then picks the next index in this priority: radio order, shuffle, wrap to
	 * 0 under repeat, wrap to 0 when ignoreShuffle is set, stop at the end, else step forward.
	 */
	public void goToNextTrack(final Boolean ignoreShuffle) {
		mogMediaPlayer.stopPlaying();

		if (tracks == null) {
			tracks = new ArrayList<Track>();
		}

		if (currentTrack == null) {
			return;
		}

		Track fromTrack = currentTrack;
		int fromTrackIndex = currentTrackIndex;

		if (inRadioMode) {
			// At the end of the queue in radio mode the next suggestions have not arrived yet, so
			// the index stays put and the user is asked to wait.
			if ((currentTrackIndex + 1) >= tracks.size()) {
		    	handler.post(new Runnable() {
			        public void run() {
			        	if (CachedContentService.getActiveActivity() != null) {
							((BaseActivity)CachedContentService.getActiveActivity()).
							showAlert(context.getString(R.string.title_please_wait),
									  context.getString(R.string.text_radio_tracks_have_not_loaded));
			        	}
			        }
			    });
				return;
			} else {
				currentTrackIndex++;
			}
		} else if (Preferences.isShuffle(context) && !ignoreShuffle) {
			// A null pool skips this check; getNextShuffleIndex builds one. An empty pool ends the
			// round: it stops without repeat and refills with repeat.
			if (unusedIdsShufflePool != null && unusedIdsShufflePool.isEmpty()) {
				if (!Preferences.isRepeat(context)) {
					showShuffleEndAlert();
					return;
				} else {
					createNewShufflePool();
				}
			}

			this.currentTrackIndex = getNextShuffleIndex();
		} else if (Preferences.isRepeat(context) && ((currentTrackIndex + 1) >= tracks.size())) {
			this.currentTrackIndex = 0;
		} else if (!Preferences.isRepeat(context) && ignoreShuffle && ((currentTrackIndex + 1) >= tracks.size())) {
			this.currentTrackIndex = 0;
		} else if (!Preferences.isRepeat(context) && !ignoreShuffle && ((currentTrackIndex + 1) >= tracks.size())) {
			mogMediaPlayer.pausePlaying();
			mogMediaPlayer.stopPlaying();
	    	
	    	handler.post(new Runnable() {
		        public void run() {
		        	if (!(ConnectivityUtils.isConnected(context)) && CachedContentService.getActiveActivity() != null) {
			        	((BaseActivity)CachedContentService.getActiveActivity()).
						showAlert(context.getString(R.string.title_connection_required),
								  context.getString(R.string.text_stop_playback_no_next));
		        	}
		        }
		    });
	    	
			return;
		} else {
			this.currentTrackIndex++;
		}

		if (tracks.isEmpty() == false) {
			this.currentTrack = tracks.get(currentTrackIndex);
			saveQueuePosition();
			prepareCurrentTrackForPlayback(true);

			// Listeners hear of the change after the prepare thread has started.
			notifyListenersCurrentTrackChanged(fromTrack, fromTrackIndex, currentTrack, currentTrackIndex);
		}
	}
	
	/**
	 * Skips only when the reported track is still current, compared by id, so a late report about
	 * an older track does nothing.
	 */
	public void skipUnavaibleTrack(Track track) {
		if (currentTrack != null && track != null && (currentTrack.getTrackId().equals(track.getTrackId()))) {
			goToNextTrack(true);
		}
	}

	public Track getNextTrack() {
		return getNextTrack(false);
	}
	
	/**
	 * Looks ahead without moving. In shuffle it calls getNextShuffleIndex, which can drop the
	 * playing id from the pool and rebuild the candidate list. Returns null when playback would
	 * stop, no shuffle candidate exists, or the result is the current object.
	 */
	public Track getNextTrack(Boolean ignoreShuffle) {
		if (currentTrack == null) {
			return null;
		}

		Track nextTrack = null;

		int nextTrackIndex;
		if (isInRadioMode()) {
			nextTrackIndex = currentTrackIndex + 1;
		} else {
			if (Preferences.isShuffle(context)) {
				nextTrackIndex = getNextShuffleIndex();
			} else {
				nextTrackIndex = currentTrackIndex + 1;
				// Here ignoreShuffle also permits wrapping to the first track, as repeat does.
				if ((nextTrackIndex >= tracks.size()) && !Preferences.isRepeat(context) && !ignoreShuffle) {
					//Playback is going to be stopped
					return null;
				}

				if ((nextTrackIndex >= tracks.size()) && (Preferences.isRepeat(context) || ignoreShuffle)) {
					nextTrackIndex = 0;
				}
			}
		}

		if (nextTrackIndex >= tracks.size()) {
			// Playback is going to be stopped
			return null;
		}

		// A nextTrackIndex of -1 means that no track was found for
		// shuffle mode
		if (nextTrackIndex == -1) {
			return null;
		}

		nextTrack = tracks.get(nextTrackIndex);

		// Playing the same track? That can't be!
		if (nextTrack == currentTrack) {
			return null;
		}

		return nextTrack;
	}

	public void resetNextTrackIndex() {}

	/**
	 * Returns -1 for an empty queue.
	 */
	public int lastTrackIndex() {
		return tracks.size() - 1;
	}

	/**
	 * Steps back and wraps from the first track to the last whatever the repeat setting; example:
	 * 5 tracks at index 0 go to 4. The new current id leaves the shuffle pool, and listeners are
	 * notified before the prepare thread starts.
	 */
	public void goToPreviousTrack() {
		if (tracks == null) {
			tracks = new ArrayList<Track>();
		}

		if ((currentTrack != null) && (tracks.size() > 0)) {
			Track fromTrack = currentTrack;
			int fromTrackIndex = currentTrackIndex;
			if (currentTrackIndex == 0) {
				currentTrackIndex = lastTrackIndex();
			} else {
				currentTrackIndex--;
			}

			if (currentTrackIndex > tracks.size()) {
				currentTrackIndex = lastTrackIndex();
			} else if (currentTrackIndex < 0) {
				currentTrackIndex = tracks.size() - 1;
			}

			currentTrack = tracks.get(currentTrackIndex);

			saveQueuePosition();
			removeItemFromShufflePool(currentTrack.getTrackId());
			notifyListenersCurrentTrackChanged(fromTrack, fromTrackIndex, currentTrack, currentTrackIndex);
			prepareCurrentTrackForPlayback(true);
		} else if (tracks.isEmpty()) {
			 handler.post(new Runnable() {
			        public void run() {
			        	if (!(ConnectivityUtils.isConnected(context)) && CachedContentService.getActiveActivity() != null) {
			        		((BaseActivity)CachedContentService.getActiveActivity()).showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_stop_playback_no_previous));
			        	}
			        }
			    });
		}
	}

	/**
	 * Out-of-range positions are clamped. An empty queue only shows a toast.
	 */
	public void goToTrack(int position) {
		// currentTrackIndex takes the requested position before the empty check, so it keeps that
		// value when the method returns early. Example: 10 tracks with position 12 gives 9;
		// position -3 gives 0.
		Track fromTrack = currentTrack;
		int fromTrackIndex = currentTrackIndex;
		this.currentTrackIndex = position;

		if (tracks.isEmpty()) {
	    	handler.post(new Runnable() {
		        public void run() {
		        	if (CachedContentService.getActiveActivity() != null) {
		        		Toast.makeText(CachedContentService.getActiveActivity(), R.string.toast_playqueue_empty, Toast.LENGTH_SHORT).show();
		        	}
		        }
		    });
			return;
		} else if (currentTrackIndex >= tracks.size()) {
			currentTrackIndex = lastTrackIndex();
		} else if (currentTrackIndex < 0) {
			currentTrackIndex = 0;
		}

		currentTrack = tracks.get(currentTrackIndex);
		saveQueuePosition();
		notifyListenersCurrentTrackChanged(fromTrack, fromTrackIndex, currentTrack, currentTrackIndex);

		mogMediaPlayer.stopPlaying();
		prepareCurrentTrackForPlayback(true);
	}

	/**
	 * Stops any running radio first, which removes its unplayed suggestions, then starts a new one
	 * that plays at once and saves this artist as the seed.
	 */
	public void startArtistRadio(Artist artist) {
		if(isInRadioMode()) {
			stopArtistRadio();
		}
		startArtistRadio(artist, true, null, true);
	}

	public void startArtistRadio(Artist artist, boolean playFirstRadioTrackImmediately, Track aPriorTrack,  boolean updateSavedArtistSeed) {
		startArtistRadio(artist.getArtistName(), artist.getArtistId(), playFirstRadioTrackImmediately, aPriorTrack, updateSavedArtistSeed);
	}

	/**
	 * Radio mode and the loading flag are set before the fetch, so callers see loading at once.
	 * The prior track defaults to the last queued track, and a suggestion with its id is not
	 * appended.
	 */
	public void startArtistRadio(String artistName, String artistId, boolean playFirstRadioTrackImmediately, Track aPriorTrack, boolean updateSavedArtistSeed) {
		this.inRadioMode = true;
		this.isLoadingRadio = true;
		
		if (updateSavedArtistSeed) {
			this.artistRadioName = artistName;
			this.artistRadioId = artistId;
		}

		Track priorTrack = aPriorTrack;
		if (priorTrack == null && tracks != null && tracks.size() > 0) {
			priorTrack = tracks.get(tracks.size() - 1);
		}
		
		// Interrupting the old loader makes it stop at its next Thread.interrupted check, so its
		// results are not applied.
		if (loadingRadioThread != null) {
			this.loadingRadioThread.interrupt();
			this.loadingRadioThread = null;
		}

		this.loadingRadioThread = new LoadRadioThread(artistName, artistId, priorTrack, playFirstRadioTrackImmediately, updateSavedArtistSeed);
		this.loadingRadioThread.start();
	}
	
	public boolean getIsLoadingRadio() {
		return isLoadingRadio;
	}

	public void startArtistRadioForNameAndId(String artistName, String artistId) {
		startArtistRadioForNameAndId(artistName, artistId, true, true);
	}
	
	public void startArtistRadioForNameAndId(String artistName, String artistId, boolean playImmediately, boolean updateSavedArtistSeed) {
		startArtistRadioForNameAndId(artistName, artistId, playImmediately, null, updateSavedArtistSeed);
	}
	
	/**
	 * Seeds the radio from currentTrack's artist, so currentTrack must be non-null.
	 */
	public void startArtistRadioForNameAndId(String artistName, String artistId, boolean playImmediately, Track priorTrack, boolean updateSavedArtistSeed) {
		startArtistRadio(currentTrack.getArtistName(), currentTrack.getArtistId(), playImmediately, priorTrack, updateSavedArtistSeed);
	}

	public void startArtistRadioFromCurrentTrack(boolean playImmediately) {
		startArtistRadioForNameAndId(currentTrack.getArtistName(), currentTrack.getArtistId(), playImmediately, true);
	}

	/**
	 * Builds ten suggestions from the fetched radio and appends them, skipping any with
	 * priorTrack's id. Returns the first appended track, or null when nothing fit. Slider 100
	 * needs only similar tracks and slider 0 only solo tracks; any other value needs both lists
	 * non-empty.
	 */
	public Track updateQueueWithRadioTracks(Track priorTrack, boolean playFirstTrack) {
		Track firstRadioTrack = null;
		if (radio.getSolosAsList() == null		|| radio.getSimilarsAsList() == null
				|| (artistRadioSliderValue != 100 && radio.getSolosAsList().size() == 0)
				|| (artistRadioSliderValue != 0 && radio.getSimilarsAsList().size() == 0)) {
			return firstRadioTrack;
		}
		
		// Pad a short solo list to at least 10 tracks by repeating it
		if (radio.getSolosAsList().size() < 10 && radio.getSolosAsList().size() > 0) {
			// Repeats the whole list until it reaches at least 10. Example: 3 solos give 3, 6, 9,
			// then 12 entries.
			List<Track> newSoloTracks = new ArrayList<Track>();
			while(newSoloTracks.size() < 10) { 
				for (int i = 0; i < radio.getSolosAsList().size(); i++) {
					newSoloTracks.add(radio.getSolosAsList().get(i));
				}
			}
			radio.setSolosFromList(newSoloTracks);
		}
		
		// Pad a short similars list to at least 10 tracks by repeating it
		if (radio.getSimilarsAsList().size() < 10 && radio.getSimilarsAsList().size() > 0) {
			List<Track> newSimilarTracks = new ArrayList<Track>();
			while(newSimilarTracks.size() < 10) { 
				for (int i = 0; i < radio.getSimilarsAsList().size(); i++) {
					newSimilarTracks.add(radio.getSimilarsAsList().get(i));
				}
			}
			this.radio.setSimilarsFromList(newSimilarTracks);
		}
		
		// This local list hides the radioTracks map field; setAsRadioTrack still writes to the
		// field.
		List<Track> radioTracks = new ArrayList<Track>();

		// The slider value divided by 10 is the number of similar-artist tracks among the ten.
		// Example: 30 takes solos 0-6 and similars 0-2; 50 alternates five of each.
		switch (artistRadioSliderValue) {
			case 100:
				radioTracks.add(radio.getSimilarsAsList().get(0));
				radioTracks.add(radio.getSimilarsAsList().get(1));
				radioTracks.add(radio.getSimilarsAsList().get(2));
				radioTracks.add(radio.getSimilarsAsList().get(3));
				radioTracks.add(radio.getSimilarsAsList().get(4));
				radioTracks.add(radio.getSimilarsAsList().get(5));
				radioTracks.add(radio.getSimilarsAsList().get(6));
				radioTracks.add(radio.getSimilarsAsList().get(7));
				radioTracks.add(radio.getSimilarsAsList().get(8));
				radioTracks.add(radio.getSimilarsAsList().get(9));
				break;
			case 90:
				radioTracks.add(radio.getSolosAsList().get(0));
				radioTracks.add(radio.getSimilarsAsList().get(0));
				radioTracks.add(radio.getSimilarsAsList().get(1));
				radioTracks.add(radio.getSimilarsAsList().get(2));
				radioTracks.add(radio.getSimilarsAsList().get(3));
				radioTracks.add(radio.getSimilarsAsList().get(4));
				radioTracks.add(radio.getSimilarsAsList().get(5));
				radioTracks.add(radio.getSimilarsAsList().get(6));
				radioTracks.add(radio.getSimilarsAsList().get(7));
				radioTracks.add(radio.getSimilarsAsList().get(8));
				break;
			case 80:
				radioTracks.add(radio.getSolosAsList().get(0));
				radioTracks.add(radio.getSimilarsAsList().get(0));
				radioTracks.add(radio.getSimilarsAsList().get(1));
				radioTracks.add(radio.getSimilarsAsList().get(2));
				radioTracks.add(radio.getSimilarsAsList().get(3));
				radioTracks.add(radio.getSolosAsList().get(1));
				radioTracks.add(radio.getSimilarsAsList().get(4));
				radioTracks.add(radio.getSimilarsAsList().get(5));
				radioTracks.add(radio.getSimilarsAsList().get(6));
				radioTracks.add(radio.getSimilarsAsList().get(7));
				break;
			case 70:
				radioTracks.add(radio.getSolosAsList().get(0));
				radioTracks.add(radio.getSimilarsAsList().get(0));
				radioTracks.add(radio.getSimilarsAsList().get(1));
				radioTracks.add(radio.getSimilarsAsList().get(2));
				radioTracks.add(radio.getSolosAsList().get(1));
				radioTracks.add(radio.getSimilarsAsList().get(3));
				radioTracks.add(radio.getSimilarsAsList().get(4));
				radioTracks.add(radio.getSimilarsAsList().get(5));
				radioTracks.add(radio.getSolosAsList().get(2));
				radioTracks.add(radio.getSimilarsAsList().get(6));
				break;
			case 60:
				radioTracks.add(radio.getSolosAsList().get(0));
				radioTracks.add(radio.getSimilarsAsList().get(0));
				radioTracks.add(radio.getSimilarsAsList().get(1));
				radioTracks.add(radio.getSolosAsList().get(1));
				radioTracks.add(radio.getSimilarsAsList().get(2));
				radioTracks.add(radio.getSimilarsAsList().get(3));
				radioTracks.add(radio.getSolosAsList().get(2));
				radioTracks.add(radio.getSimilarsAsList().get(4));
				radioTracks.add(radio.getSimilarsAsList().get(5));
				radioTracks.add(radio.getSolosAsList().get(3));
				break;
			case 50:
				radioTracks.add(radio.getSolosAsList().get(0));
				radioTracks.add(radio.getSimilarsAsList().get(0));
				radioTracks.add(radio.getSolosAsList().get(1));
				radioTracks.add(radio.getSimilarsAsList().get(1));
				radioTracks.add(radio.getSolosAsList().get(2));
				radioTracks.add(radio.getSimilarsAsList().get(2));
				radioTracks.add(radio.getSolosAsList().get(3));
				radioTracks.add(radio.getSimilarsAsList().get(3));
				radioTracks.add(radio.getSolosAsList().get(4));
				radioTracks.add(radio.getSimilarsAsList().get(4));
				break;
			case 40:
				radioTracks.add(radio.getSolosAsList().get(0));
				radioTracks.add(radio.getSolosAsList().get(1));
				radioTracks.add(radio.getSimilarsAsList().get(0));
				radioTracks.add(radio.getSolosAsList().get(2));
				radioTracks.add(radio.getSolosAsList().get(3));
				radioTracks.add(radio.getSimilarsAsList().get(1));
				radioTracks.add(radio.getSolosAsList().get(4));
				radioTracks.add(radio.getSolosAsList().get(5));
				radioTracks.add(radio.getSimilarsAsList().get(2));
				radioTracks.add(radio.getSimilarsAsList().get(3));
				break;
			case 30:
				radioTracks.add(radio.getSolosAsList().get(0));
				radioTracks.add(radio.getSolosAsList().get(1));
				radioTracks.add(radio.getSolosAsList().get(2));
				radioTracks.add(radio.getSimilarsAsList().get(0));
				radioTracks.add(radio.getSolosAsList().get(3));
				radioTracks.add(radio.getSolosAsList().get(4));
				radioTracks.add(radio.getSolosAsList().get(5));
				radioTracks.add(radio.getSimilarsAsList().get(1));
				radioTracks.add(radio.getSolosAsList().get(6));
				radioTracks.add(radio.getSimilarsAsList().get(2));
				break;
			case 20:
				radioTracks.add(radio.getSolosAsList().get(0));
				radioTracks.add(radio.getSolosAsList().get(1));
				radioTracks.add(radio.getSolosAsList().get(2));
				radioTracks.add(radio.getSolosAsList().get(3));
				radioTracks.add(radio.getSimilarsAsList().get(0));
				radioTracks.add(radio.getSolosAsList().get(4));
				radioTracks.add(radio.getSolosAsList().get(5));
				radioTracks.add(radio.getSolosAsList().get(6));
				radioTracks.add(radio.getSolosAsList().get(7));
				radioTracks.add(radio.getSimilarsAsList().get(1));
				break;
			case 10:
				radioTracks.add(radio.getSolosAsList().get(0));
				radioTracks.add(radio.getSolosAsList().get(1));
				radioTracks.add(radio.getSolosAsList().get(2));
				radioTracks.add(radio.getSolosAsList().get(3));
				radioTracks.add(radio.getSolosAsList().get(4));
				radioTracks.add(radio.getSolosAsList().get(5));
				radioTracks.add(radio.getSolosAsList().get(6));
				radioTracks.add(radio.getSolosAsList().get(7));
				radioTracks.add(radio.getSolosAsList().get(8));
				radioTracks.add(radio.getSimilarsAsList().get(0));
				break;
			case 0: 
				radioTracks.add(radio.getSolosAsList().get(0));
				radioTracks.add(radio.getSolosAsList().get(1));
				radioTracks.add(radio.getSolosAsList().get(2));
				radioTracks.add(radio.getSolosAsList().get(3));
				radioTracks.add(radio.getSolosAsList().get(4));
				radioTracks.add(radio.getSolosAsList().get(5));
				radioTracks.add(radio.getSolosAsList().get(6));
				radioTracks.add(radio.getSolosAsList().get(7));
				radioTracks.add(radio.getSolosAsList().get(8));
				radioTracks.add(radio.getSolosAsList().get(9));
				break;
		}
		
		int i = 0;
		// When the first suggestion is about to play it is not flagged as radio, since it will be
		// realized right away.
		if (playFirstTrack) {
			i = 1;
		}
		for (; i < radioTracks.size(); i++) {
			Track track = radioTracks.get(i);
			setAsRadioTrack(track, true);
		}

		if (tracks == null) {
			tracks = new ArrayList<Track>();
		}
		
		for (Track track : radioTracks) {
			if (priorTrack == null || !(priorTrack.getTrackId().equals(track.getTrackId()))) {
				tracks.add(track);
				DBManager.addToPlayQueue(track, tracks.size() - 1);
				
				if (firstRadioTrack == null) {
					firstRadioTrack = track;
				}
			}
		}

		// Trimming can drop the returned track from the queue; the caller's indexOf then gives -1
		// and it does not jump.
		enforceQueueMaximumLength();

		return firstRadioTrack;
	}

	/**
	 * Persists "off" and removes unplayed suggestions. The seed artist is kept; clearRadioSeed
	 * removes it.
	 */
	public void stopArtistRadio() {
		this.inRadioMode = false;
		Preferences.put(context, "artistRadio", "off");
		removeAllTracksAfterLastRealizedTrack();
		notifyListenersPlayQueueHasChanged();
	}

	public void clearRadioSeed() {
		this.artistRadioName = null;
		this.artistRadioId = null;

		this.radio = null;
		Preferences.put(context, "artistRadioArtistName", null);
		Preferences.put(context, "artistRadioArtistId", null);
	}

	public int getArtistRadioSliderValue() {
		return artistRadioSliderValue;
	}

	/**
	 * Persists the value. In radio mode with a current track, it replaces the unplayed suggestions
	 * with a new mix without interrupting playback.
	 */
	public void setArtistRadioSliderValue(int sliderValue) {
		this.artistRadioSliderValue = sliderValue;
		Preferences.putInt(context, "artistRadioSliderPosition", this.artistRadioSliderValue);

		if (isInRadioMode() && currentTrack != null) {
			removeAllTracksAfterLastRealizedTrack();
			startArtistRadioForNameAndId(currentTrack.getArtistName(), currentTrack.getArtistId(), false, true);
		}
	}

	public boolean isInRadioMode() {
		return inRadioMode;
	}

	public String getArtistIdForRadio() {
		return artistRadioId;
	}

	public String getArtistNameForRadio() {
		return artistRadioName;
	}

	public ArtistRadio getArtistRadio() {
		return radio;
	}
	
	/**
	 * Returns the index just before the first radio track found after position 0. Example: [A, B,
	 * r1, r2] gives 1. With no radio track it returns the last index, and 0 for an empty queue.
	 */
	public int getLastRealizedTrackIndex() {
		if (tracks == null || tracks.size() == 0) {
			return 0;
		}
		for (int i = 0; i < tracks.size(); i++) {
			Track track = tracks.get(i);
			if (isRadioTrack(track) && i > 0) {
				return i-1;
			}
		}
		
		return tracks.size() - 1;
	}

	/**
	 * Appends the shuffled offline tracks. Stopping radio can remove suggestions and shift
	 * positions, so the first new track is found by indexOf afterward before jumping to it.
	 */
	public void shuffleAllOfflineTracks() {
		Track firstTrack = updateQueueWithShuffledOfflineTracks();

		if (inRadioMode) {
			stopArtistRadio();
		}

		int indexOfFirstTrack = tracks.indexOf(firstTrack);
		if (indexOfFirstTrack != -1) {
			goToTrack(indexOfFirstTrack);
		}
	}
	
	/**
	 * True for any stored offline record; whether the download finished is checked separately with
	 * isDownloadComplete.
	 */
	public boolean isOfflineOrQueued(String trackId) {
		OfflineTrack offlineTrack = DBManager.getOfflineTrack(trackId);
		return offlineTrack != null;
	}

	public List<Track> getOfflineTracks() {
		ArrayList<Track> offlineTracks = DBManager.getOfflineTracksAsTracks();
		return offlineTracks;
	}

	/**
	 * Appends to the in-memory list and stores the tracks starting at the old size. Returns the
	 * first added track, or null when there are none.
	 */
	protected Track updateQueueWithShuffledOfflineTracks() {
		Track track = null;

		List<Track> offlineTracks = DBManager.getShuffledOfflineTracksAsTracks();
		if (offlineTracks != null && offlineTracks.size() != 0) {
			tracks.addAll(offlineTracks);
			DBManager.addTracksToPlayQueue(offlineTracks, tracks.size() - offlineTracks.size());

			track = offlineTracks.get(0);
		}

		return track;
	}

	/**
	 * Listeners must not add or remove listeners from inside a callback; the ArrayList iterator
	 * would throw ConcurrentModificationException.
	 */
	public void addPlayQueueServiceListener(PlayQueueServiceListener listener) {
		playQueueServiceListeners.add(listener);
	}

	public void removePlayQueueServiceListener(PlayQueueServiceListener listener) {
		playQueueServiceListeners.remove(listener);
	}

	public void notifyListenersCurrentTrackChanged(Track fromTrack, int fromTrackIndex, Track toTrack, int toTrackIndex) {
		if (playQueueServiceListeners != null) {
			for (PlayQueueServiceListener listener : playQueueServiceListeners) {
				listener.currentTrackChanged(fromTrack, fromTrackIndex, toTrack, toTrackIndex);
			}
		}
	}

	public void notifyListenersPlayQueueHasChanged(Boolean updatePosition) {
		if (playQueueServiceListeners != null) {
			for (PlayQueueServiceListener listener : playQueueServiceListeners) {
				listener.playQueueHasChanged(tracks, currentTrackIndex, updatePosition);
			}
		}
	}

	public void notifyListenersPlayQueueHasChanged() {
		notifyListenersPlayQueueHasChanged(true);
	}

	/**
	 * Stored as a string that initTracksInQueue reads back with parseInt; does nothing when no
	 * context is set yet.
	 */
	protected void saveQueuePosition() {
		if (context != null) {
			Preferences.put(context, "playQueuePosition", "" + currentTrackIndex);
		}
	}

	/**
	 * Re-entrancy guard; the flag is cleared after the loop even when a RuntimeException was
	 * swallowed.
	 */
	boolean isRemovingRealizedTracks = false;
	protected void removeAllTracksAfterLastRealizedTrack() {
		if (isRemovingRealizedTracks == false) {
			isRemovingRealizedTracks = true;

			try {
				if (tracks == null) {
					tracks = new ArrayList<Track>();
				}

				// Walks backward so removing an element does not shift the positions still to be
				// visited.
				for (int i = tracks.size() - 1; i >= 0; i--) {
					Track track = tracks.get(i);

					if (isRadioTrack(track)) {
						DBManager.removeFromPlayQueue(track.getTrackId());
						tracks.remove(i);
					}
				}
			} catch (RuntimeException re) {
			}

			isRemovingRealizedTracks = false;
		}
	}

	/**
	 * Clears the radio flag on every track before position and saves each one. A position of 0 or
	 * -1 (track not found) changes nothing. Returns whether any flag changed.
	 */
	protected boolean markAllTracksRealizedUpToPosition(int position) {
		boolean anyRealized = false;
		if (tracks == null || tracks.size() == 0) {
			return false;
		}
		
		for (int i = position - 1; i >= 0; i--) {
			Track track = tracks.get(i);

			if (isRadioTrack(track)) {
				anyRealized = true;
				
				setAsRadioTrack(track, false);

				DBManager.updatePlayQueueTrack(track);
			}
		}
		
		return anyRealized;
	}
	
	/**
	 * Listens on the application context for connectivity changes and records whether online mode
	 * can resume. On reconnection, when a playback attempt was waiting for the network, the player
	 * is idle and the user had not paused, it retries preparing the current track and dismisses
	 * the waiting alert.
	 */
	protected void registerBroadcastReceiver() {	
	  	try {
		    broadcastReceiver = new BroadcastReceiver() 	  {
				@Override
		        public void onReceive(Context context, Intent intent) {
		     
					// Inside onReceive, context is the receiver's parameter and not the service
					// field.
					final String intentAction = intent.getAction();
	
					if (ConnectivityManager.CONNECTIVITY_ACTION.equals((intentAction))) {
						// A missing extra reads as false and is treated as connected.
						Boolean hasNoConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	
						if (hasNoConnection){
							Log.w("PlayQueueService.RegisterBroadcastReceiver","has no connection.");
							Preferences.put(context, "canResumeOnlineMode", "off");
						} else {
							Log.i("playQueueService.registerBroadcastReceiver","network reconnected.");
							Preferences.put(context, "canResumeOnlineMode", "on");
							
							if (ContextIndependentAlerter.isWaitingForNetwork()) {
								Log.i("playQueueService.registerBroadcastReceiver", "isWaitingForNetwork==true");
								ContextIndependentAlerter.setIsWaitingForNetwork(false);
								// Does not resume when the stored playing/paused state is
								// "paused", so a reconnection cannot restart playback the user
								// paused.
								if (!getMogMediaPlayer().getIsPlaying() && !"paused".equals(Preferences.get(context, "playQueuePlayingOrPaused"))) {
									Log.w("playQueueService.registerBroadcastReceiver", "not paused, calling prepareCurrentTrackForPlayback");
									prepareCurrentTrackForPlayback(true);
									ContextIndependentAlerter.dismissAlert();
									Activity activeActivity = CachedContentService.getActiveActivity();
									if( activeActivity != null && activeActivity instanceof PlayQueue ) {
										((PlayQueue)activeActivity).updateUIBasedOnRadioMode();	
									}
								}
							}
						}
					}
				}	//End onReceive
			}; // End of anonymous BroadcastReceiver class
	
	       	IntentFilter commandFilter = new IntentFilter();
	       	commandFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	       	context.getApplicationContext().registerReceiver(broadcastReceiver, commandFilter);
		} catch ( Throwable t ) {
			ExceptionUtils.caughtThrowable(t,"MogService.registerBroadcastReceiver");
		}
	}

	/**
	 * These player callbacks need no queue change, so they do nothing; only onPrepared acts.
	 */
	public void onStartedPlaying(Track track) {
	}

	public void onFinishedPlaying(Track track) {
	}

	public void onBufferingUpdate(Track track, int percent) {
	}

	public void onPausedPlaying(Track track) {
	}

	public void onPreparingTrack(Track track) {
	}

	public void onLoadingRadioTracks() {
	}

	public void onFinishedLoadingRadioTracks() {
	}
	
    /**
     * Starts playback only if the latest prepare request asked for it. Thread.interrupted tests
     * and clears the flag of the thread delivering this callback, not of the prepare thread.
     */
    public void onPrepared() {
    	if (prepareAndPlayTrackThread.shouldStartPlaying() && !Thread.interrupted()) {
    		getMogMediaPlayer().startPlaying();
    	}
    }
	
	/**
	 * Fetches an artist radio off the calling thread and applies it to the queue. A null response
	 * or an interrupt ends the run without changing the queue.
	 */
	class LoadRadioThread extends Thread {
		String artistName;
		String artistId;
		Track priorTrack;
		boolean playFirstRadioTrackImmediately;
		boolean updateSavedArtistSeed;

		public LoadRadioThread(String artistName, String artistId, Track priorTrack, boolean playFirstRadioTrackImmediately, boolean updateSavedArtistSeed) {
			this.artistName = artistName;
			this.artistId = artistId;
			this.priorTrack = priorTrack;
			this.playFirstRadioTrackImmediately = playFirstRadioTrackImmediately;
			this.updateSavedArtistSeed = updateSavedArtistSeed;
		}
		public LoadRadioThread(Artist artist, Track priorTrack, boolean playFirstRadioTrackImmediately, boolean updateSavedArtistSeed) {
			this(artist.getArtistName(), artist.getArtistId(), priorTrack, playFirstRadioTrackImmediately, updateSavedArtistSeed);
		}

		public void run() {
			try {
				getMogMediaPlayer().notifyLoadingRadioTracks();
				radio = RestAdapterProxy.getArtistRadio(artistId);

				if ((radio == null || Thread.interrupted())) {
					return;
				}

				// "on" is persisted only after a successful fetch, so initRadioMode does not
				// restore a radio that never loaded.
				Preferences.put(context, "artistRadio", "on");

				if (updateSavedArtistSeed) {
					Preferences.put(context, "artistRadioArtistName", artistName);
					Preferences.put(context, "artistRadioArtistId", artistId);
				}

				final Track firstRadioTrack = updateQueueWithRadioTracks(priorTrack, playFirstRadioTrackImmediately);

				if (playFirstRadioTrackImmediately && !Thread.interrupted()) {
					// indexOf gives -1 when no track was added or the trim dropped it, and then no
					// jump happens.
					int indexOfFirstRadioTrack = tracks.indexOf(firstRadioTrack);
					if (indexOfFirstRadioTrack != -1) {
						goToTrack(indexOfFirstRadioTrack);
					}
				}

				if (!Thread.interrupted()) {
					// If radio was stopped during the fetch, the suggestions just appended are
					// removed again.
					if (isInRadioMode()) {
						getMogMediaPlayer().notifyFinishedLoadingRadioTracks();
					} else {
						removeAllTracksAfterLastRealizedTrack();
					}
				}

				// Skipped when interrupted, so the flag and field stay as the newer loader set
				// them.
				if (!Thread.interrupted()) {
					isLoadingRadio = false;
					loadingRadioThread = null;
				}
			} catch (Throwable t) {
	    		ExceptionUtils.caughtThrowable(t, "LoadRadioThread.run");
			}
		}
	}

	/**
	 * One prepare request. startPlaying is read back by onPrepared once the player reports that it
	 * is ready.
	 */
	class PrepareAndPlayTrackThread extends Thread {
		private boolean startPlaying;
		
		public PrepareAndPlayTrackThread(boolean startPlaying) {
			this.startPlaying = startPlaying;
		}
		
		public Boolean shouldStartPlaying() {
			return startPlaying;
		}
				
		public OfflineTrack getOfflineTrack(String trackId) {
			return DBManager.getOfflineTrack(trackId);
		}
		
		/**
		 * The preference holds a time in epoch milliseconds; the tracks count as expired when that
		 * time is earlier than now. A missing or unparsable value means not expired; a parse error
		 * is reported.
		 */
		public boolean offlineTracksHaveExpired() {
	        boolean expired = false;

	        String offlineExpTimeStr = Preferences.get(context, "offlineTracksExpirationTime");
	        if (offlineExpTimeStr != null) {
	            try {
	                long time = Long.parseLong(offlineExpTimeStr);
	                long currentTime = new Date().getTime();
	                if (time < currentTime) {
	                    expired = true;
	                }
	            } catch (Throwable e) {
	        		ExceptionUtils.caughtThrowable(e, "DownloadManager.removeDownloadListener");
	            }
	        }
	        return expired;
	    }
	    	    
		/**
		 * Holds the wake lock while it marks played radio suggestions, decides whether more radio
		 * is needed, and picks the source. With no offline copy and no network it waits for the
		 * network; an expired offline copy while offline shows an alert; a finished download plays
		 * from the offline copy; anything else streams.
		 */
		public void run() {	
			if (!Thread.interrupted()) {
				try {
					acquireWakeLock();
					Log.i("PlayQueueService", "PrepareAndPlayTrackThread run(), startPlaying = " + Boolean.toString(startPlaying));
					
					getMogMediaPlayer().notifyPreparingCurrentTrack();
	
					boolean loadMoreRadio = false;
					boolean radioTracksRealized = false;
					if (isRadioTrack(currentTrack)) {
						setAsRadioTrack(currentTrack, false);
	
						DBManager.updatePlayQueueTrack(currentTrack);
	
						// Marks every track before the current one as played too, so suggestions
						// that were skipped over stay in the queue.
						radioTracksRealized = markAllTracksRealizedUpToPosition(tracks.indexOf(currentTrack));
	
						// Reaching the last track of the queue triggers a fetch of the next batch
						// of suggestions.
						if ((tracks.size() - 1) == currentTrackIndex) {
							loadMoreRadio = true;
						}
					} else if (isInRadioMode() && (tracks.size() - 1) == currentTrackIndex) {
						loadMoreRadio = true;
					}
	
					final OfflineTrack offlineTrack = getOfflineTrack(currentTrack.getTrackId());
					
					if (!Thread.interrupted()) {
						final boolean isConnected = ConnectivityUtils.isConnected(context);
						
						if (!Thread.interrupted()) {
							if (offlineTrack == null && !isConnected) {
								notificationUtils.showLostConnectivityNotification();
					
								// Only the first failed attempt shows the alert; the flag lets the
								// connectivity receiver retry when the network returns.
								if (!ContextIndependentAlerter.isWaitingForNetwork()) {
									ContextIndependentAlerter.showAlert(
											context.getString(R.string.title_service_unavailable), 
											context.getString(R.string.text_unable_fetch_data_wait_no_connection));
									ContextIndependentAlerter.setIsWaitingForNetwork(true);
								}
							} else if (!Thread.interrupted()) {	
								// An offline record that is not fully downloaded falls through to
								// streaming when online.
								if (offlineTrack != null && !isConnected && offlineTracksHaveExpired()) {
									ContextIndependentAlerter.showOfflineTracksExpiredAlert(handler, notificationUtils);
								} else if (offlineTrack != null && offlineTrack.isDownloadComplete()) {
                                    getMogMediaPlayer().prepareTrackForPlayback(offlineTrack);
                                } else {
									try {
										if (!Thread.interrupted()) {
											boolean mediaPlayerSuccessfullyPreparedTrack = getMogMediaPlayer().prepareTrackForPlayback(currentTrack);
		
											if (mediaPlayerSuccessfullyPreparedTrack  && !Thread.interrupted()) {
												if (loadMoreRadio) {
													if (!Thread.interrupted()) {
														// Not played immediately and the saved seed is kept,
														// so the new suggestions just follow the current
														// track.
														startArtistRadioForNameAndId(currentTrack.getArtistName(), currentTrack.getArtistId(), false, false);
														notifyListenersPlayQueueHasChanged();
													}
												} else if (radioTracksRealized) {
													notifyListenersPlayQueueHasChanged();
												}
											}
										}
									} catch (Throwable t) {
										ExceptionUtils.caughtThrowable(t, "PlayQueueService.prepareCurrentTrackForPlayback");
									}
								}
							}
						}
					}
				} catch (Throwable t) {
					ExceptionUtils.caughtThrowable(t, "PlayQueueService.prepareCurrentTrackForPlayback");
				}
			}
		}
	}
	
	/**
	 * Delayed prepare run on the Timer thread. It restarts preparation only when the player's
	 * track object differs from currentTrack, whether or not the player is playing, and it holds
	 * the wake lock first.
	 */
	public class PrepareCurrentTrackForPlaybackThread extends TimerTask {
		private boolean startPlaying = false;
		
		public PrepareCurrentTrackForPlaybackThread(boolean startPlaying) {
			this.startPlaying = startPlaying;
		}
		
		public void run() {
			if (currentTrack != getMogMediaPlayer().getCurrentlyPlayingTrack()) {
				acquireWakeLock();
				if (currentTrack == null) {
					Log.e(getClass().getName() + ".playCurrentTrack", "Can't play current track.  It is null.");
				} else {
					if (prepareAndPlayTrackThread != null) {
						prepareAndPlayTrackThread.interrupt();
						prepareAndPlayTrackThread = null;
					}
					
					prepareAndPlayTrackThread = new PrepareAndPlayTrackThread(startPlaying);
					prepareAndPlayTrackThread.start();
				}
			}
		}
	}
}
