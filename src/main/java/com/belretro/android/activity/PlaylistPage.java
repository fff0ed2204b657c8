/*
 * Shows one playlist's tracks, loaded from a cache or fetched in the background, and lets the user
 * queue them all or download the whole playlist. onCreate reads the playlistId extra and tries the
 * cache. onPostBind then binds the views and either builds the list at once or runs FetchPlaylist,
 * whose success path calls initAfterLoadingMetaInfo on the main thread. The page listens for
 * downloads only between onResume and onPause, and redraws the list when a visible track finishes.
 * A "MY_DOWNLOADS" filterType extra makes the fetch read tracks from the local database and hides
 * per-track download buttons.
 */
package com.belretro.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.actionsheet.PlayableItemActionSheet;
import com.belretro.android.lists.GenericResultEventListenerUtils;
import com.belretro.android.lists.SearchResultsListAdapter;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadListener;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.AnalyticsUtils;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.view.DoubleTapImageButton;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements DownloadListener so DownloadQueueManager can call back; of the four callbacks, only
 * downloadComplete acts.
 */
public class PlaylistPage extends MemoryReducingListActivity implements DownloadListener {
	
	/**
	 * Can be null until loaded. FetchPlaylist either replaces it with the server copy or, for
	 * downloads, replaces only its tracks.
	 */
	private Playlist playlist;
	
	private ListView songsListView;
	private String playlistId;
	private SearchResultsListAdapter tracksListAdapter;
    protected DoubleTapImageButton menuButton;
	
	private LinearLayout playlistTopView;
	
	private ImageView playlistArtImageView;
	private TextView numSongsDividerTextView;
    private LinearLayout playAllSongsRow;

	private ProgressDialog progressDialog;
	/**
	 * Stops repeated taps on the play-all row from starting several worker threads. It is set on
	 * tap and cleared only in the posted runnable after the queue screen is launched.
	 */
	private boolean isAddingAllSongs;
	private BaseActivity _context;
	/**
	 * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
	 * thread; worker threads use it for all view work.
	 */
	private Handler handler;
    
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        _context = this;
        setContentView(R.layout.playlist_page);
        handler = new Handler();

        // Calls only the base class version, skipping this class's override; the page's own views
        // are looked up later from onPostBind.
        super.initControls();

        playlistId = getIntent().getStringExtra("playlistId");
        
