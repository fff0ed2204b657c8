package com.belretro.android.activity;

import android.widget.SeekBar;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.DownloadListener;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.TimeUtils;
import com.belretro.api.model.Track;

/**
 * A screen that shows the current track's progress, NowPlaying and PlayQueue: time played and
 * remaining and a seek bar, kept up to date while the track plays, and download events.
 */
public abstract class PlaybackProgressActivity extends BaseActivity implements DownloadListener {

	/**
	 * In milliseconds for postDelayed, so one update a second.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL = 1000;

	protected TextView timePlayedTextView;
	protected TextView timeRemainingTextView;
	protected SeekBar progressBar;
	protected boolean isSeeking = false;
	protected boolean isResumed = false;

	/**
	 * Updates the progress and, while a track plays, runs again a second later.
	 */
	protected Runnable progressUpdater = new Runnable() {
		public void run() {
			// Any pending run is dropped first, so the many posts from listeners and lifecycle
			// calls never stack up into several chains.
			handler.removeCallbacks(this);
			updatePlaybackProgress();
			// The updater reschedules itself only while resumed and playing. Otherwise the chain
			// ends until something posts it again.
			if (isResumed && getMogMediaPlayer() != null && getMogMediaPlayer().getIsPlaying()) {
				handler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
			}
		}
	};

	/**
	 * Looks up the progress views; letting go of the seek bar seeks the current track there.
	 */
	protected void initProgressControls(int timePlayedId, int timeRemainingId, int progressBarId) {
		timePlayedTextView = (TextView) findViewById(timePlayedId);
		timeRemainingTextView = (TextView) findViewById(timeRemainingId);
		progressBar = (SeekBar) findViewById(progressBarId);

		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

			public void onStartTrackingTouch(SeekBar seekBar) {
				// While this is set, updatePlaybackProgress leaves the bar alone, so it does not
				// jump under the user's finger.
				isSeeking = true;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				isSeeking = false;
				// The bar's progress is a percent of the track, as updatePlaybackProgress sets it.
				// The seek runs off the UI thread.
				final int percent = seekBar.getProgress();
				new Thread(new Runnable() {
					public void run() {
						getMogMediaPlayer().seekToPercent(percent);
					}}).start();
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// BaseActivity rebinds only with a network, and the listeners it removed in onStop come
		// back only on a bind; offline the service is still held, so they are added again here.
		if (!ConnectivityUtils.isConnected(this) && getMogMediaPlayer() != null) {
			onPostBind();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Download events are received only while resumed; onPause removes the listener.
		DownloadQueueManager.getInstance().addDownloadListener(this);
		isResumed = true;
		handler.post(progressUpdater);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DownloadQueueManager.getInstance().removeDownloadListener(this);
		isResumed = false;
		// Clearing isResumed also stops a run already under way from posting itself again.
		handler.removeCallbacks(progressUpdater);
	}

	/**
	 * The header of radio mode: the radio's name and its artist, when there is one.
	 */
	protected String radioModeTitle(PlayQueueService pqs) {
		String artistName = pqs.getArtistNameForRadio();
		// For example, with an artist the title is the radio name, then ": ", then the artist's
		// name.
		return artistName == null ? getString(R.string.mog_radio) : getString(R.string.mog_radio) + ": " + artistName;
	}

	/**
	 * Time played and remaining and the seek bar. The duration is in seconds, the player's
	 * position in milliseconds.
	 */
	protected void updatePlaybackProgress() {
		MogMediaPlayer player = getMogMediaPlayer();
		PlayQueueService pqs = getPlayQueueService();
		if (player == null || pqs == null) {
			return;
		}
		Track track = player.getCurrentlyPlayingTrack();
		if (track == null) {
			showCurrentTrackProgress(null, false, null);
			timePlayedTextView.setText(TimeUtils.formMMSSString(0));
			timeRemainingTextView.setText("");
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(0);
		} else if (player.isLoadingCurentTrack()) {
			showCurrentTrackProgress(track, true, null);
			timePlayedTextView.setText(TimeUtils.formMMSSString(0));
			timeRemainingTextView.setText(getString(R.string.calculating));
			// While loading, the bar shows the progress last backed up for this track.
			progressBar.setProgress(pqs.getBackupPlaybackProgress(track));
			progressBar.setSecondaryProgress(pqs.getBackupBufferingProgress(track));
		} else {
			// Milliseconds are truncated to whole seconds, so 95 400 ms gives 95.
			int secondsPlayed = player.getCurrentPosition() / 1000;
			showCurrentTrackProgress(track, false, TimeUtils.formMMSSString(secondsPlayed));
			timePlayedTextView.setText(TimeUtils.formMMSSString(secondsPlayed));
			// With no duration, or a duration of zero or less, there is no percent. The remaining
			// time shows as unknown and the played percent is left unchanged.
			if (track.getDuration() == null || track.getDuration() <= 0) {
				timeRemainingTextView.setText(getString(R.string.unknown_length));
			} else {
				int duration = track.getDuration();
				// For example, 95 s of a 190 s track gives 50. The result is capped at 100 if the
				// position passes the listed length.
				int percent = Math.min(secondsPlayed * 100 / duration, 100);
				// The remaining time is floored at zero, so it never shows a negative time.
				timeRemainingTextView.setText("-" + TimeUtils.formMMSSString(Math.max(duration - secondsPlayed, 0)));
				if (!isSeeking) {
					progressBar.setProgress(percent);
				}
				// The backed-up track and percent are what the loading branch above reads back.
				pqs.backupCurrentTrack(track);
				pqs.backupPlaybackProgress(percent);
			}
			progressBar.setSecondaryProgress(pqs.getBackupBufferingProgress(track));
		}
	}

	/**
	 * For a screen that shows the progress elsewhere too: no track, a track loading, or a track
	 * at the time played.
	 */
	protected void showCurrentTrackProgress(Track track, boolean loading, String timePlayed) {
	}

	// MogMediaPlayerListener: called off the UI thread.

	@Override
	public void onPreparingTrack(Track track) {
		// The listener runs off the UI thread, so the update is posted to it.
		handler.post(progressUpdater);
	}

	@Override
	public void onStartedPlaying(Track track) {
		super.onStartedPlaying(track);
		handler.post(progressUpdater);
	}

	@Override
	public void onFinishedPlaying(Track track) {
		handler.post(progressUpdater);
	}

	@Override
	public void onBufferingUpdate(Track track, int percentDone) {
		if (track != null) {
			// The buffering percent is backed up against its track, for the seek bar's secondary
			// progress.
			getPlayQueueService().backupCurrentTrack(track);
			getPlayQueueService().backupBufferingProgress(percentDone);
		}
	}

	// DownloadListener: called from the download thread.

	public void downloadProgress(OfflineTrack offlineTrack, int progress) { }
	public void startedDownload(OfflineTrack offlineTrack) { }
	public void downloadsPaused() { }
}
