/*
 * Shows one album as a screen with album art, a frame that swaps between an album detail view, a
 * track list and a "more by artist" view, and buttons to play the album or open its options.
 * onCreate reads the album id from the intent, takes the album from the cache and starts loading
 * the art. After onPostBind on a first start, the page builds the tab and more-by controls and
 * calls postLoadAlbumMetaInfo. That method either wires the page at once through
 * initAfterLoadingAlbumMetaInfo or first runs LoadAlbum, which fetches the tracks from the server
 * or rebuilds them from the local database. The album field is shared between the UI thread and
 * these background steps, and while resumed the page listens for finished downloads to redraw
 * visible track rows.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.belretro.android.util.OfflineTrackUtils;
import com.belretro.android.util.SortUtils;
import com.belretro.api.model.Album;
import com.belretro.api.model.Track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as a download listener in onResume and removed in onPause, so download callbacks
 * reach the page only between those two calls.
 */
public class AlbumPage extends MemoryReducingListActivity implements DownloadListener {

	/**
	 * Created in onCreate on the main thread, so runnables posted to it from worker threads and
	 * adapters run on the UI thread.
	 */
	protected Handler handler;
	
	protected String albumId;
	/**
	 * Starts as the cached copy and may be null. LoadAlbum can replace it from its background
	 * thread before initAfterLoadingAlbumMetaInfo reads it.
	 */
	protected Album album;
	protected LinearLayout albumDetailView;
	protected ImageView albumArtImageView;
	protected Button playAlbumButton;
	protected Button optionsAlbumButton;
	
	protected FrameLayout albumTabsFrame;
	protected Button albumTab;
	protected Button songsTab;
	protected Button moreTab;
	
	protected RelativeLayout albumTracksTab;
	protected ListView albumTracksListView;
	protected SearchResultsListAdapter tracksListAdapter;
	
	protected LinearLayout albumMoreView;
	protected LinearLayout moreByArtistRow;
	protected TextView moreByArtistTextView;
	
	ProgressDialog dialog;
	/**
	 * Set by onRestart so that onPostBind does not build the tabs or load the album again when a
	 * stopped page comes back to the front.
	 */
	private Boolean isRestart = false;
	private BaseActivity _context;
	/**
	 * Blocks repeated taps on the play button while tracks are being queued. It is cleared when
	 * queueing finishes or is refused.
	 */
	private boolean isAddingAllSongs;
	/**
	 * Lets the worker thread started by the play button post to this page's handler and finish the
	 * page.
	 */
	private AlbumPage currentInstance;
	private AlertDialog alertAlbumDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;
        setContentView(com.belretro.android.R.layout.album_page);  
        currentInstance = this;
        handler = new Handler();       
        super.initControls();
        
		// The album may be null here, or may hold only part of its tracks. postLoadAlbumMetaInfo
		// decides whether it must be fetched.
		albumId = this.getIntent().getStringExtra("albumId");
        album = CachedContentService.getAlbum(albumId);
                
		initAlbumDetailControls();
		
