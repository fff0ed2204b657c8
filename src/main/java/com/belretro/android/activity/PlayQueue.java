package com.belretro.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.lists.PlayQueueListAdapter;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.NotificationUtils;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * The play queue: the queued tracks with the current one marked, its own play controls, a seek
 * bar for the current track, the radio panel and the shuffle / repeat / clear queue menu.
 * BaseActivity wires none of the play or radio controls for this class (it tests the name), so
 * they are wired here.
 */
public class PlayQueue extends PlaybackProgressActivity {

	/**
	 * Set by a screen that has already started playback right before it opens the queue, so a
	 * "startPlayback" extra does not start it a second time. Reset once the queue has read it.
	 */
	public static boolean alreadyStartingPlayback = false;

	/**
	 * The same menu also gets whatever super.onCreateOptionsMenu adds. These ids, Menu.FIRST plus
	 * 9 to 11, must differ from those.
	 */
	protected static final int SHUFFLE_MENU_ITEM = Menu.FIRST + 9;
	protected static final int REPEAT_MENU_ITEM = Menu.FIRST + 10;
	protected static final int CLEAR_QUEUE_MENU_ITEM = Menu.FIRST + 11;

	protected ListView listView;
	protected PlayQueueListAdapter listAdapter;
	protected TextView headerTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playqueue);
		super.initControls();
		initControls();
	}

	@Override
	protected void initControls() {
		headerTextView = (TextView) findViewById(R.id.play_queue_header_text_view);
		listView = (ListView) findViewById(R.id.playqueue_list_view);
		initProgressControls(R.id.playqueue_time_played_textview, R.id.playqueue_time_remaining_textview,
				R.id.playqueue_progress_bar);

		// The queue has its own buttons; BaseActivity's play/pause and radio code works on these
		// fields, so the queue's buttons take their place.
		playControlPlayPauseButton = (ImageButton) findViewById(R.id.playqueue_playpause_button);
		playControlRadioButton = (ImageButton) findViewById(R.id.playqueue_radiomode_button);

		findViewById(R.id.playqueue_home_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(PlayQueue.this, HomePage.class);
				// CLEAR_TOP returns to a running HomePage and finishes the activities above it,
				// this queue among them, instead of stacking a new home screen.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		findViewById(R.id.playqueue_back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getPlayQueueService().goToPreviousTrack();
			}
		});

		findViewById(R.id.playqueue_forward_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getPlayQueueService().goToNextTrack(false);
			}
		});

		playControlPlayPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MogMediaPlayer player = getMogMediaPlayer();
				// A tap while the current track is loading only shows a toast. No pause or start
				// is sent mid-load.
				if (player.getCurrentlyPlayingTrack() != null && player.isLoadingCurentTrack()) {
					Toast.makeText(PlayQueue.this, getString(R.string.toast_song_loading), Toast.LENGTH_SHORT).show();
				} else if (player.getCurrentlyPlayingTrack() != null && player.getIsPlaying()) {
					pauseCurrentTrack();
				} else {
					playCurrentTrack();
				}
			}
		});

		playControlRadioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (radioControls.getVisibility() == View.VISIBLE) {
					hideRadioModeControls();
					// The panel's shown or hidden state is saved under this key, so it outlasts
					// this screen.
					Preferences.put(PlayQueue.this, "playQueueRadioControlsVisibility", "gone");
				} else {
					showRadioModeControls();
					Preferences.put(PlayQueue.this, "playQueueRadioControlsVisibility", "visible");
				}
			}
		});

		radioModeToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleRadioMode();
				// The header shows the radio title only in radio mode, so it must follow the
				// toggle.
				updateHeader();
			}
		});

		radioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
			public void onStartTrackingTouch(SeekBar seekBar) { }

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Snap the slider to the nearest multiple of ten, as on the other screens.
				final int adjustedProgress = Math.round(seekBar.getProgress() / 10.0F) * 10;
				// For example, 47 gives 4.7, which rounds to 5, so the slider lands on 50; 44
				// lands on 40.
				radioSeekBar.setProgress(adjustedProgress);
				// The slider tunes the current artist's radio, so it needs a current track with an
				// artist name.
				if (getPlayQueueService() != null && getPlayQueueService().getCurrentTrack() != null
					&& getPlayQueueService().getCurrentTrack().getArtistName() != null) {
					// The service call runs off the UI thread with the snapped value. Any
					// throwable is logged there rather than thrown on that thread.
					new Thread(new Runnable() {
						public void run() {
							try {
								getPlayQueueService().setArtistRadioSliderValue(adjustedProgress);
							} catch (Throwable t) { ExceptionUtils.caughtThrowable(t, "PlayQueue.onStopTrackingTouch"); }
						}}).start();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The trailing "loading radio songs" row has no track.
				if (listAdapter.getItem(position) == null) {
					return;
				}
				// List positions match queue indexes; the loading row comes after the last track.
				PlayQueueService pqs = getPlayQueueService();
				if (position == pqs.getCurrentTrackIndex() && getMogMediaPlayer().getCurrentlyPlayingTrack() != null) {
					// The current track is already loaded: a tap only resumes it when paused.
					if (!getMogMediaPlayer().getIsPlaying() && !getMogMediaPlayer().isLoadingCurentTrack()) {
						playCurrentTrack();
					}
				} else {
					pqs.goToTrack(position);
				}
			}
		});
	}

	@Override
	protected void onPostBind() {
		super.onPostBind();
		PlayQueueService pqs = getPlayQueueService();

		if (listAdapter == null) {
			// The adapter gets a copy of the queue, never the service's own list.
			listAdapter = new PlayQueueListAdapter(this, getResources(), getDownloadQueueManager(), copyOf(pqs.getTracks()), pqs.getCurrentTrackIndex(), pqs.getIsLoadingRadio(), pqs, this);
			listView.setAdapter(listAdapter);
			// The current index can be negative; the list then starts at the top.
			listView.setSelection(Math.max(pqs.getCurrentTrackIndex(), 0));
		} else {
			// On a later bind the existing adapter is reused and refilled, scrolled to the current
			// track.
			refreshList(true);
		}

		initRadioModeControls();
		// After a bind, the play/pause icon is set to match what the player is doing.
		playControlPlayPauseButton.setBackgroundResource(getMogMediaPlayer().getIsPlaying() ?
				R.drawable.playqueue_pause_button : R.drawable.playqueue_play_button);

		// The notifications for a skipped track and for stream contention open this screen.
		if (getIntent().getStringExtra(NotificationUtils.FROM_NOTIFICATION) != null && getNotificationUtils() != null) {
			getNotificationUtils().clearSkippedUnavailableTrackNotification();
			getNotificationUtils().clearStreamContentionNotification();
		}

		// The maximum-length warning waits until the queue is on screen.
		if (pqs.getShouldDisplayMaximumQueueWarning()) {
			pqs.displayMaximumQueueWarning();
		}

		// Radio opened with "artistRadio" plays its first track once loaded, and callers that
		// set alreadyStartingPlayback, or whose song is already loading or playing, have started
		// playback themselves; a paused song resumes.
		if (getIntent().getBooleanExtra("startPlayback", false) && !alreadyStartingPlayback
				&& !getIntent().getBooleanExtra("artistRadio", false)
				&& !getMogMediaPlayer().getIsPlaying() && !getMogMediaPlayer().isLoadingCurentTrack()) {
			playCurrentTrack();
		}
		// The extra is removed so a later bind for the same intent, such as the offline rebind in
		// onRestart, does not start playback again.
		getIntent().removeExtra("startPlayback");
		// The flag is reset on every bind, whether or not a "startPlayback" extra was present.
		alreadyStartingPlayback = false;

		// This starts the progress updates now that the list and its adapter exist.
		handler.post(progressUpdater);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateHeader();
	}

	@Override
	protected void onDestroy() {
		if (listAdapter != null) {
			// The adapter's caches are cleared before the activity is torn down. There is no
			// adapter if the activity was never bound.
			listAdapter.clearWeakHashMaps();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SHUFFLE_MENU_ITEM, 0, getString(R.string.action_shuffle)).setIcon(R.drawable.menu_item_shuffle);
		menu.add(0, REPEAT_MENU_ITEM, 0, getString(R.string.action_repeat)).setIcon(R.drawable.menu_item_repeat);
		menu.add(0, CLEAR_QUEUE_MENU_ITEM, 0, getString(R.string.action_clear_queue)).setIcon(R.drawable.menu_item_clear);
		// The superclass adds its own items after these three.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case SHUFFLE_MENU_ITEM:
				toggleShuffle();
				return true;
			case REPEAT_MENU_ITEM:
				toggleRepeat();
				return true;
			case CLEAR_QUEUE_MENU_ITEM:
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_clear_queue))
				.setMessage(getString(R.string.text_clear_queue))
				.setPositiveButton(getString(R.string.command_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(PlayQueue.this, getString(R.string.toast_queue_cleared), Toast.LENGTH_SHORT).show();
						// The toast is shown before the clear runs, so it appears whatever the
						// clear then does.
						stopAndClearPlayQueue();
					}
				})
				.setNegativeButton(getString(R.string.command_no), null)
				.create()
				.show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Radio mode picks its own next tracks, so shuffle and repeat are refused there.
	 */
	protected void toggleShuffle() {
		if (getPlayQueueService().isInRadioMode()) {
			Toast.makeText(this, getString(R.string.toast_no_shuffle_radio_mode), Toast.LENGTH_SHORT).show();
		} else if (Preferences.isShuffle(this)) {
			// Turning shuffle off drops the shuffle pool, and turning it on builds a new one, so
			// the pool matches the saved setting.
			Preferences.put(this, "shuffle", "off");
			getPlayQueueService().deleteShufflePool();
		} else {
			Preferences.put(this, "shuffle", "on");
			getPlayQueueService().createNewShufflePool();
		}
		// The indicators are refreshed even when the toggle was refused.
		updateRepeatShuffleIndicators();
	}

	protected void toggleRepeat() {
		if (getPlayQueueService().isInRadioMode()) {
			Toast.makeText(this, getString(R.string.toast_no_repeat_radio_mode), Toast.LENGTH_SHORT).show();
		} else {
			// This flips between "on" and "off" based on the saved value, not on what the screen
			// shows.
			Preferences.put(this, "repeat", Preferences.isRepeat(this) ? "off" : "on");
		}
		updateRepeatShuffleIndicators();
	}

	/**
	 * Advances past the current track, for the row menu when it removes that track.
	 */
	public void goToNextTrack() {
		getPlayQueueService().goToNextTrack();
	}

	public void pauseCurrentTrack() {
		// The pause runs on its own thread. The icon changes at once rather than waiting for the
		// pause to finish.
		new Thread(new Runnable() {
			public void run() {
				getMogMediaPlayer().pausePlaying();
			}}).start();

		handler.post(new Runnable() {
			public void run() {
				playControlPlayPauseButton.setBackgroundResource(R.drawable.playqueue_play_button);
			}
		});
	}

	/**
	 * Resumes a loaded track; with nothing loaded, plays the queue from the saved position.
	 */
	protected void playCurrentTrack() {
		PlayQueueService pqs = getPlayQueueService();
		if (getMogMediaPlayer().getCurrentlyPlayingTrack() != null) {
			new Thread(new Runnable() {
				public void run() {
					getMogMediaPlayer().startPlaying();
				}}).start();
		} else if (pqs.getTracks() != null && !pqs.getTracks().isEmpty()) {
			// The shuffle pool is refilled first if it has run out, then the queue starts at the
			// saved position; "0" is used when none is saved.
			pqs.resetShufflePoolIfEmpty();
			pqs.goToTrack(Integer.parseInt(Preferences.get(this, "playQueuePosition", "0")));
		} else {
			Toast.makeText(this, getString(R.string.toast_queue_empty), Toast.LENGTH_SHORT).show();
			// Returning here leaves the icon and the saved "playing" state untouched, since
			// nothing started.
			return;
		}
		playControlPlayPauseButton.setBackgroundResource(R.drawable.playqueue_pause_button);
		// The playback state is saved as "playing" whether a track was resumed or the queue was
		// started.
		Preferences.put(this, "playQueuePlayingOrPaused", "playing");
	}

	/**
	 * Stops playback, leaves radio mode and empties the queue.
	 */
	public void stopAndClearPlayQueue() {
		PlayQueueService pqs = getPlayQueueService();
		// After the player stops, radio ends, the queue is deleted and the seed cleared. The
		// screen then shows play, follows the non-radio header and list, and shows no track
		// progress.
		getMogMediaPlayer().stopPlaying();
		if (pqs.isInRadioMode()) {
			pqs.stopArtistRadio();
		}
		pqs.deleteQueue();
		pqs.clearRadioSeed();
		if (getNotificationUtils() != null) {
			getNotificationUtils().clearCurrentlyPlayingNotification();
		}
		playControlPlayPauseButton.setBackgroundResource(R.drawable.playqueue_play_button);
		updateUIBasedOnRadioMode();
		updatePlaybackProgress();
	}

	public void notifyListAdapterChanged() {
		if (listAdapter != null) {
			listAdapter.threadSafeNotifyDataSetChanged();
		}
	}

	/**
	 * Public because PlayQueueService calls it when the network comes back.
	 */
	@Override
	public void updateUIBasedOnRadioMode() {
		// The service calls this too, possibly before this screen is bound. With no service there
		// is nothing to update.
		if (getPlayQueueService() == null) {
			return;
		}
		super.updateUIBasedOnRadioMode();
		updateHeader();
		// A refresh that follows a mode change keeps the scroll position.
		refreshList(false);
	}

	protected void updateHeader() {
		PlayQueueService pqs = getPlayQueueService();
		if (pqs == null) {
			return;
		}
		// The branch order sets the header's priority. Radio mode beats forced offline, which
		// beats no connection, which beats the song count.
		if (pqs.isInRadioMode()) {
			headerTextView.setText(radioModeTitle(pqs));
		} else if (pqs.isForcedOffline()) {
			headerTextView.setText(getString(R.string.playqueue_offline_mode));
		} else if (!ConnectivityUtils.isConnected(this)) {
			headerTextView.setText(getString(R.string.playqueue_not_connected));
		} else if (pqs.getTracks() == null || pqs.getTracks().isEmpty()) {
			headerTextView.setText(getString(R.string.zero_songs));
		} else {
			// The count is number_of_songs' format argument, so 12 queued tracks give that string
			// filled with 12.
			headerTextView.setText(String.format(getString(R.string.number_of_songs), pqs.getTracks().size()));
		}
	}

	/**
	 * The adapter gets its own copy of the queue, taken on the UI thread, because the service
	 * changes its list from other threads.
	 */
	protected void refreshList(boolean scrollToCurrentTrack) {
		PlayQueueService pqs = getPlayQueueService();
		if (listAdapter == null || pqs == null) {
			return;
		}
		// Any throwable is logged rather than thrown, so a failed refresh does not end the
		// activity.
		try {
			listAdapter.setTracks(copyOf(pqs.getTracks()));
			listAdapter.setCurrentTrackIndex(pqs.getCurrentTrackIndex());
			listAdapter.setIsLoadingRadioTracks(pqs.getIsLoadingRadio());
			listAdapter.notifyDataSetChanged();
			// A negative index means no current track, and the list is not scrolled.
			if (scrollToCurrentTrack && pqs.getCurrentTrackIndex() >= 0) {
				listView.setSelection(pqs.getCurrentTrackIndex());
			}
		} catch (Throwable t) {
			ExceptionUtils.caughtThrowable(t, "PlayQueue.refreshList");
		}
	}

	protected List<Track> copyOf(List<Track> tracks) {
		// A null queue becomes an empty list, so the adapter never gets null.
		return tracks == null ? new ArrayList<Track>() : new ArrayList<Track>(tracks);
	}

	/**
	 * Nothing is shown before the list is.
	 */
	@Override
	protected void updatePlaybackProgress() {
		// showCurrentTrackProgress uses the adapter, which exists only after onPostBind has run.
		if (listAdapter != null) {
			super.updatePlaybackProgress();
		}
	}

	/**
	 * The current row shows a disclosure, a spinner or the time played.
	 */
	@Override
	protected void showCurrentTrackProgress(Track track, boolean loading, String timePlayed) {
		if (track == null) {
			listAdapter.showCurrentlyPlayingRowWithDisclosure();
		} else if (loading) {
			listAdapter.showCurrentlyPlayingRowAsLoading();
		} else {
			listAdapter.showCurrentlyPlayingRowAsPlaying(timePlayed);
		}
	}

	// PlayQueueServiceListener / MogMediaPlayerListener: called off the UI thread.

	@Override
	public void playQueueHasChanged(List<Track> tracks, int currentTrackIndex, final Boolean updatePosition) {
		super.playQueueHasChanged(tracks, currentTrackIndex, updatePosition);
		handler.post(new Runnable() {
			public void run() {
				// updatePosition may be null; Boolean.TRUE.equals treats that as false, so the
				// list does not scroll.
				refreshList(Boolean.TRUE.equals(updatePosition));
				updateHeader();
			}
		});
	}

	@Override
	public void currentTrackChanged(Track fromTrack, int fromTrackIndex, Track toTrack, int toTrackIndex) {
		handler.post(new Runnable() {
			public void run() {
				// The list scrolls to the new current track, and its row and the seek bar are
				// updated.
				refreshList(true);
				updatePlaybackProgress();
			}
		});
	}

	@Override
	public void onLoadingRadioTracks() {
		handler.post(new Runnable() {
			public void run() {
				refreshList(false);
			}
		});
	}

	@Override
	public void onFinishedLoadingRadioTracks() {
		// This does the same refresh as when loading starts. The adapter is given the service's
		// loading flag, which tells the two cases apart.
		onLoadingRadioTracks();
	}

	// DownloadListener: called from the download thread.

	public void downloadComplete(OfflineTrack offlineTrack) {
		// A refresh happens only when the finished track is among the rows shown; -1 means it is
		// not. The thread-safe call is needed because this runs off the UI thread.
		if (listAdapter != null && listAdapter.getViewableIndexOfTrack(offlineTrack.getTrack()) != -1) {
			listAdapter.threadSafeNotifyDataSetChanged();
		}
	}
}
