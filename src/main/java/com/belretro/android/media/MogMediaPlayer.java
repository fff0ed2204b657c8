package com.belretro.android.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belretro.android.R;
import com.belretro.android.activity.NowPlaying;
import com.belretro.android.crypto.MogEncrypter;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.AnalyticsUtils;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ContextIndependentAlerter;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.NotificationUtils;
import com.belretro.android.util.PhoneUtils;
import com.belretro.android.util.Preferences;
import com.belretro.android.widget.MogWidget;
import com.belretro.api.model.Asset;
import com.belretro.api.model.Track;
import com.belretro.jni.MogDownloader;
import com.belretro.jni.MogFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class MogMediaPlayer extends Service {

	public static final String ANNOUNCE_PLAYBACK_INFO = "com.belretro.android.action.ANNOUNCE_PLAYBACK_INFO";
	public static final String PLAY_ALBUM_IDS_INTENT_ACTION = "com.belretro.android.action.PLAY_ALBUMS_IDS";
	public static final String DONT_PREPREPARE_DOWNLOADER_VERSION = "3.70.651.1";//DISPLAY = 3.70.651.1
	public static final String EVO_MODEL_NAME = "PC36100";
	public static final String NEXT_TRACK_ACTION = "com.belretro.android.action.NEXT_TRACK_ACTION";
	public static final String PREV_TRACK_ACTION = "com.belretro.android.action.PREV_TRACK_ACTION";
	public static final String PLAY_OR_PAUSE_ACTION = "com.belretro.android.action.PLAY_OR_PAUSE_ACTION";
	public static final String CARRIER_SOFTWARE_VERSION = Build.DISPLAY;

	private static List<MogMediaPlayerListener> mediaPlayerListeners = new CopyOnWriteArrayList<MogMediaPlayerListener>();
	private Handler handler;
	private NotificationUtils notificationUtils;

	private static PlayQueueService playQueueService;

	private static DownloadQueueManager downloadQueueManager;

	private static PrePrepareTrackAsDownloader prePrepareTrackAsDownloader;

	private static MogMediaPlayer instance;

	private Context context;
	private boolean prePreparedMediaPlayerIsPrepared;
	private boolean isPlaying;

	private static final int PRE_PREPARE_TRACK_AS_DOWNLOADER = 1;
	private static final int RESCHEDULE_THREAD_DELAY = 5000;

	private String lastPlayedAlbumId;
	private Track currentlyPlayingTrack;
	private OfflineTrack currentlyPlayingOfflineTrack;
	private File currentlyPlayingCacheFile;
	private MogDownloader currentlyPlayingDownloader;
	private Track prePreparedTrack;
	private File prePreparedCacheFile;
	private MogDownloader prePreparedDownloader;
	private MediaPlayer mediaPlayer;
	private MediaPlayer prePreparedMediaPlayer;
	private boolean prePreparedMediaPlayerShouldStartImmediately;
	private boolean restartDownloadingAfterPrepare;
	private PrePrepareThread prePrepareThread;
	private ReportPlayThread reportPlayThread;
	private boolean mResumeAfterCall = false;
	private CleanupPrePreparedDownloaderTask cleanupPrePreparedDownloaderTask;

	private AudioFocusChangeWrapper audioFocusListener;
	private PhoneStateListener mPhoneStateListener;

	private MogFile currentlyPlayingMogFile;
	private Timer threadReschedulerTimer;
	private Timer timer;

	private int REPORT_PLAY_DELAY = 30000;
	private int REPORT_PLAY_PERIOD = 1000;

	private static int STATE_IDLE = 0;
	private static int STATE_LOADING = 1;
	private static int STATE_PAUSED = 2;
	private static int STATE_PLAYING = 3;
	
	private MediaPlayer currentMediaPlayer;
	private MediaPlayer completelyBufferedPlayer;
    private MediaPlayer lastFullyBufferedPlayer;
    private int BUFFER_FINISHED_THRESHOLD = 95;

	protected boolean restartAudio = true;
	protected boolean audioIsDucked = false;
	protected int oldVolume = 60;

	private Timer prepareAsyncRestartTimer = new Timer(true);
	
	protected int prepareAsyncCount = 0;
	
	protected int currentTrackState = STATE_PAUSED;
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // The service runs in the foreground with an ongoing notification so playback is not
	    // killed in the background.
	    this.startForeground(12341234, this.getNotification());
        // If the saved state was playing, playback is restarted after a 3-second delay.
        if("playing".equals(Preferences.get(this.getApplicationContext(), "playQueuePlayingOrPaused"))) {
            if(playQueueService != null) {
                playQueueService.prepareCurrentTrackForPlayback(true);   
                new Thread(new Runnable() {                    
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            prepareTrackForPlayback(getPlayQueueService().getCurrentTrack());
                        } catch(InterruptedException e) {
                            // do nothing
                        }
                    }
                }).start();
            }
        }
	}

	public static MogMediaPlayer getInstance() {

		// A lazily created singleton; the media player is created only once a context is known.
		if(instance == null) {
			instance = new MogMediaPlayer();
		}

		if(instance.mediaPlayer == null && instance.context != null) {
			instance.createMediaPlayer();
		}
		if(instance.timer == null) {
			instance.timer = new Timer(true);
		}
		return instance;
	}

	public void setContext(Context context) {

		final MogMediaPlayer self = getInstance();
		self.context = context;
		final Context appContext = context;

		self.handler = CachedContentService.createUIThreadHandler();
		// Phone listener registration runs on the UI thread handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				self.initPhoneStateListener();
				lastPlayedAlbumId = Preferences.get(appContext, "lastPlayedAlbumId");
				TelephonyManager tmgr = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
				tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		});
	}

	public Track getCurrentlyPlayingTrack() {
		return currentlyPlayingTrack;
	}
	
	public Boolean isLoadingCurentTrack() {
	    return (this.currentTrackState == STATE_LOADING);
	}

	public Boolean isPausedTrackState() {
        return (this.currentTrackState == STATE_PAUSED);
    }
	
	public void setCurrentTrackState(int state) {
	    this.currentTrackState = state;
	}
	
	public DownloadQueueManager getDownloadQueueManager() {
		return MogMediaPlayer.downloadQueueManager;
	}

	public void setDownloadQueueManager(DownloadQueueManager downloadQueueManager) {
		MogMediaPlayer.downloadQueueManager = downloadQueueManager;
	}
	
	public NotificationUtils getNotificationUtils() {
		return notificationUtils;
	}

	public void setNotificationUtils(NotificationUtils notificationUtils) {
		this.notificationUtils = notificationUtils;
		this.addMogMediaPlayerListener(notificationUtils);
	}

	public PlayQueueService getPlayQueueService() {
		return MogMediaPlayer.playQueueService;
	}

	public void setPlayQueueService(PlayQueueService playQueueService) {
		MogMediaPlayer.playQueueService = playQueueService;
	}

	protected void createMediaPlayer() {

		Log.d("MogMediaPlayer", "Creating Media Player");

		if(mediaPlayer != null) {
			try {
				mediaPlayer.release();
				mediaPlayer = null;
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.createMediaPlayer");
			}
		}

		mediaPlayer = new MediaPlayer();

		this.setupMediaPlayer(mediaPlayer);
	}

	protected void setupMediaPlayer(MediaPlayer aMediaPlayer) {

		aMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

		aMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
				Log.d("MogMediaPlayer.onSeekComplete", "Callback");
			}
		});

		aMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});

		aMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("MogMediaPlayer", "onError, " + what + ", " + extra);
				boolean consumed = true;
				// Errors from a player that is no longer the one receiving callbacks are consumed
				// without skipping the track.
				if(currentMediaPlayer != null && currentMediaPlayer != mp) {
					Log.e("MogMediaPlayer", "skipping media player error because we're already buffering a new media player.");
				} else {
    				// retry with a fresh playback URL from the MogFile; a retried track is not skipped
    				if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == 31 && currentlyPlayingMogFile != null) {
    					try {
    						mp.getCurrentPosition();
    						String newPlaybackUrl = currentlyPlayingMogFile.getNewPlaybackUrl();
    						prepareTrackForPlayback(newPlaybackUrl);
    					} catch(Throwable t) {
    						ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.errorListener");
    					}
    				// A streamed track with no connection shows the go-offline alert instead of
    				// skipping ahead.
    				} else if(currentlyPlayingOfflineTrack == null && !ConnectivityUtils.isConnected(context)) {
    					ContextIndependentAlerter.showGoOfflineAlert(handler, notificationUtils, context);
    				} else if(currentlyPlayingTrack != null && Preferences.shouldPlay(context)) {
    					Log.e("MogMediaPlayer.errorListener", "Skipping track because of MediaPlayer error, attempt to goToNextTrack()");
    					getPlayQueueService().goToNextTrack();
    				}
    
    				isPlaying = false;
    				// Returning false lets MediaPlayer go on to call the completion listener after
    				// an unhandled error.
    				consumed = false;
				}
				return consumed;
			}
		});


		aMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			    currentMediaPlayer = mp;
                // Callbacks above 100% for a player already marked as buffered are ignored.
                if (lastFullyBufferedPlayer != null && lastFullyBufferedPlayer == mp && percent > 100 ) {
                    // skip this callback because/cause we are 'over-buffering'
                } else {
                    // The pre-prepare check fires once per player when buffering first reaches
                    // 95%, because the player is then remembered as fully buffered.
                    if((lastFullyBufferedPlayer == null || lastFullyBufferedPlayer != mp) && percent >= BUFFER_FINISHED_THRESHOLD) {
                        lastFullyBufferedPlayer = mp;
                        final int pct = percent;
                        // The pre-prepare work runs on its own thread so the buffering callback
                        // does not block on network and database calls.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                checkForBufferingPrePrepare(pct); 
                            }
                        }).start();
                    }
                    // Listeners stop receiving buffering updates once this player has reported
                    // exactly 100%.
                    if(!mediaPlayerListeners.isEmpty() && (completelyBufferedPlayer == null || completelyBufferedPlayer != mp)) {
                        for(MogMediaPlayerListener listener: mediaPlayerListeners) {
                            try {
                                listener.onBufferingUpdate(currentlyPlayingTrack, percent);
                            } catch(Throwable t) {
                                ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.onBufferingUpdate");
                            }
                        }
                    }
                } // end if/else over-buffering
                if(percent == 100) {
                    completelyBufferedPlayer = mp;
                }
			}
		});

		aMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
                Preferences.incrementPlayCount(context);

                ContextIndependentAlerter.showRateDialog();

                // The playing flag is captured before clearing it, so the queue advances only if
                // playback was running when the track ended.
                boolean playNextTrack = isPlaying;
                isPlaying = false;

                if(!mediaPlayerListeners.isEmpty()) {
                    for(MogMediaPlayerListener listener: mediaPlayerListeners) {
                        try {
                            listener.onFinishedPlaying(currentlyPlayingTrack);
                        } catch(Throwable t) {
                            ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.notifyOnFinishedPlaying");
                        }
                    }
                }
                if(playNextTrack) {

                    // startPlaying() turns the stream contention dialog off again
                    RestAdapterProxy.setShowStreamContentionDialog(true);

                    getPlayQueueService().goToNextTrack();
                }

			    // The buffering markers are cleared so the next player starts with fresh 95% and
			    // 100% tracking.
			    completelyBufferedPlayer = null;
			    
			    lastFullyBufferedPlayer = null;
			    
			    currentMediaPlayer = null;
			    
			}
		});
	}

	protected void checkForBufferingPrePrepare(int percent) {
		if(isPlaying && currentlyPlayingTrack != null && currentlyPlayingTrack.getDuration() != null) {
			if(percent >= BUFFER_FINISHED_THRESHOLD) {
				if(prePrepareThread != null) {
					prePrepareThread.cancel();
					prePrepareThread = null;
				}
				Track nextTrack = getPlayQueueService().getNextTrack();
				if(nextTrack != null) {
					OfflineTrack offlineTrack = DBManager.getOfflineTrack(nextTrack.getTrackId());
					if(offlineTrack == null || !offlineTrack.isDownloadComplete()) {			
						prePrepareTrackAsDownloader(nextTrack);
					}
				}
			}
		}
	}


	public boolean isStreaming() {
		return this.currentlyPlayingOfflineTrack == null;
	}

	public boolean seekToPercent(int progress) {

		boolean result = false;

		MogMediaPlayer self = getInstance();
		if (self.mediaPlayer != null && self.currentlyPlayingTrack != null) {
			float percent = progress / 100f;
			try {
				// mediaPlayer.seekTo expects milliseconds, so we need to multiple by thousand
				int msecsToSeek = (int)(percent * self.currentlyPlayingTrack.getDuration().intValue() * 1000);
				self.mediaPlayer.seekTo(msecsToSeek);
				// Seeking back to 0% restarts play reporting if no reporter is pending.
				if(progress == 0 && reportPlayThread == null) {
					reportPlayThread = new ReportPlayThread();
					timer.scheduleAtFixedRate(reportPlayThread, REPORT_PLAY_DELAY, REPORT_PLAY_PERIOD);
				}
				result = true;
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.seekToPercent");
				result = false;
			}
		}
		return result;
	}



	public void addMogMediaPlayerListener(MogMediaPlayerListener listener) {
		if (!mediaPlayerListeners.contains(listener))
			mediaPlayerListeners.add(listener);
	}

	public void removeMogMediaPlayerListener(MogMediaPlayerListener listener) {
		mediaPlayerListeners.remove(listener);
	}

	public void notifyPreparingCurrentTrack() {
		if(!mediaPlayerListeners.isEmpty()) {
			for(MogMediaPlayerListener listener: mediaPlayerListeners) {
				try {
					listener.onPreparingTrack(getPlayQueueService().getCurrentTrack());
				} catch(Throwable t) {
					ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.notifyPreparingCurrentTrack");
				}
			}
		}
	}

	public void notifyPrepared() {
		if(!mediaPlayerListeners.isEmpty()) {
			for(MogMediaPlayerListener listener: mediaPlayerListeners) {
				try {
					listener.onPrepared();
				} catch(Throwable t) {
					ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.notifyPrepared");
				}
			}
		}
	}

	public void notifyLoadingRadioTracks() {
		if(!mediaPlayerListeners.isEmpty()) {
			for(MogMediaPlayerListener listener: mediaPlayerListeners) {
				try {
					listener.onLoadingRadioTracks();
				} catch(Throwable t) {
					ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.notifyLoadingRadioTracks");
				}
			}
		}
	}

	public void notifyFinishedLoadingRadioTracks() {
		if(!mediaPlayerListeners.isEmpty()) {
			for(MogMediaPlayerListener listener: mediaPlayerListeners) {
				try {
					listener.onFinishedLoadingRadioTracks();
				} catch(Throwable t) {
					ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.notifyFinishedLoadingRadioTracks");
				}
			}
		}
	}

	public void startPlaying() {

		if (context == null) {
			context = this.getApplicationContext();
		}

		final MogMediaPlayer self = getInstance();

		// Lets make sure we have a wake lock
		getPlayQueueService().acquireWakeLock();

        // The known-bug alert is shown only once per install, tracked by a stored preference.
        if(CARRIER_SOFTWARE_VERSION.equals(DONT_PREPREPARE_DOWNLOADER_VERSION) && context != null) {
            if(!Preferences.get(context, "notifiedBug3706911").equals("yes")) {
                
                String alertMessage; 
    
                if(EVO_MODEL_NAME.equals(Build.MODEL)) {
    
                    alertMessage = context.getString(R.string.software_bug_3_70_691_1_EVO);
                } else {
    
                    alertMessage = context.getString(R.string.software_bug_3_70_691_1);
                }
                ContextIndependentAlerter.showAlert(context.getString(R.string.title_notification), alertMessage);
                Preferences.put(context, "notifiedBug3706911", "yes");
            }
        }

        // Turned off while playing; the completion listener turns it back on before advancing.
        RestAdapterProxy.setShowStreamContentionDialog(false);

		// While an adopted pre-prepared player is still preparing, start is left to its onPrepared
		// callback.
		if(self.prePreparedMediaPlayerShouldStartImmediately) {

			Log.w("MogMediaPlayer.startPlaying",
					"SKIPPING BACK, prePreparedMediaPlayerShouldStartImmediately="
							+ self.prePreparedMediaPlayerShouldStartImmediately);

		} else {

			if(getPlayQueueService().getCurrentTrack() == null) {

				Log.e("MogMediaPlayer starting to play", "current track  = null, quitting");

			} else {

				Log.d("MogMediaPlayer starting to play", getPlayQueueService().getCurrentTrack().getTrackName());

				// Audio focus needs API level 8 or higher.
				if (PhoneUtils.SDK_LEVEL >= 8) {
					if(audioFocusListener == null) {
						audioFocusListener = AudioFocusChangeWrapper.getInstance(getPlayQueueService(), this);
					}
					audioFocusListener.requestAudioFocus();
				}

				Log.w("MogMediaPlayer.startPlaying", "mediaPlayer.start()");

				self.mediaPlayer.start();
				self.isPlaying = true;
				
				if(currentlyPlayingTrack != null){
				    setCurrentTrackState(STATE_PLAYING);
				}

				if(cleanupPrePreparedDownloaderTask != null) {
					cleanupPrePreparedDownloaderTask.cancel();
					cleanupPrePreparedDownloaderTask = null;
				}

				try {

					Preferences.put(context, "playQueuePlayingOrPaused", "playing");

				} catch(Throwable t) {
					ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.startPlaying");
				}

				self.mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

				AnalyticsUtils.logEvent("Song Started Playing", null);

				if (self.currentlyPlayingTrack != null) {
					ReportPlayTimeKeeper.startTimer();
					// A report is scheduled only when playback begins within the first 32 seconds,
					// so resuming late in a track does not report it.
					int playTime = (int)(getCurrentPosition() / 1000f);
					if(playTime <= 32 && reportPlayThread == null) {
						reportPlayThread = new ReportPlayThread();
						timer.scheduleAtFixedRate(reportPlayThread, REPORT_PLAY_DELAY, REPORT_PLAY_PERIOD);
					}
					startPrePrepareThread();

				try {
					if(self.currentlyPlayingTrack == null) {
						// Returning here also skips the listener notifications below.
						return;
					}
					Preferences.put(context, "currentlyPlayingAlbumId", self.currentlyPlayingTrack.getAlbumId());
					this.announceCurrentPlaybackInfo();

					if(MogWidget.getInstance() != null)
						MogWidget.getInstance().onStartedPlaying(self.currentlyPlayingTrack);

				} catch(Throwable t) {
					ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.startPlaying");
				}

					if(!mediaPlayerListeners.isEmpty()) {
						for(MogMediaPlayerListener listener: mediaPlayerListeners) {
							try {
								listener.onStartedPlaying(getPlayQueueService().getCurrentTrack());
							} catch(Throwable t) {
								ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.notifyOnStartedPlaying");
							}
						}
					}
				}
			}
		}
	}

	public void stopPlaying() {

		final MogMediaPlayer self = getInstance();

		self.isPlaying = false;

		if(audioFocusListener != null){
			audioFocusListener.abandonAudioFocus();
		}

		try {
			if(self.prePrepareThread != null) {
				self.prePrepareThread.cancel();
				self.prePrepareThread = null;
			}
			if(self.reportPlayThread != null) {
				self.reportPlayThread.cancel();
				self.reportPlayThread = null;
			}
			ReportPlayTimeKeeper.resetTimeKeeper();
		} catch(Throwable t) {
			ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.stopPlaying");
		}

		try {
			// The player is only stopped and released while it is playing; a paused player stays
			// allocated.
			if(self.mediaPlayer != null && self.mediaPlayer.isPlaying()) {
				self.mediaPlayer.stop();
				self.mediaPlayer.release();
				self.mediaPlayer = null;
			}
		} catch(Throwable t) {
			ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.stopPlaying");
			try {
				self.mediaPlayer.stop();
			} catch(Throwable t2) {
				ExceptionUtils.caughtThrowable(t2, "MogMediaPlayer.stopPlaying");
			}
			try {
				self.mediaPlayer.release();
			} catch(Throwable t2) {
				ExceptionUtils.caughtThrowable(t2, "MogMediaPlayer.stopPlaying");
			}
			self.mediaPlayer = null;
		}

		if(currentlyPlayingTrack != null) {
		    setCurrentTrackState(STATE_IDLE);
			// The album id is kept so announceCurrentPlaybackInfo can still report the last album
			// after stopping.
			lastPlayedAlbumId = currentlyPlayingTrack.getAlbumId();
			currentlyPlayingTrack = null;
		}
	}

	public void announceCurrentPlaybackInfo() {

		try {
			final Intent intent = new Intent();
			intent.setAction(MogMediaPlayer.PLAY_ALBUM_IDS_INTENT_ACTION);

			intent.putExtra("lastPlayedAlbumId", lastPlayedAlbumId);
			if(currentlyPlayingTrack != null) {
				intent.putExtra("currentlyPlayingAlbumId", currentlyPlayingTrack.getAlbumId());
			}

			Track nextTrack = getPlayQueueService().getNextTrack();
			if(nextTrack != null) {
				intent.putExtra("nextInQueueAlbumId", nextTrack.getAlbumId());
			}

			// broadcast from the UI thread
			// The broadcast is sent from the handler's thread; the handler comes from setContext,
			// so it must have been called first.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						context.sendBroadcast(intent);
					} catch(Throwable t) {
						ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.announceCurrentPlaybackInfo");
					}
				}	
			});

		} catch(Throwable t) {
			ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.announceCurrentPlaybackInfo");
		}
	}



	public void pausePlaying() {

		MogMediaPlayer self = getInstance();

		self.isPlaying = false;

		// Without a queue service the pause does nothing at all, not even the player pause.
		if (getPlayQueueService() != null) {
			getPlayQueueService().releaseWakeLock();

			try {
				if(self.prePrepareThread != null) {
					self.prePrepareThread.cancel();
					self.prePrepareThread = null;
				}
				if(self.reportPlayThread != null) {
					self.reportPlayThread.cancel();
					self.reportPlayThread = null;
				}
				ReportPlayTimeKeeper.pauseTimer();
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.pausePlaying");
			}

			try {

				Preferences.put(context, "playQueuePlayingOrPaused", "paused");

			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.pausePlaying");
			}

			try {
				self.mediaPlayer.pause();
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.pausePlaying");
			}

			if(currentlyPlayingTrack != null){
			    setCurrentTrackState(STATE_PAUSED);
            }
			
			if (!mediaPlayerListeners.isEmpty()) {
				for (MogMediaPlayerListener listener : mediaPlayerListeners) {
					try {
						listener.onPausedPlaying(getPlayQueueService().getCurrentTrack());
					} catch(Throwable t) {
						ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.pausePlaying");
					}
				}
			}

			if(MogWidget.getInstance() != null)
				MogWidget.getInstance().onPausedPlaying(self.currentlyPlayingTrack);
		}
	}



	public int getCurrentPosition() {

		int result = 0;

		MogMediaPlayer self = getInstance();
		try {
			// If the player is null, the exception is caught below and 0 is returned.
			result = self.mediaPlayer.getCurrentPosition();
		} catch(IllegalStateException e) {
			// there are cases when the mediaPlayer is not in a "playable" state
			// and it throws an exception
			// when that happens, report that we're at position zero.
			result = 0;
		} catch(Throwable t) {
			ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.pausePlaying");
		}

		return result;
	}

	public boolean prepareTrackForPlayback(final Track track) {

		boolean result = false;

		Log.d("MogMediaPlayer preparing for playback", track.getTrackName());
		final MogMediaPlayer self = getInstance();
		if(currentlyPlayingTrack != null && !currentlyPlayingTrack.getTrackId().equals(track.getTrackId())) {
			lastPlayedAlbumId = currentlyPlayingTrack.getAlbumId();
			Preferences.put(context, "lastPlayedAlbumId", lastPlayedAlbumId);
		}
		
		self.currentlyPlayingTrack = track;

		Log.d("MogMediaPlayer preparing for playback", "currentlyPlayingTrack = " + self.currentlyPlayingTrack);

		setCurrentTrackState(STATE_LOADING);
		self.currentlyPlayingOfflineTrack = null;
		// A file of an earlier track must not be retried on an error of this one.
		self.currentlyPlayingMogFile = null;

		boolean doneCaching = false;
		try {
			doneCaching = (prePreparedDownloader != null && prePreparedDownloader.getState() == MogDownloader.State.DONE);
		} catch(Exception e) {
			// treat as not done caching
		}

		// A pre-prepared track is reused only when its downloader has reached DONE; any error
		// reading the state falls back to a new stream.
		if(self.prePreparedTrack != null && self.currentlyPlayingTrack.getTrackId().equals(self.prePreparedTrack.getTrackId()) && doneCaching) {
			prepareTrackForPlaybackUsingDownloader();
			result = true;
		} else {

			boolean useHighQualityStream = false;

			if(ConnectivityUtils.isUsing4G(context) || ConnectivityUtils.isUsingWifi(context)) {
				if(Preferences.preferHighQualityStreams(context)) {
					useHighQualityStream = true;
				}
			}

			String location = RestAdapterProxy.acquireMediaLocation(self.currentlyPlayingTrack.getTrackId(),
					0,
					useHighQualityStream,
					false, false, null, RestAdapterProxy.getNetworkType(context)
					);

            // A null location or STREAM_CONTENTION leaves the call with result false and nothing
            // prepared.
            if (location != null && !location.equals(RestAdapterProxy.STREAM_CONTENTION)) {
    			if(location.equals(RestAdapterProxy.STREAM_UNAVAIL)) {
    				getPlayQueueService().skipUnavailableTrack(currentlyPlayingTrack, true);
    			} else if(location.equals(RestAdapterProxy.RETRY_STREAM) &&
				          !("paused".equals(Preferences.get(context, "playQueuePlayingOrPaused")))) {
    				new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                MogMediaPlayer.this.prepareTrackForPlayback(track);
                            } catch(InterruptedException e) {
                                // do nothing
                            }
                        }
                    }).start();

    			} else {
    				// internet stream
    				self.resetPrePreparedMediaPlayer();
    
    				// Other downloads are paused while preparing a stream off wifi; the flag makes
    				// prepareTrackForPlayback(String) restart them afterward.
    				if(!ConnectivityUtils.isUsingWifi(context)) {
    					// If we're streaming and not using the WIFI network, pause all other downloads
    					// so we don't use up bandwidth unnecessarily
    					downloadQueueManager.pause();
    					restartDownloadingAfterPrepare = true;
    				}
    
    				result = prepareTrackForPlayback(location);
    			}
            }
		}

		return result;
	}

	protected boolean prepareTrackForPlayback(String dataSourceLocation) {

		final MogMediaPlayer self = getInstance();

		boolean result = true;

		try {
			// A fresh MediaPlayer is created for every data source, releasing the previous one
			// first.
			self.createMediaPlayer();
			self.mediaPlayer.setDataSource(dataSourceLocation);
			self.mediaPlayer.setOnPreparedListener(onPreparedListener);
			Log.d("MogMediaPlayer", "prepareAsync called (1), count = "+prepareAsyncCount);
			// The counter rises on each prepareAsync and falls in onPrepared; a positive count
			// after 5 seconds makes the restart task poke the power manager.
			prepareAsyncCount++;
			self.mediaPlayer.prepareAsync();
			// Each prepare schedules its own one-shot check 5000 ms later.
			prepareAsyncRestartTimer.schedule(new PrepareAsyncRestartTimerTask(), 5000);
		} catch(Throwable t) {
			try {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.pausePlaying");
				// The result stays true even after the first failure, whether or not the retry
				// path ran.
				result = true;

				Log.e(self.getClass().getName(), "Error(1) in MediaPlayer.setDataSource or prepare:", t);

				Log.e(self.getClass().getName(), "Error trying to play:" + dataSourceLocation);

				// detect offline tracks

				if(dataSourceLocation != null &&
						(dataSourceLocation.indexOf("127.0.0.1") != -1 || t instanceof java.lang.IllegalStateException)) {

					if(dataSourceLocation.indexOf("127.0.0.1") != -1) {
						Log.e(self.getClass().getName(), "Detected offline track.  Waiting 1 sec and trying again...");
					} else if(t instanceof java.lang.IllegalStateException) {
						Log.e(self.getClass().getName(), "Attempted to Play or Pause a track that is not Prepared.");
					}

					try {
						Thread.sleep(1000);
					} catch(InterruptedException ignore) {
					}

					self.mediaPlayer.reset();
					self.mediaPlayer.setDataSource(dataSourceLocation);
					self.mediaPlayer.setOnPreparedListener(onPreparedListener);
					Log.d("MogMediaPlayer", "prepareAsync called (2)");
					prepareAsyncCount++;
					self.mediaPlayer.prepareAsync();
					prepareAsyncRestartTimer.schedule(new PrepareAsyncRestartTimerTask(), 5000);
				}
			} catch(Throwable t2) {
				ExceptionUtils.caughtThrowable(t2, "MogMediaPlayer.prepareTrackForPlayback");

				Log.e(self.getClass().getName(), "Error(2) in MediaPlayer.setDataSource or prepare:", t2);

				Log.e(self.getClass().getName(), "Error trying to play:" + dataSourceLocation);
				// Only a failure during the retry returns false and skips restarting the download
				// queue.
				return false;
			}
		}

		try {
			// Runs after both success and the handled first failure, so downloads paused for
			// streaming resume in either case.
			if(restartDownloadingAfterPrepare) {
				// if we paused downloading for streaming, start downloads again
				downloadQueueManager.start();
				restartDownloadingAfterPrepare = false;
			}
		} catch(Throwable t) {
			ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.prepareTrackForPlayback");
			Log.e(self.getClass().getName(), "Error(2) in MediaPlayer.setDataSource or prepare:", t);
			Log.e(self.getClass().getName(), "Error trying to play:" + dataSourceLocation);
			result = false;
		}
		
		return result;
	}

	public void prepareTrackForPlayback(final OfflineTrack offlineTrack) {

		try {
			MogMediaPlayer self = getInstance();

			// When switching tracks, the previous album id is saved before the current track is
			// replaced.
			if(currentlyPlayingTrack != null && !currentlyPlayingTrack.getTrackId().equals(offlineTrack.getTrack().getTrackId())) {
				lastPlayedAlbumId = currentlyPlayingTrack.getAlbumId();
				Preferences.put(context, "lastPlayedAlbumId", lastPlayedAlbumId);
			}			
			
			self.currentlyPlayingTrack = offlineTrack.getTrack();

			setCurrentTrackState(STATE_LOADING);
			self.currentlyPlayingOfflineTrack = offlineTrack;
			self.currentlyPlayingMogFile = null;

			if(self.prePreparedTrack != null && offlineTrack.getTrack().getTrackId().equals(self.prePreparedTrack.getTrackId())
					&& (prePreparedDownloader != null || self.prePreparedMediaPlayer != null)) {

				// if the track was pre-prepared and its downloader or player is still there, use it
				if(prePreparedDownloader != null) {
					prepareTrackForPlaybackUsingDownloader();
				} else {
					usePrePreparedMediaPlayer();
				}

			} else {

				self.resetPrePreparedMediaPlayer();

				// A stored filename means the track is on disk; it is played through a MogFile URL
				// using the crypto key.
				if(offlineTrack.getFilename() != null) {
					// offlined
					String key = MogEncrypter.getCryptoKey(self.context);
					currentlyPlayingMogFile = new MogFile(offlineTrack.getFilename(), key);
					String offlinePlaybackUrl = currentlyPlayingMogFile.getNewPlaybackUrl();
					Log.d("MogMediaPlayer.prepareTrackForPlayback", "Playing offline track via URL:" + offlinePlaybackUrl);
					prepareTrackForPlayback(offlinePlaybackUrl);
				} else {

					boolean useHighQualityStream = false;

					if(ConnectivityUtils.isUsing4G(context) || ConnectivityUtils.isUsingWifi(context)) {
						if(Preferences.preferHighQualityStreams(context)) {
							useHighQualityStream = true;
						}
					}

					// internet stream
					final String location = RestAdapterProxy.acquireMediaLocation(currentlyPlayingTrack.getTrackId(),
							0,
							useHighQualityStream,
							false, false, null, RestAdapterProxy.getNetworkType(context)
							);

                    if (location != null && !location.equals(RestAdapterProxy.STREAM_CONTENTION)) {
    					if(location.equals(RestAdapterProxy.STREAM_UNAVAIL)) {
    						getPlayQueueService().skipUnavailableTrack(currentlyPlayingTrack, true);
    					} else if(location.equals(RestAdapterProxy.RETRY_STREAM)) {
    						new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(3000);
                                        MogMediaPlayer.this.prepareTrackForPlayback(offlineTrack);
                                    } catch(InterruptedException e) {
                                        // do nothing
                                    }
                                }
                            }).start();
    					} else {
    						prepareTrackForPlayback(location);
    					}
                    }
				}
			}
		} catch(Throwable t) {
			ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.prepareTrackForPlayback");
		}
	}

	public void prepareTrackForPlaybackUsingDownloader() {

		try {
			// Expects prePreparedTrack to be set; if it is null the resulting exception is caught
			// and logged below.
			if(currentlyPlayingTrack != null && !currentlyPlayingTrack.getTrackId().equals(prePreparedTrack.getTrackId())) {
				lastPlayedAlbumId = currentlyPlayingTrack.getAlbumId();
				Preferences.put(context, "lastPlayedAlbumId", lastPlayedAlbumId);
			}
			
			currentlyPlayingTrack = prePreparedTrack;

			setCurrentTrackState(STATE_LOADING);
			// The previous track's downloader and cache file are released before they are replaced.
			if(currentlyPlayingDownloader != null) {
				try {
					currentlyPlayingDownloader.pause();
					currentlyPlayingDownloader.cleanup();
				} catch(Throwable t) {
					ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.prepareTrackForPlaybackUsingDownloader");
				}
				if(!currentlyPlayingCacheFile.equals(prePreparedCacheFile)) {
					cleanupPrepreparedDownloads(currentlyPlayingCacheFile);
				}
			}
			currentlyPlayingDownloader = prePreparedDownloader;
			currentlyPlayingCacheFile = prePreparedCacheFile;

			// Ownership of the downloader and cache file moves to the currently playing fields, so
			// cleanup of the pre-prepared slot cannot touch them.
			prePreparedTrack = null;
			prePreparedDownloader = null;
			prePreparedCacheFile = null;

			if(currentlyPlayingDownloader != null) {
				Log.d("MogMediaPlayer.prepareTrackForPlaybackUsingDownloader",
						"Using existing MogDownloader to playback cached file");
				String offlinePlaybackUrl = currentlyPlayingDownloader.getNewPlaybackUrl();
				prepareTrackForPlayback(offlinePlaybackUrl);
			} else {
				Log.d("MogMediaPlayer.prepareTrackForPlaybackUsingDownloader", "Creating MogFile to playback cached file");
				String key = MogEncrypter.getCryptoKey(context);
				currentlyPlayingMogFile = new MogFile(currentlyPlayingCacheFile.getAbsolutePath(), key);
				String cachedPlaybackUrl = currentlyPlayingMogFile.getNewPlaybackUrl();
				prepareTrackForPlayback(cachedPlaybackUrl);
			}
		} catch(Throwable t) {
			ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.prepareTrackForPlaybackUsingDownloader");
		}
	}

	public boolean getIsPlaying() {
		MogMediaPlayer self = getInstance();
		return self.isPlaying;
	}

	protected void createPrePreparedMediaPlayer() {
		if(prePreparedMediaPlayer != null) {
			try {
				prePreparedMediaPlayer.release();
				prePreparedMediaPlayer = null;
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.createPrePreparedMediaPlayer");
			}
		}
		prePreparedMediaPlayer = new MediaPlayer();
	}

	protected void resetPrePreparedMediaPlayer() {
		stopPrePrepareThread();
		prePreparedMediaPlayerShouldStartImmediately = false;
		prePreparedMediaPlayerIsPrepared = false;
	}

	protected void usePrePreparedMediaPlayer() {

		MogMediaPlayer self = getInstance();
		if(self.mediaPlayer != null) {
			try {
				self.mediaPlayer.release();
				self.mediaPlayer = null;
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.usePrePreparedMediaPlayer");
			}
		}
		self.mediaPlayer = self.prePreparedMediaPlayer;
		self.prePreparedMediaPlayer = null;

		self.setupMediaPlayer(self.mediaPlayer);

		// If the handed-over player has not finished preparing, its onPrepared callback will call
		// startPlaying.
		if(!self.prePreparedMediaPlayerIsPrepared) {
			self.prePreparedMediaPlayerShouldStartImmediately = true;
		}
	}

	public void cleanupPrepreparedDownloader() {
		if(prePreparedDownloader != null) {
			try {
				// An incomplete download drops the pre-prepared track and deletes its partial
				// cache file; a complete one keeps both for reuse.
				if((int)(prePreparedDownloader.getDownloadProgress() * 100) < 100) {
					prePreparedTrack = null;
					cleanupPrepreparedDownloads(prePreparedCacheFile);

				}

				// The downloader is paused and cleaned up in either case, and the reference is
				// dropped.
				prePreparedDownloader.pause();
				prePreparedDownloader.cleanup();
				prePreparedDownloader = null;
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.cleanupPrepreparedDownloads");
			}
		}
	}

	protected void cleanupPrepreparedDownloads(File prePreparedCacheFile) {

		try {

			if(prePreparedCacheFile != null && prePreparedCacheFile.exists()) {
				Log.i("Deleting downloaded file: ", prePreparedCacheFile.getAbsolutePath());
				prePreparedCacheFile.delete();
			}
		} catch(Throwable t) {
			ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.cleanupPrepreparedDownloads");
		}
	}

	private void killAndRescheduleThread(int threadNum, Track nextTrack) {
		if(threadNum == PRE_PREPARE_TRACK_AS_DOWNLOADER) {

			if(instance.threadReschedulerTimer == null) {
				instance.threadReschedulerTimer = new Timer();
			} 

			// Only thread number 1 is handled; the rescheduled pre-prepare runs after
			// RESCHEDULE_THREAD_DELAY, 5000 ms.
			if(threadNum == PRE_PREPARE_TRACK_AS_DOWNLOADER) {
				prePrepareTrackAsDownloader = new PrePrepareTrackAsDownloader(nextTrack);
				threadReschedulerTimer.schedule(prePrepareTrackAsDownloader, RESCHEDULE_THREAD_DELAY);
			} 
		} 
	}

	private void skipUnavaibleTrack(Track nextTrack) {
		Log.e("SKIPPING UNAVAILABLE TRACK", nextTrack.getTrackName());
		getPlayQueueService().skipUnavaibleTrack(nextTrack);
		killAndRescheduleThread(PRE_PREPARE_TRACK_AS_DOWNLOADER, getPlayQueueService().getNextTrack());
	}

	protected void prePrepareTrackAsDownloader(final Track nextTrack) {

		// Pre-preparation is skipped entirely on devices whose build display string matches this
		// version.
		if(!CARRIER_SOFTWARE_VERSION.equals(DONT_PREPREPARE_DOWNLOADER_VERSION)) {
			try {
				//Cleanup all the downloads 
				cleanupPrepreparedDownloader();

				boolean useHighQualityStream = false;

				if(ConnectivityUtils.isUsing4G(context) || ConnectivityUtils.isUsingWifi(context)) {
					if(Preferences.preferHighQualityStreams(context)) {
						useHighQualityStream = true;
					}
				}

				// The asset is filled in by acquireMediaLocation and supplies the codec for the
				// cache file extension and the bitrate.
				Asset asset = new Asset();
				String location = RestAdapterProxy.acquireMediaLocation(nextTrack.getTrackId(),
						0,
						useHighQualityStream,
						false, false, asset, RestAdapterProxy.getNetworkType(context)
						);

                // Contention, unavailable and null locations skip pre-preparation silently.
                if (location != null && !location.equals(RestAdapterProxy.STREAM_CONTENTION) && !location.equals(RestAdapterProxy.STREAM_UNAVAIL)) {
    				if(location.equals(RestAdapterProxy.RETRY_STREAM)) {
    					new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(3000);
                                } catch(InterruptedException ignore) { } // do nothing
                                MogMediaPlayer.this.prePrepareTrackAsDownloader(nextTrack);
                            }
                        }).start();
    				} else {
    					String key = MogEncrypter.getCryptoKey(context);
    
    					prePreparedTrack = nextTrack;
    
    					prePreparedCacheFile = getDownloadQueueManager().getCachedDownloadFile(nextTrack.getTrackId(),  
    							Asset.codecToExtension(asset.codec));
    
    					try {
    						// A leftover cache file for this track is deleted so the downloader
    						// starts from an empty file.
    						if(prePreparedCacheFile.exists()) {
    							cleanupPrepreparedDownloads(prePreparedCacheFile);
    						}
    					} catch(Throwable t) {				
    						ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.prePrepareTrackAsDownloader");				
    					}
    
    					prePreparedDownloader = new MogDownloader(prePreparedCacheFile.getAbsolutePath(), key);
    					try {
    						prePreparedDownloader.setUrl(location, asset.bitrate);
    					} catch(Throwable t) {
    						ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.prePrepareTrackAsDownloader");
    						Log.e("MogMediaPlayer.prePrepareTrackAsDownloader", t.getMessage(), t);
    						prePreparedDownloader = null;
    					}
    					// After a failed setUrl the field is null here, so this throws and the
    					// outer catch clears the downloader again.
    					prePreparedDownloader.start();
                    }
                }
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.prePrepareTrackAsDownloader");
				prePreparedDownloader = null;
			}
		}
	}

	protected void prePrepareTrackForPlayback(String dataSourceLocation) {

		Log.d("MogMediaPlayer", "Pre-Preparing Track for Playback");

		final MogMediaPlayer self = getInstance();

		try {
			self.createPrePreparedMediaPlayer();
			self.prePreparedMediaPlayer.setDataSource(dataSourceLocation);
			self.prePreparedMediaPlayerIsPrepared = false;
			self.prePreparedMediaPlayerShouldStartImmediately = false;
			self.prePreparedMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					// The pre-prepared player shares the prepareAsync counter with the main
					// player.
					prepareAsyncCount--;
					currentMediaPlayer = mp;
					Log.d("MogMediaPlayer", "prepareAsync CALLED for prePreparedMediaPlayer");
					Log.d("MogMediaPlayer.onPrepared 2", "onPrepared, prePreparedMediaPlayer is prePrepared ahead of time.");
					self.prePreparedMediaPlayerIsPrepared = true;
					// Start is deferred to this point when the player was adopted before preparing
					// finished.
					if(self.prePreparedMediaPlayerShouldStartImmediately) {
						self.prePreparedMediaPlayerShouldStartImmediately = false;
						try {
							Log.d("MogMediaPlayer.onPrepared 2", "onPrepared, prePreparedMediaPlayer calling start.");
							startPlaying();
						} catch(Throwable t) {
							ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.prePrepareTrackForPlayback");
						}
					}
				}
			});
			Log.d("MogMediaPlayer", "prepareAsync CALLED for prePreparedMediaPlayer");
			prepareAsyncCount++;
			self.prePreparedMediaPlayer.prepareAsync();
			prepareAsyncRestartTimer.schedule(new PrepareAsyncRestartTimerTask(), 5000);
		} catch(Throwable t) {
			ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.prePrepareTrackForPlayback");
		}
	}

	protected void startPrePrepareThread() {
		stopPrePrepareThread();
		prePrepareThread = new PrePrepareThread();
		// First check after 500 ms, then every 2000 ms on the shared daemon timer.
		timer.scheduleAtFixedRate(prePrepareThread, 500, 2000);
	}

	protected void stopPrePrepareThread() {
		if(prePrepareThread != null) {
			prePrepareThread.cancel();
			prePrepareThread = null;
		}
	}

	protected static class ReportPlayTimeKeeper {

		private static Date playbackStartedTime;
		private static Date playbackStoppedTime;
		private static long totalPlaybackDuration = 0;
		private static boolean paused = false;

		protected static void startTimer() {
			playbackStartedTime = new Date();
			paused = false;
		}

		protected static void pauseTimer() {
			if(playbackStartedTime != null) {
				paused = true;
				playbackStoppedTime = new Date();
				// Time is only folded into the total when the clock moved forward; a zero or
				// negative span leaves the start time set and adds nothing.
				if((playbackStoppedTime.getTime() - playbackStartedTime.getTime()) > 0) {
					totalPlaybackDuration += (playbackStoppedTime.getTime() - playbackStartedTime.getTime());
					playbackStartedTime = null;
				}
			}
		}

		protected static void unpauseTimer() {
			playbackStartedTime = new Date();
			paused = false;
		}

		protected static int getPlayTime() {
			// A null start time reads as zero play time, which is the state after reset or after a
			// pause that folded its span into the total.
			if(playbackStartedTime == null) {
				return 0;
			}

			if(!paused) {
				Date now = new Date();
				// Integer division binds after the cast, so this yields whole seconds; e.g. 45000
				// ms accrued plus 5000 ms running gives 50.
				return (int)(totalPlaybackDuration + (now.getTime() - playbackStartedTime.getTime())) / 1000;
			} else {
				// While paused the accumulated total is returned as raw milliseconds, not seconds,
				// so a 32-second threshold is crossed after only 32 ms of earlier playback.
				return (int)(totalPlaybackDuration);
			}
		}		

		protected static void resetTimeKeeper() {
			playbackStartedTime = null;
			playbackStoppedTime = null;
			totalPlaybackDuration = 0;
			paused = false;
		}

		protected static Date getStartDate() {
			return playbackStartedTime;
		}
	}

	protected class PrePrepareThread extends TimerTask {
		public PrePrepareThread() {
		}

		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				Log.d("MogMediaPlayer.checkForPrePrepare", "Checking if current track is ready for pre-prepare.  Playing last 20 seconds?");
				if(currentlyPlayingTrack != null && currentlyPlayingTrack.getDuration() != null) {


					int secsPlayed = (int)(getCurrentPosition() / 1000f);
					int secsRemaining = currentlyPlayingTrack.getDuration().intValue() - secsPlayed;

					// A non-positive duration or negative position forces zero remaining, and zero
					// is excluded below, so such tracks never trigger pre-preparation.
					if(currentlyPlayingTrack.getDuration().intValue() <= 0 || secsPlayed < 0) {
						secsRemaining = 0;
					}

					// Pre-preparation starts inside the last 20 seconds; e.g. a 200-second track
					// at position 185 s leaves 15 s and qualifies.
					if(secsRemaining != 0 && secsRemaining < 20) {
						Track nextTrack = getPlayQueueService().getNextTrack();
						if(nextTrack != null) {
							OfflineTrack offlineTrack = DBManager.getOfflineTrack(nextTrack.getTrackId());
							if(offlineTrack == null || !offlineTrack.isDownloadComplete()) {							
								prePrepareTrackAsDownloader(nextTrack);
							}
						}
						// The task cancels itself after one trigger so the next track is not set
						// up again on every 2-second tick.
						this.cancel();
					}
				}
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.PrePrepareThread.run");
			}
		}
	}

	protected class ReportPlayThread extends TimerTask {
		public ReportPlayThread() {
		}

		public void run() {
			try {
			    Log.v("ReportPlayThread", " running, playTime="+ReportPlayTimeKeeper.getPlayTime());
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				// Streamed plays are reported to the server once 32 seconds are reached; offline
				// plays are recorded locally instead, keyed by the time playback started.
				if(currentlyPlayingTrack != null && currentlyPlayingOfflineTrack == null && ReportPlayTimeKeeper.getPlayTime() >= 32) {
					RestAdapterProxy.reportPlay(currentlyPlayingTrack);					      
					this.cancel();
					// Clearing the field lets startPlaying or seekToPercent schedule a fresh
					// reporter for the next track.
					reportPlayThread = null;
				} else if(currentlyPlayingOfflineTrack != null && ReportPlayTimeKeeper.getPlayTime() >= 32) {
					Date playedAt = new Date(ReportPlayTimeKeeper.getStartDate().getTime());
					Log.v("ReportPlayThread", " REPORTING OFFLINE PLAY, playedAt=" + playedAt.getTime());
					DBManager.beginOfflinePlay(getCurrentlyPlayingTrack().getTrackId(), playedAt);
					this.cancel();
					reportPlayThread = null;
				}
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.ReportPlayThread");
			}	
		}
	}

	protected class CleanupPrePreparedDownloaderTask extends TimerTask {

		public void run() {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				cleanupPrepreparedDownloader();
			} catch(Throwable t) {
				ExceptionUtils.caughtThrowable(t, "MogMediaPlayer.CleanupPrePreparedDownloaderTask");
			}
		}
    }

	protected MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			Log.d("MogMediaPlayer", "onPrepared callback");
			prepareAsyncCount--;
			currentMediaPlayer = mp;
			notifyPrepared();
		}
	};

	private void initPhoneStateListener() {
		if(mPhoneStateListener == null) {
			mPhoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					if(state == TelephonyManager.CALL_STATE_RINGING) {									
						// A resume is remembered through ringing and off-hook, so a call that
						// starts with the player already paused by ringing still resumes
						// afterward.
						mResumeAfterCall = (getIsPlaying() || mResumeAfterCall);
						pausePlaying();
					} else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
						mResumeAfterCall = (getIsPlaying() || mResumeAfterCall);
						pausePlaying();
					}
					else if(state == TelephonyManager.CALL_STATE_IDLE) {
						// Playback resumes only when the call ends and it was playing when the
						// call began.
						if(mResumeAfterCall) {
							startPlaying();
							mResumeAfterCall = false;
						}
					}
				}
			};
		}		
	}

	public class PrePrepareTrackAsDownloader extends TimerTask {

		private Track nextTrack;

		public PrePrepareTrackAsDownloader(Track nextTrack) {
			this.nextTrack = nextTrack;
		}

		public void run() {
			Log.i("PlayQueueService", "prepareCurrentTrackForPlayback enter method");
			if(nextTrack != null) {
				OfflineTrack offlineTrack = DBManager.getOfflineTrack(nextTrack.getTrackId());
				if(offlineTrack == null || !offlineTrack.isDownloadComplete()) {			
					prePrepareTrackAsDownloader(nextTrack);
				}
			}
		}
	}



	////////////////////////Service onStartCommand Stuff STARTS////////////////
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.e("XXX", "OnStartCommand, context: " + this.context);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public class MusicServiceBinder extends Binder {
		public MogMediaPlayer getService() {
			return MogMediaPlayer.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MusicServiceBinder();
	}
	//////////////////////Service onStartCommand Stuff ENDS/////////////////

	public class PrepareAsyncRestartTimerTask extends TimerTask {
        
        private long startTime;
        
        public PrepareAsyncRestartTimerTask() {
            Log.i("MogMediaPlayer.PrepareAsyncRestartTimerTask", "created");
            this.startTime = SystemClock.uptimeMillis();
        }
        
	    @Override
	    public void run() {
	        Log.i("MogMediaPlayer.PrepareAsyncRestartTimerTask", "might invoke userActivity, if prepareAsyncCount>0");
	        // A positive count means a prepareAsync has not completed; userActivity wakes the
	        // device to let it continue.
	        if (prepareAsyncCount>0){
	            Log.i("PlayQueueService.PrepareAsyncRestartTimerTask", "calling userActivity to wake up prepareAsync()");
	            PowerManager pm = (PowerManager) context.getApplicationContext().
	                    getSystemService(Context.POWER_SERVICE);
	            pm.userActivity(SystemClock.uptimeMillis()+200, true);
	        }
	    }
	    
	}

    Notification getNotification(){
        Notification notification = new Notification();

        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent notificationIntent = new Intent(getApplicationContext(), NowPlaying.class);

        PendingIntent contentIntent =
                PendingIntent.getActivity(getApplicationContext(),
                        0,
                        notificationIntent,
                        0);

        notification.contentIntent = contentIntent;

        return notification;
    }
}
