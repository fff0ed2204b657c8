package com.belretro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.actionsheet.NowPlayingActionSheet;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadListener;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.TimeUtils;
import com.belretro.api.model.Track;

import java.util.List;

/**
 * The current track: its name, artist, album and art, time played and remaining with a seek
 * bar, and the options menu. BaseActivity wires the play controls and the title bar button.
 */
public class NowPlaying extends BaseActivity implements DownloadListener {

	private static final int PROGRESS_UPDATE_INTERVAL = 1000;
	private static final int ALBUM_ART_SIZE = 280;

	protected TextView playModeTextView;
	protected TextView trackNameTextView;
	protected TextView artistNameTextView;
	protected TextView albumNameTextView;
	protected TextView timePlayedTextView;
	protected TextView timeRemainingTextView;
	protected ImageView albumArtImageView;
	protected ImageView downloadIndicator;
	protected ImageButton menuButton;
	protected SeekBar progressBar;
	protected boolean isSeeking = false;
	protected boolean isResumed = false;
	/**
	 * The album the queue's current row asked for; the art follows the track once it changes.
	 */
	protected String albumId;

	/**
	 * Updates the progress and, while a track plays, runs again a second later.
	 */
	protected Runnable progressUpdater = new Runnable() {
		public void run() {
			handler.removeCallbacks(this);
			updatePlaybackProgress();
			if (isResumed && getMogMediaPlayer() != null && getMogMediaPlayer().getIsPlaying()) {
				handler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.now_playing);
		super.initControls();
		initControls();
		albumId = getIntent().getStringExtra("albumId");
	}

	/**
	 * Started with REORDER_TO_FRONT, so a running instance gets the new intent here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		albumId = intent.getStringExtra("albumId");
		showCurrentTrack();
	}

	@Override
	protected void initControls() {
		playModeTextView = (TextView) findViewById(R.id.play_mode_subheader_text_view);
		trackNameTextView = (TextView) findViewById(R.id.now_playing_track_name);
		artistNameTextView = (TextView) findViewById(R.id.now_playing_artist_name);
		albumNameTextView = (TextView) findViewById(R.id.now_playing_album_name);
		timePlayedTextView = (TextView) findViewById(R.id.now_playing_time_played_textview);
		timeRemainingTextView = (TextView) findViewById(R.id.now_playing_time_remaining_textview);
		albumArtImageView = (ImageView) findViewById(R.id.album_art_image_view);
		downloadIndicator = (ImageView) findViewById(R.id.download_indicator);
		menuButton = (ImageButton) findViewById(R.id.menu_button);
		progressBar = (SeekBar) findViewById(R.id.now_playing_progress_bar);

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PlayQueueService pqs = getPlayQueueService();
				if (pqs == null || pqs.getCurrentTrack() == null) {
					Toast.makeText(NowPlaying.this, getString(R.string.toast_no_song_playing), Toast.LENGTH_SHORT).show();
				} else {
					new NowPlayingActionSheet().showActionSheet(NowPlaying.this, pqs.getCurrentTrack(), getDownloadQueueManager(), pqs);
				}
			}
		});

		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

			public void onStartTrackingTouch(SeekBar seekBar) {
				isSeeking = true;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				isSeeking = false;
				final int percent = seekBar.getProgress();
				new Thread(new Runnable() {
					public void run() {
						getMogMediaPlayer().seekToPercent(percent);
					}}).start();
			}
		});
	}

	@Override
	protected void onPostBind() {
		super.onPostBind();
		showCurrentTrack();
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
		DownloadQueueManager.getInstance().addDownloadListener(this);
		isResumed = true;
		showCurrentTrack();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DownloadQueueManager.getInstance().removeDownloadListener(this);
		isResumed = false;
		handler.removeCallbacks(progressUpdater);
	}

	protected void showCurrentTrack() {
		PlayQueueService pqs = getPlayQueueService();
		if (pqs == null) {
			return;
		}
		Track track = pqs.getCurrentTrack();
		if (track == null) {
			trackNameTextView.setText("");
			artistNameTextView.setText("");
			albumNameTextView.setText("");
		} else {
			trackNameTextView.setText(track.getTrackName());
			artistNameTextView.setText(track.getArtistName());
			albumNameTextView.setText(track.getAlbumName());
			CachedContentService.populateAlbumArt(this, handler, albumArtImageView, albumId != null ? albumId : track.getAlbumId(), ALBUM_ART_SIZE, ALBUM_ART_SIZE, pqs.isInRadioMode());
		}

		if (pqs.isInRadioMode()) {
			String artistName = pqs.getArtistNameForRadio();
			playModeTextView.setText(artistName == null ? getString(R.string.mog_radio) : getString(R.string.mog_radio) + ": " + artistName);
		} else {
			playModeTextView.setText("");
		}

		toggleDownloadIndicator();
		handler.post(progressUpdater);
	}

	/**
	 * Shows whether the current track is downloaded, queued for download, or neither.
	 */
	public void toggleDownloadIndicator() {
		PlayQueueService pqs = getPlayQueueService();
		Track track = pqs == null ? null : pqs.getCurrentTrack();
		if (track != null && DBManager.isOfflineAndDownloaded(track.getTrackId())) {
			downloadIndicator.setImageResource(R.drawable.downloaded_indication_white);
			downloadIndicator.setVisibility(View.VISIBLE);
		} else if (track != null && DBManager.isOfflineOrQueued(track.getTrackId())) {
			downloadIndicator.setImageResource(R.drawable.downloading_indication);
			downloadIndicator.setVisibility(View.VISIBLE);
		} else {
			downloadIndicator.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The duration is in seconds, the player's position in milliseconds.
	 */
	protected void updatePlaybackProgress() {
		MogMediaPlayer player = getMogMediaPlayer();
		PlayQueueService pqs = getPlayQueueService();
		if (player == null || pqs == null) {
			return;
		}
		Track track = player.getCurrentlyPlayingTrack();
		if (track == null) {
			timePlayedTextView.setText(TimeUtils.formMMSSString(0));
			timeRemainingTextView.setText("");
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(0);
		} else if (player.isLoadingCurentTrack()) {
			timePlayedTextView.setText(TimeUtils.formMMSSString(0));
			timeRemainingTextView.setText(getString(R.string.calculating));
			progressBar.setProgress(pqs.getBackupPlaybackProgress(track));
			progressBar.setSecondaryProgress(pqs.getBackupBufferingProgress(track));
		} else {
			int secondsPlayed = player.getCurrentPosition() / 1000;
			timePlayedTextView.setText(TimeUtils.formMMSSString(secondsPlayed));
			if (track.getDuration() == null || track.getDuration() <= 0) {
				timeRemainingTextView.setText(getString(R.string.unknown_length));
			} else {
				int duration = track.getDuration();
				int percent = Math.min(secondsPlayed * 100 / duration, 100);
				timeRemainingTextView.setText("-" + TimeUtils.formMMSSString(Math.max(duration - secondsPlayed, 0)));
				if (!isSeeking) {
					progressBar.setProgress(percent);
				}
				pqs.backupCurrentTrack(track);
				pqs.backupPlaybackProgress(percent);
			}
			progressBar.setSecondaryProgress(pqs.getBackupBufferingProgress(track));
		}
	}

	// PlayQueueServiceListener / MogMediaPlayerListener: called off the UI thread.

	@Override
	public void playQueueHasChanged(List<Track> tracks, int currentTrackIndex, Boolean updatePosition) {
		super.playQueueHasChanged(tracks, currentTrackIndex, updatePosition);
		handler.post(new Runnable() {
			public void run() {
				showCurrentTrack();
			}
		});
	}

	@Override
	public void currentTrackChanged(Track fromTrack, int fromTrackIndex, Track toTrack, int toTrackIndex) {
		handler.post(new Runnable() {
			public void run() {
				albumId = null;
				showCurrentTrack();
			}
		});
	}

	@Override
	public void onPreparingTrack(Track track) {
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
			getPlayQueueService().backupCurrentTrack(track);
			getPlayQueueService().backupBufferingProgress(percentDone);
		}
	}

	// DownloadListener: called from the download thread.

	public void downloadComplete(OfflineTrack offlineTrack) {
		handler.post(new Runnable() {
			public void run() {
				toggleDownloadIndicator();
			}
		});
	}

	public void downloadProgress(OfflineTrack offlineTrack, int progress) { }
	public void startedDownload(OfflineTrack offlineTrack) { }
	public void downloadsPaused() { }
}
