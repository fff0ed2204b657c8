/*
 * Fetches three charts (songs, albums and artists), each with its own AsyncTask, and shows each in
 * a tab panel that is swapped into one shared frame. On the first call, onPostBind finds the list
 * views, starts all three fetches and wires the tabs; after a restart it only reloads the header
 * art. A successful songs fetch sets tracksListAdapter, which the Top 50 button and the play-all
 * row need. A single tap on Top 50 opens an action sheet for a playlist named after today's date,
 * and a double tap queues that playlist for offline download. The play-all row queues every chart
 * track on a worker thread and then opens PlayQueue.
 */
package com.belretro.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.actionsheet.PlayableItemActionSheet;
import com.belretro.android.lists.GenericResultEventListenerUtils;
import com.belretro.android.lists.SearchResultsListAdapter;
import com.belretro.android.model.OfflinePlaylist;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadListener;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.AnalyticsUtils;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.PlaylistUtils;
import com.belretro.android.util.Preferences;
import com.belretro.android.util.view.DoubleTapImageButton;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowseCharts extends MemoryReducingListActivity implements DownloadListener {

	/**
	 * Set by onRestart. Once it is true, onPostBind stops rebuilding the lists and tabs and does
	 * not start new chart fetches, so the adapters from the first bind stay in place.
	 */
	private Boolean isRestart = false;
	/**
	 * Guards the play-all row against repeated taps while the background thread is still queuing
	 * tracks. It is cleared in the posted UI runnable, or at once in offline mode or with an empty
	 * list.
	 */
	private Boolean isAddingAllSongs = false;
	/**
	 * Chart fetches still running; the shared loading dialog is dismissed when the last one ends.
	 */
	private int chartFetchesRunning = 0;
	/**
	 * Holds this activity so the worker thread and runnables can read preferences, check
	 * connectivity, start PlayQueue and cast to BaseActivity for the action sheet.
	 */
	private Context _context;

	//tabs
	protected RelativeLayout songsRelativeTab;
	protected RelativeLayout artistsRelativeTab;
	protected RelativeLayout albumsRelativeTab;
	protected Button artistsTab;
	protected Button songsTab;
	protected Button albumsTab;
	protected FrameLayout chartsTabsFrame;

	private LinearLayout playAllSongsRow;

	protected Handler handler;

	/**
	 * Each chart field is written by its fetch's doInBackground and read in onPostExecute on the
	 * UI thread. It is null when the REST call returned null, and then the list is never built.
	 */
	private List<Artist> artistCharts;
	private List<Album> albumCharts;
	private List<Track> trackCharts;
	protected ListView artistsListView;
	protected ListView albumsListView;
	protected ListView tracksListView;

	private ImageView playlistArtImageView;
	protected DoubleTapImageButton top50MenuButton;
	protected ImageView top50downloadIndicator;

	/**
	 * Built lazily by createPlaylistFromTop50 and never cleared in this class, so later taps reuse
	 * the same playlist object.
	 */
	protected Playlist generatedPlaylist;
	protected SearchResultsListAdapter tracksListAdapter;	
	private static final int TRACK_ROW_HEIGHT = 60;
	/**
	 * Cached on first use by playlistName(), so the date in the name stays fixed for this activity
	 * instance even across midnight.
	 */
	protected String playlistName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
		setContentView(R.layout.browse_charts);
		// Created on the UI thread, so runnables posted to it from the play-all worker thread or
		// download callbacks run on the UI thread.
		handler = new Handler();
		super.initControls();
	}	

	@Override
	protected void onPostBind() {
		super.onPostBind();
		if (!isRestart) {
			initListViews();
			initTabControl();
		}
		// On a restart the adapter from the first bind is reused, so the art is reloaded from item
		// 0 when the track list is not empty.
		if (playlistArtImageView != null && tracksListAdapter != null && !tracksListAdapter.getTracks().isEmpty()) {
			CachedContentService.populateAlbumArt(this, handler, playlistArtImageView, ((Track)tracksListAdapter.getItem(0)).getAlbumId(), TRACK_ROW_HEIGHT, TRACK_ROW_HEIGHT, false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so download callbacks reach this activity only
		// between resume and pause.
		DownloadQueueManager.getInstance().addDownloadListener(this);
	}

	@Override
	protected void onRestart() {
		// Set before super.onRestart so the flag is already true for the lifecycle calls that
		// follow.
		isRestart = true;
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DownloadQueueManager.getInstance().removeDownloadListener(this);
	}

	protected void initListViews() {		
		artistsListView = (ListView)findViewById(R.id.artists_list_view);
		albumsListView = (ListView)findViewById(R.id.albums_list_view);
		tracksListView = (ListView)findViewById(R.id.tracks_list_view);
		artistsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		albumsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		tracksListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The three fetches run independently; each shows the shared loading dialog, the last one
		// to finish dismisses it, and each fills its own list whenever it finishes.
		new FetchTrackCharts().execute(null, null, null);
		new FetchAlbumCharts().execute(null, null, null);
		new FetchArtistCharts().execute(null, null, null);
	}
	
	/**
	 * Uses the device locale's medium date style, so the name differs from day to day and between
	 * locales. It is computed once and returned unchanged afterwards.
	 */
	private String playlistName() {
		if (playlistName == null) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			String dateString = dateFormat.format(new Date());
			playlistName = "Charts Top 50: " + dateString;
		}
		return playlistName;
	}

	/**
	 * Reuses an already saved playlist with the same name, so repeated taps on the same day do not
	 * create duplicates. Needs tracksListAdapter, which is set only after the track fetch
	 * succeeds; the Top 50 button does nothing until then.
	 */
	private void createPlaylistFromTop50() {
		if (generatedPlaylist == null) {
			OfflinePlaylist existingPlaylist = DBManager.getOfflinePlaylistByName(playlistName());
			if (existingPlaylist != null) {
				generatedPlaylist = existingPlaylist.getPlaylist();
			} else {
				// The playlist is a snapshot of the adapter's tracks at the first tap that reaches
				// this line.
				generatedPlaylist = PlaylistUtils.generatePlaylistFromTracks(tracksListAdapter.getTracks(), playlistName());
			}
		}
	}

	protected void initTabControl() {		
		albumsTab = (Button)findViewById(R.id.charts_albums_button);
		artistsTab = (Button)findViewById(R.id.charts_artists_button);
		songsTab = (Button)findViewById(R.id.charts_songs_button);
		chartsTabsFrame = (FrameLayout)findViewById(R.id.charts_tabs_frame);
		artistsRelativeTab = (RelativeLayout)findViewById(R.id.artists_relative_tab);
		albumsRelativeTab = (RelativeLayout)findViewById(R.id.albums_relative_tab);
		songsRelativeTab = (RelativeLayout)findViewById(R.id.tracks_relative_tab);
		playAllSongsRow = (LinearLayout)findViewById(R.id.playlist_page_play_all_songs_row);
		playlistArtImageView = (ImageView)findViewById(R.id.playlist_art_image_view);
		top50MenuButton = (DoubleTapImageButton)findViewById(R.id.top_50_menu_button);
		top50downloadIndicator = (ImageView)findViewById(R.id.top_50_download_indicator);

		// The button may be missing from the layout, since findViewById then returns null. In that
		// case no tap handlers are attached and the rest of the setup still runs.
		if (top50MenuButton != null) {
			Runnable singleTapRunnable = new Runnable() {
				@Override
				public void run() {
					// Nothing to show until the songs chart has loaded.
					if (tracksListAdapter == null) {
						return;
					}
					PlayableItemActionSheet actionSheet = new PlayableItemActionSheet();
					createPlaylistFromTop50();
					// createPlaylistFromTop50 runs first so generatedPlaylist is non-null when the
					// sheet receives it.
					actionSheet.showActionSheet((BaseActivity)_context, generatedPlaylist, tracksListAdapter, getDownloadQueueManager(), getPlayQueueService());
				}
			};
			Runnable doubleTapRunnable = new Runnable() {
				@Override
				public void run() {
					if (tracksListAdapter == null) {
						return;
					}
					createPlaylistFromTop50();
					// Finds an offline playlist saved under the same dated name. If one exists,
					// the user is told it is already downloaded; otherwise the playlist is handed
					// to the download queue.
					OfflinePlaylist downloadedPlaylist = DBManager.getOfflinePlaylistByName(generatedPlaylist.getName());
					if (downloadedPlaylist != null) {
						Toast.makeText(BrowseCharts.this, String.format(getString(R.string.toast_already_downloaded), "Charts Top 50"), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(BrowseCharts.this, String.format(getString(R.string.toast_downloading), "Charts Top 50"), Toast.LENGTH_SHORT).show();
						getDownloadQueueManager().addToOfflinePlaylists(generatedPlaylist);
					}
				}
			};
			top50MenuButton.setOnSingleTapRunnable(singleTapRunnable);
			top50MenuButton.setOnDoubleTapRunnable(doubleTapRunnable);
		}

		//initialize with songsTab showing
		setCurrentTab(songsRelativeTab);

		artistsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(artistsRelativeTab);
			}
		});

		albumsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(albumsRelativeTab);
			}
		});

		songsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(songsRelativeTab);
			}
		});

		// Queuing runs off the UI thread. Starting the PlayQueue activity and clearing the busy
		// flag are posted back through handler; when nothing plays, the flag is cleared at once.
		playAllSongsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check and set run in onClick on the UI thread. A second tap arriving before
				// the worker thread or its posted runnable clears the flag is ignored.
				if (!isAddingAllSongs) {
					isAddingAllSongs = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (tracksListAdapter != null &&
									tracksListAdapter.getTracks() != null && !tracksListAdapter.getTracks().isEmpty()) {
								// Tracks are cached and then appended to the play queue in chart
								// order before any offline check. In offline mode they are queued
								// but no playback starts.
								CachedContentService.addTracksToCache(tracksListAdapter.getTracks());
								getPlayQueueService().addTracksToQueue(tracksListAdapter.getTracks());
								// Both the forced and the temporary offline preferences must be
								// set to skip playback. If either one is unset, the code takes the
								// streaming branch.
								if (Preferences.forceOfflineMode(_context.getApplicationContext()) &&
										Preferences.temporaryOfflineMode(_context.getApplicationContext())) {
									isAddingAllSongs = false;
								} else {
									if ((!ConnectivityUtils.isUsing4G(_context) &&
											!ConnectivityUtils.isUsingWifi(_context)) ||
											Preferences.preferHighQualityStreams(_context)) {

									}
									// Item 0 is safe to read because the outer check rejected an
									// empty list. It is stored as the current play-queue track
									// before PlayQueue opens with startPlayback.
									Track firstTrack = (Track)tracksListAdapter.getItem(0);
									DBManager.updatePlayQueueTrack(firstTrack);
									handler.post(new Runnable() {
										@Override
										public void run() {
											isAddingAllSongs = false;
											PlayQueue.alreadyStartingPlayback = true;
											Intent intent = new Intent(_context, PlayQueue.class);
											intent.putExtra("startPlayback", true);
											_context.startActivity(intent);
										}
									});
									// Logged on the worker thread, so it can run before the posted
									// runnable starts PlayQueue.
									Map<String, String> eventParams = new HashMap<String, String>();
									eventParams.put("Type", "Playlist");
									AnalyticsUtils.logEvent("Added To Queue", eventParams);
								}
							} else {
								isAddingAllSongs = false;
							}
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Leaves the given panel as the only one of the three in chartsTabsFrame. It adds the panel if
	 * it is absent, gives its button the on background and white text, gives the other buttons off
	 * backgrounds and light gray text, then removes the other panels. Example: from songs to
	 * albums, the albums panel is added, the buttons are restyled and the songs panel is detached.
	 */
	protected void setCurrentTab(RelativeLayout currentTab) {
		//make sure the tab is currently in the frame layout
		if (chartsTabsFrame.indexOfChild(currentTab) == -1) {
			//if its not, add it, and show it
			chartsTabsFrame.addView(currentTab);
		}

		//set the tabs...

		//highlight this one
		if(currentTab == songsRelativeTab){
			songsTab.setBackgroundResource(R.drawable.tab_songs_on);
			albumsTab.setBackgroundResource(R.drawable.tab_albums_off);
			artistsTab.setBackgroundResource(R.drawable.tab_artist_off);
			artistsTab.setTextColor(Color.parseColor("#D3D3D3"));
			albumsTab.setTextColor(Color.parseColor("#D3D3D3"));
			songsTab.setTextColor(getResources().getColor(R.color.white));
		}else if(currentTab == albumsRelativeTab){
			songsTab.setBackgroundResource(R.drawable.tab_songs_off);
			albumsTab.setBackgroundResource(R.drawable.tab_albums_on);
			artistsTab.setBackgroundResource(R.drawable.tab_artist_off);
			artistsTab.setTextColor(Color.parseColor("#D3D3D3"));
			albumsTab.setTextColor(getResources().getColor(R.color.white));
			songsTab.setTextColor(Color.parseColor("#D3D3D3"));
		}else if(currentTab == artistsRelativeTab){
			songsTab.setBackgroundResource(R.drawable.tab_songs_off);
			albumsTab.setBackgroundResource(R.drawable.tab_albums_off);
			artistsTab.setBackgroundResource(R.drawable.tab_artist_on);
			artistsTab.setTextColor(getResources().getColor(R.color.white));
			albumsTab.setTextColor(Color.parseColor("#D3D3D3"));
			songsTab.setTextColor(Color.parseColor("#D3D3D3"));
		}

		//remove all others
		if (currentTab != albumsRelativeTab && chartsTabsFrame.indexOfChild(albumsRelativeTab) != -1) {
			chartsTabsFrame.removeView(albumsRelativeTab);
		}
		if (currentTab != artistsRelativeTab && chartsTabsFrame.indexOfChild(artistsRelativeTab) != -1) {
			chartsTabsFrame.removeView(artistsRelativeTab);
		}
		if (currentTab != songsRelativeTab && chartsTabsFrame.indexOfChild(songsRelativeTab) != -1) {
			chartsTabsFrame.removeView(songsRelativeTab);
		}
	}

	/**
	 * Runs on the UI thread from FetchTrackCharts. The art lookup uses item 0, so it is skipped
	 * for an empty chart list.
	 */
	protected void initTrackList(List<Track> tracks) {
		// Assigning this field enables the Top 50 button and the play-all row. It is only called
		// after the track fetch succeeds.
		tracksListAdapter = new SearchResultsListAdapter(this, handler, getDownloadQueueManager(), getPlayQueueService());
		tracksListAdapter.setNumberTracks(true, true);
		tracksListAdapter.setListView(tracksListView);
		tracksListAdapter.setTracks(tracks);
		tracksListView.setAdapter(tracksListAdapter);
		addMemoryReducingListAdapter(tracksListAdapter);
		// The click listener gets the same list object the adapter shows, so row positions map to
		// the same tracks.
		GenericResultEventListenerUtils.addTrackClickListener(tracksListView, handler, tracks, this,
				getPlayQueueService(), getDownloadQueueManager());
		// The header art comes from the album of the first chart track and is requested at
		// TRACK_ROW_HEIGHT for both width and height.
		if (playlistArtImageView != null && !tracks.isEmpty()) {
			CachedContentService.populateAlbumArt(this, handler, playlistArtImageView, ((Track)tracksListAdapter.getItem(0)).getAlbumId(), TRACK_ROW_HEIGHT, TRACK_ROW_HEIGHT, false);
		}
	}

	protected void initAlbumList(List<Album> albums) {
		// The adapter stays local; unlike the track adapter, no other method here uses it after
		// setup.
		SearchResultsListAdapter albumsListAdapter = new SearchResultsListAdapter(this, handler, getDownloadQueueManager(), getPlayQueueService());
		albumsListAdapter.setNumberTracks(true);
		albumsListAdapter.setListView(albumsListView);
		albumsListAdapter.setAlbums(albums);
		albumsListView.setAdapter(albumsListAdapter);
		addMemoryReducingListAdapter(albumsListAdapter);
		GenericResultEventListenerUtils.addAlbumClickListener(albumsListView, handler, albums, this, null);
	}

	protected void initArtistList(List<Artist> artists) {
		// Set up the same way as the album list, with artist rows and an artist click listener.
		SearchResultsListAdapter artistsListAdapter = new SearchResultsListAdapter(this, handler, getDownloadQueueManager(), getPlayQueueService());
		artistsListAdapter.setNumberTracks(true);
		artistsListAdapter.setListView(artistsListView);
		artistsListAdapter.setArtists(artists);
		artistsListView.setAdapter(artistsListAdapter);
		addMemoryReducingListAdapter(artistsListAdapter);
		GenericResultEventListenerUtils.addArtistClickListener(artistsListView, handler, artists, this, null);
	}

	@Override
	public void downloadProgress(OfflineTrack offlineTrack, int progress) {
	}

	@Override
	public void startedDownload(OfflineTrack offlineTrack) {
	}

	/**
	 * Redraws the songs list only when the songs panel is attached and the finished track's row is
	 * on screen. Example: with rows 3 to 12 visible, index 7 triggers notifyDataSetChanged and
	 * index 20 does not. The redraw is posted to the UI thread.
	 */
	@Override
	public void downloadComplete(OfflineTrack offlineTrack) {
		try {
			//refresh the list if the track is visible on the songs tab
			if (chartsTabsFrame.indexOfChild(songsRelativeTab) != -1) {
				final int indexOfViewableList = tracksListAdapter.getViewableIndexOfTrack(offlineTrack.getTrack());
				if (indexOfViewableList >= tracksListView.getFirstVisiblePosition() &&
						indexOfViewableList <= tracksListView.getLastVisiblePosition()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							tracksListAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		} catch (Throwable t) {
			// Any Throwable is reported here instead of propagating back into the download queue's
			// callback.
			ExceptionUtils.caughtThrowable(t, "BrowseCharts.downloadComplete");
		}
	}

	@Override
	public void downloadsPaused() {
	}

	/**
	 * Loads the artist chart. onPreExecute and onPostExecute run on the UI thread, so
	 * chartFetchesRunning is only changed there.
	 */
	class FetchArtistCharts extends AsyncTask<Object, Void, Boolean> {

		private static final String TAG = "BrowseCharts.FetchArtistCharts";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			chartFetchesRunning++;
			loadingDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null result from the REST call leaves the list empty, but the fetch still counts as
			// finished for the dialog.
			if (result) {
				initArtistList(artistCharts);
			}
			// Example: three fetches raise the count to 3. When the first two finish, the count
			// drops to 1 and the dialog stays; the third brings it to 0 and dismisses the dialog,
			// whatever order they finish in.
			if (--chartFetchesRunning == 0) {
				loadingDialog.dismiss();
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			artistCharts = RestAdapterProxy.getArtistCharts();			
			return (artistCharts != null);
		}

	}

	/**
	 * Loads the album chart with the same counting and dialog handling as FetchArtistCharts.
	 */
	class FetchAlbumCharts extends AsyncTask<Object, Void, Boolean> {

		private static final String TAG = "BrowseCharts.FetchAlbumCharts";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			chartFetchesRunning++;
			loadingDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				initAlbumList(albumCharts);
			}
			if (--chartFetchesRunning == 0) {
				loadingDialog.dismiss();
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			albumCharts = RestAdapterProxy.getAlbumCharts();			
			return (albumCharts != null);
		}

	}

	/**
	 * Loads the track chart. On success it calls initTrackList, which enables the Top 50 button
	 * and the play-all row.
	 */
	class FetchTrackCharts extends AsyncTask<Object, Void, Boolean> {

		private static final String TAG = "BrowseCharts.FetchTrackCharts";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			chartFetchesRunning++;
			loadingDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				initTrackList(trackCharts);
			}
			if (--chartFetchesRunning == 0) {
				loadingDialog.dismiss();
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			trackCharts = RestAdapterProxy.getTrackCharts();			
			return (trackCharts != null);
		}

	}
}