		albumTracksTab = (RelativeLayout) findViewById(com.belretro.android.R.id.album_tracks_tab);
		albumTracksListView = (ListView) findViewById(com.belretro.android.R.id.album_tracks_list_view);		
	}
	
	@Override
	protected void onDestroy() {
		// The album art bitmap is released with the page; it is loaded only in onCreate, so a
		// page that is only stopped keeps it for its return.
		CachedContentService.cleanUpPreviousBitmap(albumArtImageView);
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPostBind() {	
		super.onPostBind();
		
		// On a restart, the views, tab listeners and loaded album from the first start are still
		// in place, so all three steps are skipped.
		if( !this.isRestart ) {			
			initMoreControls();
			initTabControl();
            postLoadAlbumMetaInfo(); 
		}
	}
	
	@Override
	protected void onRestart() {
		this.isRestart = true;
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter exists only once initTracksListView has run. Redrawing it shows download
		// states that changed while the page was in the background.
		if( tracksListAdapter != null ) {
			try {
				tracksListAdapter.notifyDataSetChanged();
			} catch (Throwable t) {
				ExceptionUtils.caughtThrowable(t, "AlbumPage.onResume");
			}
		}
		// Matched by the removal in onPause, so the manager holds the page only while it is
		// resumed.
		DownloadQueueManager.getInstance().addDownloadListener(this);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DownloadQueueManager.getInstance().removeDownloadListener(this);	
	}
	
	protected void postLoadAlbumMetaInfo() {
		// An error is shown only when there is neither a cached album nor an id. A missing album
		// that still has an id is fetched by LoadAlbum, because notAllTracksLoaded is true for a
		// null album.
		if( album == null && (albumId == null || albumId.length() == 0) ) {
			AlertDialog alert = new AlertDialog.Builder(this).
					   setTitle(_context.getString(R.string.title_error)).setMessage(
							   _context.getString(R.string.text_error_loading_album)).setNeutralButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int wich) { finish(); } }).create();
			alert.show();
		}
		else {
			String filter = this.getIntent().getStringExtra("filterType");
			
			// The downloads and library filters always go through LoadAlbum; for downloads
			// the track list is then taken from the local database.
			if( notAllTracksLoaded(filter) || ( filter != null && filter.equals("MY_DOWNLOADS") ) ||
					( filter != null && filter.equals("MY_LIBRARY") ) ) {				
				// The arguments are ignored by doInBackground, which reads everything it needs
				// from the page.
				new LoadAlbum().execute(null, null, null);
			}
			else {
				initAfterLoadingAlbumMetaInfo();
			}
		}
	}
	
	/**
	 * True when the tracks must be fetched. For example, trackCount 12 with only 5 tracks loaded
	 * gives true. A trackCount of 0 with some tracks present gives false only under the downloads
	 * filter, since that list comes from the database anyway.
	 */
	protected boolean notAllTracksLoaded(String filter) {
		boolean showingMyDownloads = (filter != null && filter.equals("MY_DOWNLOADS") );
		return ( album == null || 
				album.getTracks() == null ||
				album.getTracks().length == 0 ||
				(album.getTrackCount() == 0 && !showingMyDownloads) ||
				album.getTracks().length < album.getTrackCount() ) ;
	}
	
	protected void initAlbumDetailControls() {
		albumDetailView = (LinearLayout) findViewById(com.belretro.android.R.id.album_detail_view);
		albumArtImageView = (ImageView) findViewById(R.id.album_art_image_view);
		// The art size follows the screen. A width of 800 or more gets 800 by 800. Otherwise a
		// height above 480 gets 280, so a 720 by 1280 screen gets 280 and a 320 by 480 screen gets
		// 230.
		if( this.getDisplayWidth() >= 800 ) {
			CachedContentService.populateAlbumArt(this, handler, albumArtImageView, albumId, 800, 800, false);
		}
		else if( this.getDisplayHeight() > 480 ) {
			CachedContentService.populateAlbumArt(this, handler, albumArtImageView, albumId, 280, 280, false);			
		}
		else {
			CachedContentService.populateAlbumArt(this, handler, albumArtImageView, albumId, 230, 230, false);
		}
		playAlbumButton = (Button) findViewById(com.belretro.android.R.id.play_album_button);
		optionsAlbumButton = (Button) findViewById(com.belretro.android.R.id.options_album_button);
	}
	
	protected void initTabControl() {
		albumTab = (Button) findViewById(com.belretro.android.R.id.album_tabs_album_button);
		songsTab = (Button) findViewById(com.belretro.android.R.id.album_tabs_songs_button);
		moreTab = (Button) findViewById(com.belretro.android.R.id.album_tabs_more_button);
		albumTabsFrame = (FrameLayout) findViewById(R.id.album_tabs_frame);
		
		// The detail view starts selected, which also takes the other two views out of the frame.
		setCurrentTabView(albumDetailView);
		
		albumTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrentTabView(albumDetailView);
			}			
		});
		
		songsTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrentTabView(albumTracksTab);
			}			
		});
		
		moreTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrentTabView(albumMoreView);
			}			
		});		
	}
	
	/**
	 * Adds the chosen view to the frame if it is not already there, styles the tabs, and then
	 * removes the other two views, so the frame ends up holding only the chosen one.
	 */
	protected void setCurrentTabView(View view) {
		if( albumTabsFrame.indexOfChild(view) == -1 ) {
			albumTabsFrame.addView(view);
		}
		
		if( view == albumDetailView ) {			
			songsTab.setBackgroundResource(R.drawable.tab_songs_off);
			albumTab.setBackgroundResource(R.drawable.tab_albums_on);
			moreTab.setBackgroundResource(R.drawable.tab_more_off);
		  	// Inactive tabs get light grey text and the active tab gets white; each branch below
		  	// follows the same pattern.
		  	moreTab.setTextColor(Color.parseColor("#D3D3D3"));
		  	albumTab.setTextColor(getResources().getColor(com.belretro.android.R.color.white));
		  	songsTab.setTextColor(Color.parseColor("#D3D3D3"));
		}
		else if( view == albumTracksTab ) {
			songsTab.setBackgroundResource(R.drawable.tab_songs_on);
			albumTab.setBackgroundResource(R.drawable.tab_albums_off);
			moreTab.setBackgroundResource(R.drawable.tab_more_off);
		  	moreTab.setTextColor(Color.parseColor("#D3D3D3"));
		  	albumTab.setTextColor(Color.parseColor("#D3D3D3"));
		  	songsTab.setTextColor(getResources().getColor(com.belretro.android.R.color.white));
		}
		else if( view == albumMoreView ) {
			songsTab.setBackgroundResource(R.drawable.tab_songs_off);
			albumTab.setBackgroundResource(R.drawable.tab_albums_off);
			moreTab.setBackgroundResource(R.drawable.tab_more_on);
		  	moreTab.setTextColor(getResources().getColor(com.belretro.android.R.color.white));
		  	albumTab.setTextColor(Color.parseColor("#D3D3D3"));
		  	songsTab.setTextColor(Color.parseColor("#D3D3D3"));
		}
		
		// The removals come after the add, so switching tabs never leaves the frame empty in
		// between.
		if( view != albumDetailView && albumTabsFrame.indexOfChild(albumDetailView) != -1) {
			albumTabsFrame.removeView(albumDetailView);
		}
		if( view != albumTracksTab && albumTabsFrame.indexOfChild(albumTracksTab) != -1 ) {
			albumTabsFrame.removeView(albumTracksTab);
		}
		if( view != albumMoreView && albumTabsFrame.indexOfChild(albumMoreView) != -1 ) {
			albumTabsFrame.removeView(albumMoreView);
		}
	}
	
	/**
	 * Needs a non-null album with its tracks loaded, so it is called only from
	 * initAfterLoadingAlbumMetaInfo.
	 */
	protected void initTracksListView() {
		tracksListAdapter = new SearchResultsListAdapter(this, handler, 
	            this.getDownloadQueueManager(), this.getPlayQueueService());
		tracksListAdapter.setListView(albumTracksListView);
		// Tracks are shown numbered and without per-track art because they all share the album's
		// art.
		tracksListAdapter.setTracks(album.getTracksAsList());
		tracksListAdapter.setNumberTracks(true);
		tracksListAdapter.setShowTrackAlbumArt(false);
		albumTracksListView.setCacheColorHint(Color.TRANSPARENT);
		albumTracksListView.setAdapter(tracksListAdapter);
		albumTracksListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Hands the adapter to the superclass, which keeps it in its list of memory-reducing
		// adapters.
		super.addMemoryReducingListAdapter(tracksListAdapter);
		GenericResultEventListenerUtils.addTrackClickListener(albumTracksListView, handler, album.getTracksAsList(), this, 
	            this.getPlayQueueService(), this.getDownloadQueueManager());			
	}
	
	protected void initMoreControls() {
		albumMoreView = (LinearLayout) findViewById(com.belretro.android.R.id.album_more_view);
		moreByArtistRow = (LinearLayout) findViewById(com.belretro.android.R.id.more_by_artist_row);
		moreByArtistTextView = (TextView) findViewById(com.belretro.android.R.id.more_by_artist_text_view);
	}
	
	/**
	 * Wires the buttons and the list once the album is known. The whole body is guarded, so a
	 * failure such as a null album is logged instead of crashing the page.
	 */
	protected void initAfterLoadingAlbumMetaInfo() {
		try {
			super.setNavBarTitle(album.getAlbumName());
			final AlbumPage page = this;
			
			// Play album button
			playAlbumButton.setOnClickListener(new View.OnClickListener() {
	            
	            public void onClick(View arg0) {
	            	// Tapping the button is ignored while a previous tap is still queueing tracks,
	            	// and also when the album has no id.
	            	if (!isAddingAllSongs && album.getAlbumId()!=null) {
	            		isAddingAllSongs = true;
	            		// Read on the UI thread so the offline check below can decide before any
	            		// thread is started.
	            		final List<Track> tracks = DBManager.getOfflineTracksForAlbum(album);
	            		// Playback is refused only when all three hold: there is no connection,
	            		// the album is not marked as downloaded, and it has no offline tracks.
	            		if (!ConnectivityUtils.isConnected(_context) && 
	            				!DBManager.isAlbumOfflineAndDownloaded(album.getAlbumId()) &&
	            				tracks.isEmpty()) {
	    					showAlert(
	    					        _context.getString(R.string.title_connection_required), _context.getString(R.string.text_stream_album_when_connected));
	    					isAddingAllSongs = false;
	            			
	            		} else {
	            			// On the worker thread, a disconnected page whose offline tracks do
	            			// not cover the whole album asks the user before queueing only those
	            			// tracks. Otherwise the full track list is queued and the page closes.
	            			new Thread(new Runnable() {
			        	    	public void run() {
			        	    		if (!ConnectivityUtils.isConnected(_context) &&
			        	    				tracks.size() != album.getTracksAsList().size()) {
			        	    			handler.post(new Runnable() {
			        	    				@Override
			        	    				public void run() {
			        	    					AlertDialog alert = new AlertDialog.Builder(page).
				        	    						   setTitle(_context.getString(R.string.title_connection_required)).setMessage(
				        	    								   _context.getString(R.string.text_only_adding_offline_tracks)).setNeutralButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
				        	    							           public void onClick(DialogInterface dialog, int wich) {
				        	    							        	   // Track numbers are filled in before sorting, so the
				        	    							        	   // partial queue follows disc and track order.
				        	    							        	   OfflineTrackUtils.populateOfflineTrackNumbersIfMissing(page, tracks);
					        	    								       SortUtils.sortTracksByItemAndDiscNumber(tracks);
					        	    								       getPlayQueueService().addTracksToQueue(tracks, true);
						        	    						   			isAddingAllSongs = false;
						        		                            		handler.post(new Runnable() {
							    	    									public void run() {
							    	    										PlayQueue.alreadyStartingPlayback = true;
							    	    										Intent intent = new Intent(page, PlayQueue.class);
					  												  			startActivity(intent);
							    	    									}
							    								        });
						  												  	// Log analytics event
						                            		        Map<String, String> params = new HashMap<String, String>();
						                            		        params.put("Type", "Album");
						                            		        AnalyticsUtils.logEvent("Added To Queue", params);
				        	    							           } }).create();
				        	    						   alert.show();
			        	    				}
			        	    			});
			        	    		}
			        	    		else {
						        	    // Reached when connected, or when every track is available
						        	    // offline, so the whole album list is queued.
						        	    getPlayQueueService().addTracksToQueue(album.getTracksAsList(), true);
							    		isAddingAllSongs = false;
										currentInstance.handler.post(new Runnable() {
											public void run() {
					  												  		PlayQueue.alreadyStartingPlayback = true;
					  												  		Intent intent = new Intent(page, PlayQueue.class);
					  												  		startActivity(intent);
									}
		        						});
					  												  	// Log analytics event
		                            		Map<String, String> params = new HashMap<String, String>();
		                            		params.put("Type", "Album");
		                            		AnalyticsUtils.logEvent("Added To Queue", params);
		                            	
					  												  		// Closes the album page after PlayQueue is posted to
					  												  		// open, so going back from the queue does not return
					  												  		// here.
					  												  		currentInstance.finish();	    	
			        	    	}
			        	    	}
			        	    	
			        	    	}).start();
	            		}
	            	}
	            }
	        });
			
			// Initialize the track list and the items within it
			this.initTracksListView();
			
			// Options album button
			optionsAlbumButton.setOnClickListener(new View.OnClickListener() {
				
	            public void onClick(View arg0) {
	            	 PlayableItemActionSheet actionSheet = new PlayableItemActionSheet();
	            	 actionSheet.showActionSheet(_context, album, tracksListAdapter, getDownloadQueueManager(), getPlayQueueService());
	            }
	        });
			
			// More by artist
			if( album != null && album.getArtistName() != null ) {
				// If the album has no artist name, the label keeps its layout text.
				moreByArtistTextView.setText(
						String.format(_context.getString(R.string.label_more_by), album.getArtistName()));				
			}
			
			// Click on 'more by' to go to the associated artist page.
			moreByArtistRow.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					Intent intent = new Intent(page, ArtistPage.class);
					intent.putExtra("artistId", album.getArtistId());
	            	startActivity(intent);
				}					            
			});
			
			// Fetch the album's artist in the background.
			Thread thread = new Thread(new Runnable() {
	        	
	        	public void run() {
	        		RestAdapterProxy.getArtist(album.getArtistId());
	        	}
			});
	        thread.start();
		}
		catch( Throwable t ) {
			ExceptionUtils.caughtThrowable(t, "AlbumPage.initAfterLoadingAlbumMetaInfo");
		}
	}
	
	/**
	 * Has an effect only under the downloads filter. It rebuilds the list from the database the
	 * same way LoadAlbum does, and needs tracksListAdapter to exist already.
	 */
	public void refreshDownloadedTrackList() {
		String filter = this.getIntent().getStringExtra("filterType");
		if( filter != null && filter.equals("MY_DOWNLOADS") ) {
			List<Track> offlineTracks = DBManager.getOfflineTracksForAlbum(album);
			OfflineTrackUtils.populateOfflineTrackNumbersIfMissing(this, offlineTracks);
			SortUtils.sortTracksByItemAndDiscNumber(offlineTracks);
			album.setTracks(offlineTracks);
			tracksListAdapter.setTracks(album.getTracksAsList());
		}
	}
	
	/**
	 * The redraw is posted to the handler so it runs on the UI thread. It happens only when the
	 * finished track's row is on screen: with rows 3 to 10 visible, index 7 redraws and index 15
	 * does not, because that row will be bound fresh when scrolled into view.
	 */
	public void downloadComplete(OfflineTrack offlineTrack) {
		try {
			if( tracksListAdapter != null ) {
				int index = tracksListAdapter.getViewableIndexOfTrack(offlineTrack.getTrack());
				if( index != -1 && index >= albumTracksListView.getFirstVisiblePosition() && index <= albumTracksListView.getLastVisiblePosition() ) {
					handler.post(new Runnable() { public void run() { tracksListAdapter.notifyDataSetChanged(); } } );
				}	
			}
		} catch (Throwable t) {
			ExceptionUtils.caughtThrowable(t, "AlbumPage.downloadComplete");
		}
	}
	
	/**
	 * The page reacts only to completed downloads, so the other callbacks do nothing.
	 */
	public void downloadProgress(OfflineTrack offlineTrack, int progress) { }
	public void startedDownload(OfflineTrack offlineTrack) { }
	public void downloadsPaused() { }
	
	/**
	 * onPreExecute shows a loading dialog on the UI thread, doInBackground loads the album, and
	 * onPostExecute either initializes the page or shows an error that closes it.
	 */
	class LoadAlbum extends AsyncTask<Object, Void, Boolean> {
        
        private static final String TAG = "BrowseCharts.FetchCharts";
        
        public ProgressDialog loadingDialog;
        

        protected void onPreExecute() {
            super.onPreExecute();

            // No dialog is made for a finishing page, so loadingDialog can stay null.
            // onPostExecute checks for that before dismissing.
            if( !AlbumPage.this.isFinishing() ) {
                this.loadingDialog = new ProgressDialog(AlbumPage.this);
                this.loadingDialog.setMessage("Loading...");
                this.loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        boolean processed = false;
                        // Back closes only the dialog. The task keeps running and onPostExecute
                        // still initializes the page.
                        if(keyCode == KeyEvent.KEYCODE_BACK) {
                            loadingDialog.dismiss();
                            processed = true;
                        }
                        return processed;
                    };
                });
                this.loadingDialog.show();
            }
            
        }

        /**
         * Once the album has been loaded, dismiss the loading dialog and
         * initialize the page, or show an error if loading failed.
         *
         * @param result Whether the album was loaded.
         */
        protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
			try {
				// Dismissing a dialog whose activity window is already gone throws
				// IllegalArgumentException, which is caught here so the result can still be
				// handled.
				if (this.loadingDialog != null && this.loadingDialog.isShowing()){
						this.loadingDialog.dismiss();
				}
			} catch (IllegalArgumentException iae) {
				Log.e("AlbumPage", "Dismiss Dialog of already finished activity. Caught the exception, no issues.");
			}
        	
            // On success the page is wired with the album that doInBackground stored. AsyncTask
            // makes that write visible here on the UI thread.
            if( result == true ) {
            	try {
            		AlbumPage.this.initAfterLoadingAlbumMetaInfo();
				} catch (Throwable t) {
					ExceptionUtils.caughtThrowable(t, "AlbumPage.LoadAlbumAsyncTask.initAfterLoadingAlbumMetaInfo");
				}
            }
            else if( !AlbumPage.this.isFinishing() ) {
            	AlertDialog alert = new AlertDialog.Builder(AlbumPage.this).
 					   setTitle(_context.getString(R.string.title_error)).setMessage(
 							   _context.getString(R.string.text_error_loading_album)).setNeutralButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
 						           public void onClick(DialogInterface dialog, int wich) { finish(); } }).create();
 				alert.show();
            }
        }

        /**
         * Load the album and its tracks in a background thread.
         *
         * @param params Unused.
         * @return False if the album could not be loaded, true otherwise.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
        	
        	// Reads the filter again here because postLoadAlbumMetaInfo does not pass it to the
        	// task.
        	String filter = AlbumPage.this.getIntent().getStringExtra("filterType");
        	boolean showingMyDownloads = (filter != null && filter.equals("MY_DOWNLOADS") );
        	// An incomplete album is fetched first, and a null result ends the load as a failure.
        	if( notAllTracksLoaded(filter) ) {
				album = RestAdapterProxy.getAlbumWithTracks(albumId);
				if( album == null ) {
					return false;
				}
        	}
        	
        	// When filter is on downloads, then make the updates to track details from the local database.
        	if( showingMyDownloads ) {
        		// Even an album that came complete from the cache has its tracks replaced by the
        		// downloaded ones, so the list shows only what is stored on the device.
        		List<Track> offlineTracks = DBManager.getOfflineTracksForAlbum(album);
    			OfflineTrackUtils.populateOfflineTrackNumbersIfMissing(AlbumPage.this, offlineTracks);
    			SortUtils.sortTracksByItemAndDiscNumber(offlineTracks);
    			album.setTracks(offlineTracks);
        	}
        	else {
        		// Outside the downloads filter, the album is fetched again from the server even
        		// when it is already complete. A null result fails like the first fetch.
        		album = RestAdapterProxy.getAlbumWithTracks(albumId);
        		if( album == null ) {
        			return false;
        		}
        	}
        	
            return true;
        }
    }
	
}
