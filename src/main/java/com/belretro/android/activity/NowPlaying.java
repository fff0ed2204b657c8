/*
 * Shows the play queue's current track and keeps it current: its name, artist and album, its album
 * art, a radio header, a download indicator and the progress views from PlaybackProgressActivity.
 * showCurrentTrack redraws all of these from PlayQueueService. It runs after binding, on resume
 * and on a new intent. Queue and track callbacks arrive off the UI thread, so they post it through
 * handler. The albumId extra picks the art until the service reports a track change.
 */
package com.belretro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.actionsheet.NowPlayingActionSheet;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.api.model.Track;

import java.util.List;

/**
 * The current track: its name, artist, album and art, time played and remaining with a seek
 * bar, and the options menu. BaseActivity wires the play controls and the title bar button.
 */
public class NowPlaying extends PlaybackProgressActivity {

	private static final int ALBUM_ART_SIZE = 280;

	protected TextView playModeTextView;
	protected TextView trackNameTextView;
	protected TextView artistNameTextView;
	protected TextView albumNameTextView;
	protected ImageView albumArtImageView;
	protected ImageView downloadIndicator;
	protected ImageButton menuButton;
	/**
	 * The album the queue's current row asked for; the art follows the track once it changes.
	 */
	protected String albumId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.now_playing);
		// initControls is overridden, so the base version runs only through this explicit call.
		// Both must follow setContentView, because findViewById needs the layout.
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
		// Later getIntent calls then return this intent, not the one the activity was created
		// with.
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
		albumArtImageView = (ImageView) findViewById(R.id.album_art_image_view);
		downloadIndicator = (ImageView) findViewById(R.id.download_indicator);
		menuButton = (ImageButton) findViewById(R.id.menu_button);
		initProgressControls(R.id.now_playing_time_played_textview, R.id.now_playing_time_remaining_textview,
				R.id.now_playing_progress_bar);

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PlayQueueService pqs = getPlayQueueService();
				// The service is null until binding, so an early tap shows the toast instead of
				// the sheet.
				if (pqs == null || pqs.getCurrentTrack() == null) {
					Toast.makeText(NowPlaying.this, getString(R.string.toast_no_song_playing), Toast.LENGTH_SHORT).show();
				} else {
					new NowPlayingActionSheet().showActionSheet(NowPlaying.this, pqs.getCurrentTrack(), getDownloadQueueManager(), pqs);
				}
			}
		});
	}

	@Override
	protected void onPostBind() {
		super.onPostBind();
		// The first point where the service can be used; earlier calls to showCurrentTrack return
		// at once.
		showCurrentTrack();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showCurrentTrack();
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
			// The intent's albumId wins over the track's own album. For example, an albumId of "A"
			// shows A's art for any current track until currentTrackChanged sets it back to null.
			// The radio mode flag is passed along with it.
			CachedContentService.populateAlbumArt(this, handler, albumArtImageView, albumId != null ? albumId : track.getAlbumId(), ALBUM_ART_SIZE, ALBUM_ART_SIZE, pqs.isInRadioMode());
		}

		if (pqs.isInRadioMode()) {
			playModeTextView.setText(radioModeTitle(pqs));
		} else {
			playModeTextView.setText("");
		}

		toggleDownloadIndicator();
		// progressUpdater removes its own pending posts each time it runs, so posting it on every
		// redraw keeps a single one-second loop.
		handler.post(progressUpdater);
	}

	/**
	 * Shows whether the current track is downloaded, queued for download, or neither.
	 */
	public void toggleDownloadIndicator() {
		PlayQueueService pqs = getPlayQueueService();
		Track track = pqs == null ? null : pqs.getCurrentTrack();
		// Checked first, so a track that passes both tests shows the downloaded icon.
		if (track != null && DBManager.isOfflineAndDownloaded(track.getTrackId())) {
			downloadIndicator.setImageResource(R.drawable.downloaded_indication_white);
			downloadIndicator.setVisibility(View.VISIBLE);
		} else if (track != null && DBManager.isOfflineOrQueued(track.getTrackId())) {
			downloadIndicator.setImageResource(R.drawable.downloading_indication);
			downloadIndicator.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the indicator's space in the layout, so the text around it does not
			// shift.
			downloadIndicator.setVisibility(View.INVISIBLE);
		}
	}

	// PlayQueueServiceListener: called off the UI thread.

	@Override
	public void playQueueHasChanged(List<Track> tracks, int currentTrackIndex, Boolean updatePosition) {
		// The base class handles the change first; the redraw is posted to run on the UI thread.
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
				// Cleared before the redraw, so the art comes from the new track's album id.
				albumId = null;
				showCurrentTrack();
			}
		});
	}

	// DownloadListener: called from the download thread.

	public void downloadComplete(OfflineTrack offlineTrack) {
		handler.post(new Runnable() {
			public void run() {
				toggleDownloadIndicator();
			}
		});
	}
}
