/*
 * Builds a themed popup menu of actions for a track, album or playlist and carries out the one the
 * user taps. Each public showActionSheet overload records its item, list adapter, download queue
 * manager and play-queue service in fields. It then calls the protected
 * showActionSheet(BaseActivity), which builds the dialog, and the action methods read those fields
 * later. Rows are added only when a track is set, and the switch maps row positions to download
 * toggling, library bookmarking, album navigation and two share actions. Slow work runs on new
 * threads, with UI feedback posted through Handlers made on the calling thread.
 */
package com.belretro.android.actionsheet;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.NowPlaying;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.lists.PopupListAdapter;
import com.belretro.android.lists.SearchResultsListAdapter;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.FacebookUtils;
import com.belretro.android.util.SortUtils;
import com.belretro.api.model.Album;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.util.ArrayList;
import java.util.List;

public class NowPlayingActionSheet {
	protected BaseAdapter listAdapter;
	protected BaseActivity context;
	protected Track track;
	protected Playlist playlist;
	protected Album album;
	protected DownloadQueueManager downloadQueueManager;
	protected AlertDialog alertDialog;
	/**
	 * Set through setFilterType and forwarded to AlbumPage by gotoAlbum only when non-null.
	 */
	protected String filterType;
	protected PlayQueueService playQueueService;
	/**
	 * Written only by the album overload's loader thread: false when no offline tracks exist and
	 * there is no connection, true once tracks are attached or fetched.
	 */
	protected Boolean tracksLoaded = false;

	/**
	 * No adapter is passed here, so listAdapter keeps whatever value this instance already had.
	 * With it null on a NowPlaying activity, row 0 takes the delayed indicator-refresh branch.
	 */
	public void showActionSheet(BaseActivity context, Track track, DownloadQueueManager downloadQueueManager, PlayQueueService playQueueService) {
		this.track = track;
		this.downloadQueueManager = downloadQueueManager;
		this.playQueueService = playQueueService;
		showActionSheet(context);
	}

	public void showActionSheet(BaseActivity context, Track track, BaseAdapter listAdapter, DownloadQueueManager downloadQueueManager, PlayQueueService playQueueService) {
		this.track = track;
		this.listAdapter = listAdapter;
		this.downloadQueueManager = downloadQueueManager;
		this.playQueueService = playQueueService;
		showActionSheet(context);
	}