        // Can yield null; backgroundLoadPlaylistMetaInfo retries the cache and falls back to a
        // fetch.
        playlist = CachedContentService.getPlaylist(playlistId);
    }

	@Override 
	protected void onPostBind() {
		super.onPostBind();
		initControls();
		initMenuButton();
		// Must come after initControls, because initAfterLoadingMetaInfo writes to the views found
		// there.
		backgroundLoadPlaylistMetaInfo();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // The adapter stays null until the playlist is loaded; once it exists, rows are redrawn in
        // case track state changed while the page was hidden.
        if (tracksListAdapter != null) {
        	try { tracksListAdapter.notifyDataSetChanged(); } catch(Throwable t) { ExceptionUtils.caughtThrowable(t, "PlaylistPage.onResume"); }
        }
        // Paired with the removal in onPause, so callbacks arrive only while the page is in front.
        DownloadQueueManager.getInstance().addDownloadListener(this);
    }

	@Override
    protected void onPause() {
		super.onPause();
		DownloadQueueManager.getInstance().removeDownloadListener(this);
	}

	/**
	 * A cached playlist with no track list counts as unloaded and triggers a fetch. Only a
	 * playlist that already has tracks builds the list synchronously.
	 */
	protected void backgroundLoadPlaylistMetaInfo() {
		if (playlist == null) {
			playlist = CachedContentService.getPlaylist(playlistId);
		}
		if (playlist == null || playlist.getTracksAsList() == null) {
			(new FetchPlaylist()).execute(null, null, null);
		} else {
			initAfterLoadingMetaInfo();
		}
	}
	
	@Override
	protected void initControls() {
		playAllSongsRow = (LinearLayout) findViewById(R.id.playlist_page_play_all_songs_row);
		playlistTopView = (LinearLayout) findViewById(R.id.playlist_top_view);
		numSongsDividerTextView = (TextView) findViewById(R.id.playlist_page_num_songs_divider);
		playlistArtImageView = (ImageView) findViewById(R.id.playlist_art_image_view);
	    menuButton = (DoubleTapImageButton) findViewById(R.id.row_menu_button);

        String filterType = getIntent().getStringExtra("filterType");
		if (filterType != null && filterType.equals("MY_DOWNLOADS")) {
	    }
	    
	    final PlaylistPage page = this;
	    playAllSongsRow.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View arg0) {
	    		if (!isAddingAllSongs) {
	    			isAddingAllSongs = true;
	    			// Caching and queueing run off the main thread; every dialog or activity
	    			// change is posted through the handler.
	    			new Thread(new Runnable() {
	    				public void run() {
	    					progressDialog = null;
	    					// The progress dialog appears only for more than 100 tracks: 101
	    					// tracks shows it, exactly 100 does not. The null reset above lets the
	    					// later dismiss step skip when no dialog was posted.
	    					if (playlist.getTracksAsList() != null && playlist.getTracksAsList().size() > 100) {
	    						handler.post(new Runnable() {
		    						public void run() {
		    							progressDialog = ProgressDialog.show(PlaylistPage.this, _context.getString(R.string.title_blank), _context.getString(R.string.text_adding_all_songs), true);
		    						}
	    						});
	    					}
	    					// The same list is first added to the content cache, then appended to
	    					// the play queue.
	    					CachedContentService.addTracksToCache(playlist.getTracksAsList());
	    					getPlayQueueService().addTracksToQueue(playlist.getTracksAsList());
	    					handler.post(new Runnable() {
	    						public void run() {
	    							if (progressDialog != null) {
	    								try { progressDialog.dismiss(); } catch(Throwable t) { ExceptionUtils.caughtThrowable(t, "PlaylistPage.onResume"); }
	    							}
			    		    		// PlayQueue's static flag is set before it is launched with
			    		    		// the startPlayback extra.
			    		    		PlayQueue.alreadyStartingPlayback = true;
									Intent intent = new Intent(page, PlayQueue.class);
									intent.putExtra("startPlayback", true);
									page.startActivity(intent);
									isAddingAllSongs = false;
	    						}
	    					});
		    				// Logged from the worker thread once per accepted tap, whatever the
		    				// list size.
		    				Map<String, String> params = new HashMap<String, String>();
		    			    params.put("Type", "Playlist");
		    			    AnalyticsUtils.logEvent("Added To Queue", params);
	    				}
	    			}).start();
	    		}
	    	}
	    });
	    
	    if (menuButton != null) {
	        // A single tap opens the action sheet for the whole playlist, sharing this page's
	        // adapter and services.
	        Runnable menuRunnable = new Runnable() {
	            public void run() {
	                PlayableItemActionSheet playableItemActionSheet = new PlayableItemActionSheet();
	                playableItemActionSheet.showActionSheet(_context, playlist, tracksListAdapter, getDownloadQueueManager(), getPlayQueueService());
	            }
	        };

	        Runnable downloadButtonRunnable = new Runnable() {
                public void run() {
                    // Any one of three checks counts as already downloaded and shows a toast.
                    // Failing that, a missing connection shows an alert; otherwise the playlist is
                    // queued for offline use.
                    if ((filterType != null && filterType.equals("MY_DOWNLOADS")) || DBManager.isPlaylistOfflineAndDownloaded(playlist.getPlaylistId()) || DBManager.getOfflinePlaylist(playlist.getPlaylistId()) != null) {
                        Toast.makeText(PlaylistPage.this, String.format(getString(R.string.toast_already_downloaded), playlist.getName()), Toast.LENGTH_SHORT).show();
                    } else if (!ConnectivityUtils.isConnected(_context)) {
                        _context.showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_download_when_connected));
                    } else {
                        // Queued on a separate thread so the tap handler returns at once.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getDownloadQueueManager().addToOfflinePlaylists(playlist);
                            }
                        }).start();
                    }
                }
            };

	        menuButton.setOnSingleTapRunnable(menuRunnable);
	        menuButton.setOnDoubleTapRunnable(downloadButtonRunnable);
	    }
	}
	
	protected void initMenuButton() {
	}

	/**
	 * Needs a non-null playlist. It runs on the UI thread, either directly from
	 * backgroundLoadPlaylistMetaInfo or posted by FetchPlaylist.
	 */
	protected void initAfterLoadingMetaInfo() {
	    initTracksListView();
	    
	    setNavBarTitle(playlist.getName());
	    
	    getIntent().getStringExtra("filterType");
	    
	    // Art is requested at 60 by 60; the handler is passed so the image can be applied on the
	    // main thread.
	    CachedContentService.populatePlaylistArt(handler, playlistArtImageView, playlist, 60, 60);
	    // With 12 tracks, number_of_songs is formatted with 12; a null list shows the zero_songs
	    // text instead.
	    if (playlist.getTracksAsList() != null) {
	    	numSongsDividerTextView.setText(String.format(getString(R.string.number_of_songs), playlist.getTracksAsList().size()));
	    } else {
	    	numSongsDividerTextView.setText(getString(R.string.zero_songs));
	    }
	}
	
	protected void initTracksListView() {
        // A new adapter is built on every call and registered with the base class's
        // memory-reducing adapters below.
        tracksListAdapter = new SearchResultsListAdapter(this, handler, getDownloadQueueManager(), getPlayQueueService());
        tracksListAdapter.setTracks(playlist.getTracksAsList());
		tracksListAdapter.setNumberTracks(true, true);
        String filterType = getIntent().getStringExtra("filterType");
        // Downloaded playlists hide the per-row download button.
        if (filterType != null && filterType.equals("MY_DOWNLOADS")) {
			tracksListAdapter.setShowDownloadButton(false);
        }
        this.addMemoryReducingListAdapter(tracksListAdapter);
        
        songsListView = (ListView)findViewById(R.id.playlist_page_songs_list_view);
    	// With a transparent cache color hint the list background is not painted over with a
    	// solid color while scrolling.
    	songsListView.setCacheColorHint(Color.TRANSPARENT);
		songsListView.setAdapter(tracksListAdapter);
		// The adapter also keeps the list view it is attached to.
		tracksListAdapter.setListView(songsListView);
		
		// The click listener gets the same track list as the adapter, so a clicked position maps
		// to this playlist's track.
		GenericResultEventListenerUtils.addTrackClickListener(songsListView, handler, playlist.getTracksAsList(), PlaylistPage.this, getPlayQueueService(), getDownloadQueueManager());
	}
	
	/**
	 * Loads the playlist off the main thread. The Boolean result is true when a playlist object
	 * exists afterwards.
	 */
	class FetchPlaylist extends AsyncTask<Object, Void, Boolean> {
	    private static final String TAG = "PlaylistPage.FetchPlaylist";

	    @Override
	    protected void onPreExecute() {
            super.onPreExecute();
            // loadingDialog comes from the base activity; it is shown before the background work
            // and dismissed first in onPostExecute.
            loadingDialog.show();
	    }
	    	    
	    @Override
	    protected void onPostExecute(Boolean b) {
	        super.onPostExecute(b);
	        loadingDialog.dismiss();
	        // onPostExecute already runs on the main thread; posting only defers list building to
	        // a later message.
	        if (b.booleanValue() == true) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initAfterLoadingMetaInfo();
                    }
                });
	        } else {
                // Display an error notification
                handler.post(new Runnable() {
                    public void run() {
                // The error dialog's only button finishes the activity, so a failed load leaves
                // the page.
                AlertDialog alertDlg = new AlertDialog.Builder(PlaylistPage.this)
                    .setTitle(_context.getString(R.string.title_error))
                    .setMessage(_context.getString(R.string.text_error_loading_playlist))
                    .setNeutralButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int wich) {
                            PlaylistPage.this.finish();
                        }
                    })
                    .create();
                    alertDlg.show();
                    }
                });
	        }
	    }
	    
		@Override
		protected Boolean doInBackground(Object... params) {
            String filterType = getIntent().getStringExtra("filterType");
            // The database path runs only with MY_DOWNLOADS and an already cached playlist. Any
            // other case, including MY_DOWNLOADS with nothing cached, fetches from the server.
            if (filterType != null && filterType.equals("MY_DOWNLOADS") && playlist != null) {
                List<Track> someTracks = DBManager.getOfflinePlaylistTracks(playlist.getPlaylistId());
                playlist.setTracks(someTracks);
            } else {
                playlist = RestAdapterProxy.getPlaylist(playlistId);
            }
			// Success depends only on the playlist object, not on whether its track list came
			// back.
			return playlist != null;
		}
	};


    @Override
    public void downloadProgress(OfflineTrack offlineTrack, int downloadProgress) {
        // Do nothing here.
        
    }


    @Override
    public void downloadComplete(OfflineTrack offlineTrack) {
        try {
            if (tracksListAdapter != null) {
                // -1 means the track is not in the list. The list is redrawn only when the row is
                // on screen: with rows 5 to 14 visible, index 20 is skipped.
                int viewableIndexOfTrack = tracksListAdapter.getViewableIndexOfTrack(offlineTrack.getTrack());
                if (viewableIndexOfTrack != -1 && viewableIndexOfTrack >= songsListView.getFirstVisiblePosition() && viewableIndexOfTrack <= songsListView.getLastVisiblePosition()) {
                    // The redraw is posted to the handler so the adapter is updated on the main
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tracksListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } catch (Throwable t) {
            // Any throwable is logged here instead of being thrown back into the download
            // manager's callback.
            ExceptionUtils.caughtThrowable(t, "PlaylistPage.downloadComplete");
        }
    }


    @Override
    public void startedDownload(OfflineTrack offlineTrack) {
        // Do nothing here.
        
    }


    @Override
    public void downloadsPaused() {
        // Do nothing here.
        
    }

}
