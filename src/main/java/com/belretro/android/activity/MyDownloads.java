/*
 * Main screen for downloaded content. The artists, albums and playlists rows open
 * GenericResultListActivity with the same MY_DOWNLOADS filter extras and differ only in
 * resultType. The songs row opens MyDownloadsSongs, and the queue row opens DownloadQueue. The
 * shuffle row shuffles all offline tracks and then opens PlayQueue. restartDownloadQueue runs from
 * both onResume and onPostBind and restarts the download queue when downloading is allowed and an
 * API token is saved.
 */
package com.belretro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.belretro.android.R;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.util.Preferences;

public class MyDownloads extends BaseActivity {

	private LinearLayout artistsRow;
	private LinearLayout albumsRow;
	private LinearLayout songsRow;
	private LinearLayout playlistsRow;
	private LinearLayout downloadQueueRow;
	private LinearLayout shuffleAllSongs;
	private LinearLayout myDownloadsTopView;
	/**
	 * Set when a shuffle tap is accepted and cleared only after PlayQueue has been started, so
	 * extra taps before the posted work runs are ignored.
	 */
	private boolean isShufflingTracks;
	private boolean showingReloginDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_downloads);
		// setContentView must run before both initControls calls, otherwise findViewById returns
		// null and the setOnClickListener calls below throw.
		super.initControls();
		initControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
		restartDownloadQueue();
	}

	@Override
	protected void onPostBind() {
		super.onPostBind();
		// This is called again here because restartDownloadQueue does nothing while
		// getNotificationUtils() is null, so onPostBind gives it a second chance.
		restartDownloadQueue();
	}

	@Override
	protected void initControls() {
		artistsRow = (LinearLayout)findViewById(R.id.my_downloads_artists);
		artistsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
					Intent intent = new Intent(MyDownloads.this,
							GenericResultListActivity.class);
					// The albums and playlists rows send these same three extras and change only
					// resultType (2 and 4).
					intent.putExtra("resultType", 1);
					intent.putExtra("filterType", "MY_DOWNLOADS");
					intent.putExtra("displayOfflineSearchFilter", true);
					startActivity(intent);

				
			}

		});


		albumsRow = (LinearLayout)findViewById(R.id.my_downloads_albums);
		albumsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				
					Intent intent = new Intent(MyDownloads.this,
							GenericResultListActivity.class);

					intent.putExtra("resultType", 2);
					intent.putExtra("filterType", "MY_DOWNLOADS");
					intent.putExtra("displayOfflineSearchFilter", true);
					startActivity(intent);
				
			}
		});


		songsRow = (LinearLayout)findViewById(R.id.my_downloads_songs);
		songsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// No resultType is sent, because MyDownloadsSongs hard-codes result type 3 when it
				// builds its adapter.
				Intent intent = new Intent(MyDownloads.this,
						MyDownloadsSongs.class);

				intent.putExtra("filterType",
						"MY_DOWNLOADS");
				intent.putExtra("displayOfflineSearchFilter", true);
				startActivity(intent);

			}
		});
				
		
		playlistsRow = (LinearLayout)findViewById(R.id.my_downloads_playlists);
		playlistsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				
					Intent intent = new Intent(MyDownloads.this,
							GenericResultListActivity.class);

					intent.putExtra("resultType", 4);
					intent.putExtra("filterType", "MY_DOWNLOADS");
					intent.putExtra("displayOfflineSearchFilter", true);
					startActivity(intent);
				
			}
		});

		downloadQueueRow = (LinearLayout)findViewById(R.id.my_downloads_download_queue);
		downloadQueueRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyDownloads.this, DownloadQueue.class);
				startActivity(intent);
			}
		});
		
		shuffleAllSongs = (LinearLayout)findViewById(R.id.my_downloads_shuffle_all_songs);
		shuffleAllSongs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap while a shuffle is pending falls through here and does nothing.
				if(!isShufflingTracks) {
					isShufflingTracks = true;
					
					// the shuffle is handed off through a separate thread
					// that posts the work back to the UI thread
					new Thread(new Runnable() {						
						@Override
						public void run() {
							// this call back to the UI thread
							handler.post(new Runnable() {								
								@Override
								public void run() {
									// This runs on whatever thread the handler posts to, so the
									// shuffle and startActivity happen there and not on the worker
									// thread.
									getPlayQueueService().shuffleAllOfflineTracks();
									Intent intent = new Intent(MyDownloads.this, PlayQueue.class);
									startActivity(intent);
									isShufflingTracks = false;
								}
							});
						}
					}).start();
				}
			}
		});
		
		myDownloadsTopView = (LinearLayout)findViewById(R.id.my_downloads_linear_layout);
	
	}

	/**
	 * Nothing happens unless Preferences allows downloading and getNotificationUtils() is
	 * non-null; in that case this activity is registered with CachedContentService and the
	 * logged-out notification is cleared before the token is checked.
	 */
	protected void restartDownloadQueue() {

		if (Preferences.allowedToDownload(this) &&
				getNotificationUtils() != null) {
			CachedContentService
					.setLastSavedActivity(this);

			// cancel the notification about being logged out while
			// the download queue was running.
			getNotificationUtils()
					.clearLoggedOutOfMogWhileDownloadingNotification();

			// only restart when there is a saved api token
			
			String savedApiToken = Preferences.getApiToken(this);
			if (savedApiToken != null) {
				// A queue that is paused stays paused; start() is called only for a queue that is
				// not paused.
				if(!DownloadQueueManager.getInstance().isPaused()) {
					// only restart the download manager if it isn't already paused.
					Log.d("MyDownloads","restarting downloads with");
					DownloadQueueManager.getInstance().start();
				}
			} else {
				Log.e("MyDownloads","don't have a token. download queue NOT restarted");
			}

		}

	}

}
