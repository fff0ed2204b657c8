/*
 * Android service that builds and holds the app's playback, download, play-queue, notification and
 * offline-report components and hands them to bound clients. onStartCommand and the older onStart
 * both call init. init opens the database once, then creates any missing component in a fixed
 * order inside one Runnable. That Runnable runs on the active activity's UI thread, or directly on
 * the caller's thread when no activity is active. The getters call init again while their field is
 * null, and two static fields are shared across instances: the last created service and the Wi-Fi
 * lock that init acquires and onDestroy releases.
 */
package com.belretro.android.service.bindings;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.belretro.android.activity.MogApplication;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.OfflinePlayReporterService;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.HttpConnectionUtils;
import com.belretro.android.util.NotificationUtils;
import com.belretro.android.widget.MogWidget;

public class MogService extends Service {
	
	/**
	 * Set in onCreate and never cleared here, so getInstance returns null before the first
	 * onCreate and the most recently created service after it.
	 */
	private static MogService instance;

    
  	/**
  	 * Opened only when this reference is null; closeDB and onDestroy close the database but leave
  	 * the reference set, so a later init does not open it again.
  	 */
  	protected SQLiteDatabase db;
  	
    protected Handler handler;
    protected MogMediaPlayer mogMediaPlayer;
    protected DownloadQueueManager downloadQueueManager;
    protected CachedContentService cachedContentService;
    protected PlayQueueService playQueueService;
    protected NotificationUtils notificationUtils;
    protected BroadcastReceiver broadcastReceiver;
    protected OfflinePlayReporterService offlinePlayReportService;
    
	private final IBinder binder = new LocalBinder();
	/**
	 * Static so a held lock is shared across service instances; init checks isHeld before creating
	 * and acquiring another one.
	 */
	private static WifiManager.WifiLock wifiLock;

    static {
        // Runs when the class is first loaded; if the native library MOG cannot be found, loading
        // throws UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("MOG");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	// Older start entry point that does the same work as onStartCommand. init can run
    	// repeatedly because it creates only components whose fields are null, though it rebuilds
    	// cachedContentService and handler on each call.
    	init();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	init();
    	// START_STICKY asks the system to recreate the service after it is killed; init ignores
    	// the intent, so a null intent on restart changes nothing.
    	return START_STICKY;
    }
    
    public static MogService getInstance() {
        return instance;
    }
    