	/**
	 * The dialog is shown first, then the album's tracks load on a separate thread, so the menu
	 * does not wait for them.
	 */
	public void showActionSheet(BaseActivity context, Album album, BaseAdapter listAdapter, DownloadQueueManager downloadQueueManager, PlayQueueService playQueueService) {
		this.album = album;
		this.listAdapter = listAdapter;
		this.downloadQueueManager = downloadQueueManager;
		this.playQueueService = playQueueService;
		showActionSheet(context);

		// Load the album's tracks, preferring offline copies over the network
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// An empty result means no offline tracks are stored for this album.
				List<Track> tracks = DBManager.getOfflineTracksForAlbum(NowPlayingActionSheet.this.album);

				if (tracks.isEmpty()) {
					// With no offline tracks and no connection, the album keeps its current tracks
					// and tracksLoaded ends false.
					if (!ConnectivityUtils.isConnected(NowPlayingActionSheet.this.context)) {
						tracksLoaded = false;
						return;
					} else {
					   // Replaces the album field with a new object returned by the server rather
					   // than filling in the existing one.
					   NowPlayingActionSheet.this.album = RestAdapterProxy.getAlbumWithTracks(NowPlayingActionSheet.this.album.getAlbumId());
					}
				} else {
					// Offline tracks are sorted by item and disc number before being attached to
					// the album.
					SortUtils.sortTracksByItemAndDiscNumber(tracks);
					NowPlayingActionSheet.this.album.setTracks(tracks);
				}

				tracksLoaded = true;
			}
		});
		thread.start();
	}

	public void showActionSheet(BaseActivity context, Playlist playlist, BaseAdapter listAdapter, DownloadQueueManager downloadQueueManager, PlayQueueService playQueueService) {
		this.playlist = playlist;
		this.listAdapter = listAdapter;
		this.downloadQueueManager = downloadQueueManager;
		this.playQueueService = playQueueService;
		showActionSheet(context);
	}

	/**
	 * playQueueService must be non-null here, because its media player is queried before the rows
	 * are built.
	 */
	protected void showActionSheet(BaseActivity context) {
		this.context = context;

		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.MogAlertDialogTheme);
		AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);

		ListView listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		PopupListAdapter adapter = new PopupListAdapter(context, 0, new ArrayList<String>());

		Boolean isPlaying = playQueueService.getMogMediaPlayer().getIsPlaying();
		if (isTrack()) {
			// The first row's label flips between remove and download depending on whether the
			// track is already offline or queued. The click handler re-checks the same condition,
			// so the action follows the current state.
			if (DBManager.isOfflineOrQueued(track.getTrackId())) {
				adapter.add(context.getString(R.string.action_remove_from_downloads));
			} else {
				adapter.add(context.getString(R.string.action_download));
			}
			adapter.add(context.getString(R.string.action_add_to_library));
			adapter.add(context.getString(R.string.action_goto_album));
			adapter.add(context.getString(R.string.action_share));
			adapter.add(context.getString(R.string.action_share_to_facebook));

		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the add order above: 0 download toggle, 1 library, 2 album, 3
				// share, 4 Facebook.
				switch (position) {
					case 0:
						if (isTrack()) {
							if (DBManager.isOfflineOrQueued(track.getTrackId())) {
								removeFromDownloads();
							} else {
								if (!ConnectivityUtils.isConnected(context)) {
									context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_download_when_connected));
									// Returning here skips the dismiss at the end, so the menu
									// stays open behind the connection alert.
									return;
								}
								addToDownloads();
							}

							// For a SearchResultsListAdapter only the row showing this track is
							// redrawn; an index of -1 skips the redraw.
							if (listAdapter != null && listAdapter instanceof SearchResultsListAdapter) {
								int index = ((SearchResultsListAdapter) listAdapter).getViewableIndexOfTrack(track);
								if (index != -1) {
									((SearchResultsListAdapter) listAdapter).invalidateView(index);
								}
							} else if (listAdapter == null && context instanceof NowPlaying) {
								// With no adapter on a NowPlaying activity, the download indicator
								// is toggled 200 ms later through a Handler on the calling thread.
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										((NowPlaying) context).toggleDownloadIndicator();
									}
								}, 200);
							}
						}
						break;
					case 1:
						addToLibrary();
						break;
					case 2:
						gotoAlbum();
						break;
					case 3:
						// Share text combines track name, artist name and a track link ending in
						// the track id, and the activity's share method receives it with a fixed
						// title.
						String shareTrackText = "I'm listening to " + track.getTrackName() + " by " + track.getArtistName() + " on Tunebox. @tuneboxapp http://tunebox.example/m/track/" + track.getTrackId();
						final String shareTrackTitle = "Share track";
						NowPlayingActionSheet.this.context.share(shareTrackTitle, shareTrackText);
						break;
					case 4:
						// The Facebook share gets a "track - artist" title and the same track link
						// as the plain share.
						final FacebookUtils facebook = new FacebookUtils(context);

						final String title = track.getTrackName() + " - " + track.getArtistName();
						final String link = "http://tunebox.example/m/track/" + track.getTrackId();
						facebook.shareToFacebook(title, link);
						break;
				}

				if (alertDialog != null) {
					alertDialog.dismiss();
				}
			}
		});

		alert.setView(listView);
		alert.setNegativeButton(context.getString(R.string.action_close_menu), null);
		alertDialog = alert.show();
	}

	/**
	 * The item kind depends on which of track, playlist or album is non-null; these fields keep
	 * their values across calls on the same instance.
	 */
	protected boolean isTrack() {
		return track != null;
	}

	protected boolean isPlaylist() {
		return playlist != null;
	}

	protected boolean isAlbum() {
		return album != null;
	}

	/**
	 * Posting to the given Handler lets a worker thread start the PlayQueue activity on the
	 * Handler's thread.
	 */
	protected void gotoPlayQueue(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, PlayQueue.class);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * When connected, bookmarks the track on the server from a worker thread and posts either an
	 * error alert or a confirmation toast back through a Handler made on the calling thread.
	 */
	protected void addToLibrary() {
		Log.d("PlayableItemActionSheet", "addToLibrary");
		if (!ConnectivityUtils.isConnected(context)) {
			context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_add_to_library_when_connected));
		} else {
			final Handler handler = new Handler();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					Boolean success = RestAdapterProxy.addBookmark(track);
					if (!success) {
						handler.post(new Runnable() {
							public void run() {
								context.showAlert(context.getString(R.string.title_error), context.getString(R.string.text_problem_adding_to_library));
							}
						});
					} else {
						final String title = track.getTrackName();
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(context, String.format(context.getString(R.string.toast_favorited), title), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
			thread.start();
		}
	}

	protected void gotoAlbum() {
		Album album = track.getAlbum();
		// When the track has no Album object but has an id, the album is fetched and cached in the
		// background while AlbumPage starts immediately.
		if (album == null && track.getAlbumId() != null) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					CachedContentService.addAlbumToCache(RestAdapterProxy.getAlbumWithTracks(track.getAlbumId()));
				}
			});
			thread.start();
		}

		Intent intent = new Intent(context, AlbumPage.class);
		intent.putExtra("albumId", track.getAlbumId());
		if (filterType != null) {
			intent.putExtra("filterType", filterType);
		}
		context.startActivity(intent);
	}

	/**
	 * This method and the next two only write a debug log entry.
	 */
	protected void shareTrack() {
		Log.d("PlayableItemActionSheet", "shareTrack");
	}

	protected void viewLyrics() {
		Log.d("PlayableItemActionSheet", "viewLyrics");
	}

	protected void viewOnMOG() {
		Log.d("PlayableItemActionSheet", "viewOnMOG");
	}

	/**
	 * Runs entirely on the calling thread. It shows the toast, removes the track from the offline
	 * tracks in the database, then tells any list adapter that its data changed.
	 */
	protected void removeFromDownloads() {
		Log.d("PlayableItemActionSheet", "removeFromDownloads");
		if (isTrack()) {
			Toast.makeText(context, String.format(context.getString(R.string.toast_removed), track.getTrackName()), Toast.LENGTH_SHORT).show();
			DBManager.removeFromOfflineTracks(track.getTrackId());
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	protected void addToDownloads() {
		Log.d("PlayableItemActionSheet", "addToDownloads");
		if (isTrack()) {
			// Only the queue insertion runs on a new thread; the click handler does any list
			// refresh for this change.
			Toast.makeText(context, String.format(context.getString(R.string.toast_downloading), track.getTrackName()), Toast.LENGTH_SHORT).show();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					downloadQueueManager.addDownload(track);
				}
			});
			thread.start();
		}
	}

	/**
	 * Must be set before gotoAlbum runs for the value to reach AlbumPage.
	 */
	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}
}