    protected void init() {
    	  	
    	// create new service manager
    	cachedContentService = new CachedContentService(this, this);
    	// cachedContentService and handler are replaced on every init, unlike the null-guarded
    	// fields below; this handler is the one later passed to downloadQueueManager.init.
    	handler = CachedContentService.createUIThreadHandler();
    	
    	// init/update database if needed
    	if (db == null) {
	    	// Schema set-up and migration run before getDB, so the handle stored in db sees the
	    	// latest schema.
	    	DBManager.initAndMigrateToLatestSchema(this, getAssets());
	    	db = DBManager.getDB(this);
    	}
    	
    	// The whole set-up block is skipped once all four listed components exist;
    	// playQueueService is not part of this check.
    	if (notificationUtils == null || mogMediaPlayer == null || downloadQueueManager == null
    			|| offlinePlayReportService == null) {
	    	// runs on the UI thread when an activity is active
			final MogService service = this;
	    	// Order matters here. notificationUtils comes first because the download manager,
	    	// player and play queue all receive it. The download manager comes before the player,
	    	// which takes it, and the player before the play queue, which takes the player.
	    	Runnable createInstance = new Runnable() {
	    		public void run() {
	    	    	if (notificationUtils == null) {
	    	    		notificationUtils = new NotificationUtils(service);
	    	    	}
	    	    	
	    	    	if (downloadQueueManager == null) {
	    	    		downloadQueueManager = DownloadQueueManager.getInstance();
	    	    		downloadQueueManager.init(service, notificationUtils, handler);
	    	    		downloadQueueManager.deleteTmpDirectoryContents();
	    	    	}
	    	    	
	    	    	if (mogMediaPlayer == null) {
	    	    		mogMediaPlayer = MogMediaPlayer.getInstance();
	    	    		mogMediaPlayer.setNotificationUtils(notificationUtils);
	    	    		mogMediaPlayer.setDownloadQueueManager(downloadQueueManager);
	    	    		mogMediaPlayer.setContext(service);
	    	    	}
	    	    	
	    	    	HttpConnectionUtils.setNotificationUtils(notificationUtils);
	    	    	
	    	    	if (playQueueService == null) {
	    	    		playQueueService = PlayQueueService.getInstance();
	    	    		playQueueService.setNotificationUtils(notificationUtils);
	    	    		playQueueService.setMogMediaPlayer(mogMediaPlayer);
	    	    		playQueueService.initFromDB(service);
	    	    	}
	    	    	
	    	    	if (!RestAdapterProxy.hasApiHost()) {
		    	    	// init http connections
		    	    	HttpConnectionUtils.init(service.getApplicationContext());
	    	    	}
	    	    	
	    	    	// Set on every pass, not only when the player is new, so the player always
	    	    	// refers to the current play queue.
	    	    	mogMediaPlayer.setPlayQueueService(playQueueService);
	    	    	
	    	    	if (MogWidget.getInstance() != null) {
	        	    	mogMediaPlayer.addMogMediaPlayerListener(MogWidget.getInstance());
	    	    	}
	    	    	
	    	    	if (offlinePlayReportService == null) {
	    	    		offlinePlayReportService = OfflinePlayReporterService.getInstance();
	    	    		
	    	    		// start offline report service if needed
	    	    		if (!playQueueService.inOfflineMode()) {
	    	    			offlinePlayReportService.start();
	    	    		}
	    	    	}
	    	    	MogApplication.getInstance().startMusicService();
	    	    }
	    	};
	    	// An active activity decides both the thread and whether a Wi-Fi lock is taken; with
	    	// no activity, set-up runs on the calling thread and no lock is acquired.
	    	Activity activity = CachedContentService.getActiveActivity();
	    	if (activity != null) {
		    	WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		    	// A lock is created and acquired only when none is held, so onDestroy releases the
		    	// one lock this service holds.
		    	if (wifiLock == null || !wifiLock.isHeld()) {
			    	wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "MogWifiLock");
			    	wifiLock.acquire();
		    	}
		    	// runOnUiThread runs the set-up at once when already on the UI thread and
		    	// otherwise posts it, so a caller on another thread may see the fields still null
		    	// when init returns.
		    	activity.runOnUiThread(createInstance);
	    	} else {
	    		createInstance.run();
	    	}
    	}
    }
    
	/**
	 * stopSelf leads to onDestroy, which does the cleanup, once no clients remain bound.
	 */
	public void stopAndExit() {
		stopSelf();
	}
    
	/**
	 * Guarded so that repeated calls, or a call after onDestroy, do not close an already closed
	 * database.
	 */
	public void closeDB() {
    	if (db != null && db.isOpen()) {
    		db.close();
    	}
    }
    
    @Override
    public void onDestroy() {
    	Log.d("MogService.onDestroy", "Destroying MogService!!!!!!");
    	
    	// Play-queue cleanup runs before the database is closed below.
    	if (playQueueService != null) {
    		playQueueService.cleanup();
    	}
    	// Releases the lock only while it is held; the static reference stays set, and init
    	// replaces it on its next acquire.
    	if (wifiLock != null && wifiLock.isHeld()) {
    		wifiLock.release();
    	}
    	
    	closeDB();
    	super.onDestroy();
    }

	@Override
    public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	@Override
    public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


	/**
	 * In-process binder: a bound client casts the IBinder from onBind to LocalBinder and calls
	 * getService to reach this instance directly.
	 */
	public class LocalBinder extends Binder {
		public MogService getService() {
			return MogService.this;
		}
	}
    
	/**
	 * init sets cachedContentService synchronously, so this getter never returns null. The getters
	 * below may still return null when init posts its set-up to the UI thread.
	 */
	public CachedContentService getCachedContentService() {
		if (cachedContentService == null) {
			this.init();
		}
		return cachedContentService;
	}
	
	public MogMediaPlayer getMogMediaPlayer() {
		if (mogMediaPlayer == null) {
			this.init();
		}
		return mogMediaPlayer;
	}
	
	public DownloadQueueManager getDownloadQueueManager() {
		if (downloadQueueManager == null) {
			this.init();
		}
		return downloadQueueManager;
	}
	
	public PlayQueueService getPlayQueueService() {
		if (playQueueService == null) {
			this.init();
		}
		return playQueueService;
	}

	public NotificationUtils getNotificationUtils() {
		if (notificationUtils == null) {
			this.init();
		}
		return notificationUtils;
	}

    protected void registerBroadcastReceiver() {
    	try {
			// Maps the three media-control actions onto player and play-queue calls. No other
			// action reaches onReceive, because the filter below admits only these three.
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					Log.d("MogService.onReceive", "Action:" + action);
					if (action.equals(MogMediaPlayer.PREV_TRACK_ACTION)) {
						if (getMogMediaPlayer() != null) {
							getPlayQueueService().goToPreviousTrack();
						}
					} else if (action.equals(MogMediaPlayer.PLAY_OR_PAUSE_ACTION)) {
						if (getMogMediaPlayer() != null) {
							// Toggles on the player's current state: a playing player is paused,
							// anything else is started.
							if (getMogMediaPlayer().getIsPlaying()) {
								getMogMediaPlayer().pausePlaying();
							} else {
								getMogMediaPlayer().startPlaying();
							}
						}
					} else if (action.equals(MogMediaPlayer.NEXT_TRACK_ACTION)) {
						if (getPlayQueueService() != null) {
							getPlayQueueService().goToNextTrack();
						}
					}
				}
			};
			
			IntentFilter commandFilter = new IntentFilter();
			commandFilter.addAction(MogMediaPlayer.PREV_TRACK_ACTION);
			commandFilter.addAction(MogMediaPlayer.PLAY_OR_PAUSE_ACTION);
			commandFilter.addAction(MogMediaPlayer.NEXT_TRACK_ACTION);
			registerReceiver(broadcastReceiver, commandFilter);
    	} catch (Throwable e) {
    		// Any Throwable from building or registering the receiver goes to ExceptionUtils and
    		// is not rethrown, so the service keeps running without handling media-control
    		// broadcasts.
    		ExceptionUtils.caughtThrowable(e, "MogService.registerBroadcastReceiver");
    	}
    	
    }   
}
