package com.belretro.android.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;

import com.belretro.android.R;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.MyLibrarySongs;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.LoginUtils;
import com.belretro.android.util.Preferences;
import com.belretro.android.util.SortUtils;
import com.belretro.android.util.VariousArtistUtils;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.PaginationResultInfo;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the SearchResultsListAdapter that shows any type of search results
 * based on result type code
 */
public class GenericResultListAdapter extends SearchResultsListAdapter {
		
	// Search Results Types (for Search Results, You may need different Adapters)
	
	// Downloaded Offline Asset By Page Result Types
	public static final int RESULT_TYPE_MY_DOWNLOADS_ARTISTS = 1;
	public static final int RESULT_TYPE_MY_DOWNLOADS_ALBUMS = 2;
	public static final int RESULT_TYPE_MY_DOWNLOADS_SONGS = 3;
	public static final int RESULT_TYPE_MY_DOWNLOADS_PLAYLISTS = 4;
	public static final int RESULT_TYPE_MY_DOWNLOADS_QUEUE = 5;
	public static final int RESULT_TYPE_MY_DOWNLOADS_ARTIST_ALBUMS = 6;
	public static final int RESULT_TYPE_MY_DOWNLOADS_ARTIST_SONGS = 7;
	
	// Account Data Result Types
	public static final int RESULT_TYPE_MY_LIBRARY_ARTISTS = 10;
	public static final int RESULT_TYPE_MY_LIBRARY_ALBUMS = 11;
	public static final int RESULT_TYPE_MY_LIBRARY_SONGS = 12;
	public static final int RESULT_TYPE_MY_LIBRARY_PLAYLISTS = 13;
	public static final int RESULT_TYPE_MY_LIBRARY_ARTIST_ALBUMS = 14;
	public static final int RESULT_TYPE_MY_LIBRARY_ARTIST_SONGS = 15;
	
	// New release Result Types
	public static final int RESULT_TYPE_BROWSE_NEW_RELEASES = 20;
	
	// Charts Result Types
	public static final int RESULT_TYPE_BROWSE_CHARTS_ARTISTS = 21;
	public static final int RESULT_TYPE_BROWSE_CHARTS_ALBUMS = 22;
	public static final int RESULT_TYPE_BROWSE_CHARTS_SONGS = 23;
	
	// Editors Picks Result Types
	public static final int RESULT_TYPE_BROWSE_EDITORS_PICKS = 24;
	
	// Mogger Playlists Result Types
	public static final int RESULT_TYPE_BROWSE_MOGGER_PLAYLISTS = 25;
	public static final int RESULT_TYPE_BROWSE_MY_PLAYLISTS = 26;
	
	// Just For You Result Types
	public static final int RESULT_TYPE_BROWSE_JUST_FOR_YOU = 27;
	
	// Artist Data Result Types
	public static final int RESULT_TYPE_ARTIST_ALBUMS = 30;
	public static final int RESULT_TYPE_ARTIST_SONGS = 31;
	public static final int RESULT_TYPE_ARTIST_PLAYLISTS = 32;
	public static final int RESULT_TYPE_ARTIST_SIMILAR_ARTISTS = 35;
		
	// Class Level Variables	
	public enum SortType{SORT_BY_DATE, SORT_BY_AZ, SORT_BY_TOP}

	private AlertDialog alertDialog;
	private ProgressDialog dialog;
	private Context _context;
	private String forArtistId;
	private String forArtistName;
	private String searchQuery = null;
	private SortType sortType = SortType.SORT_BY_DATE;
	private int retries = 0;
	/**
	 * Extra attempts allowed after a failed fetch; see the check in onPostExecute.
	 */
	private int MAX_RETRIES = 2;
	/**
	 * Delay in milliseconds before each retry.
	 */
	private int RETRY_DELAY = 3000;

	/**
	 * Constructor
	 * 
	 * Constructor for Account Level Results and Featured Content
	 * 
	 * @param context The Parent Activity
	 * @param handler The Handler
	 * @param resultType The Result Type (See Constants in this Class)
	 * @param listView The ListView 
	 * @param downloadQueueManager The Download Manager
	 * @param playQueueService The Play QueueService
	 */
	public GenericResultListAdapter(BaseActivity context, Handler handler, int resultType, 
			ListView listView, DownloadQueueManager downloadQueueManager, PlayQueueService playQueueService) {		
		// Each constructor loads data immediately, so resultType, listView and any artist or query
		// fields must be set before loadDataForResultType runs.
		super(context, handler, downloadQueueManager, playQueueService);
		_context = context;
		this.resultType = resultType;
		this.listView = listView;
		
		// Retrieve Data from the Database
		loadDataForResultType();	
	}
	
	/**
	 * Constructor
	 * 
	 * Constructor for Artist Level Results
	 * 
	 * @param context The Parent Activity
	 * @param handler The Handler
	 * @param resultType The Result Type (See Constants in this Class)
	 * @param listView The ListView 
	 * @param downloadQueueManager The Download Manager
	 * @param playQueueService The Play QueueService
	 * @param forArtistId The Artist ID that Results Represent
	 * @param forArtistName The Artist Name for Results
	 */
	public GenericResultListAdapter(BaseActivity context, Handler handler, int resultType, 
			ListView listView, DownloadQueueManager downloadQueueManager, 
			PlayQueueService playQueueService, String forArtistId, String forArtistName) {		
		super(context, handler, downloadQueueManager, playQueueService);
		_context = context;
		this.resultType = resultType;
		this.listView = listView;
		this.forArtistId = forArtistId;
		this.forArtistName = forArtistName;
		
		// Retrieve Data from the Database
		loadDataForResultType();	
	}
	
	/**
	 * Constructor
	 * 
	 * Constructor for Artist Level Results for My Downloads 
	 * 
	 * @param context The Parent Activity
	 * @param handler The Handler
	 * @param resultType The Result Type (See Constants in this Class)
	 * @param listView The ListView 
	 * @param downloadQueueManager The Download Manager
	 * @param playQueueService The Play QueueService
	 * @param forArtistId The Artist ID that Results Represent
	 * @param forArtistName The Artist Name for Results
	 * @param searchQuery The Search Query to Filter Results By
	 */
	public GenericResultListAdapter(BaseActivity context, Handler handler, int resultType, 
			ListView listView, DownloadQueueManager downloadQueueManager, 
			PlayQueueService playQueueService, String forArtistId, String forArtistName, String searchQuery) {		
		// This constructor also sets searchQuery before loading, so the first load is already
		// filtered; setSearchQuery alone does not reload.
		super(context, handler, downloadQueueManager, playQueueService);
		_context = context;
		this.resultType = resultType;
		this.listView = listView;
		this.forArtistId = forArtistId;
		this.forArtistName = forArtistName;
		this.searchQuery = searchQuery;
		
		// Retrieve Data from the Database
		loadDataForResultType();	
	}
	
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}
	
	protected String getSearchQuery() {
		return searchQuery;
	}
	
	/*
	 * This method gets search results from the database or the server depending on the Result Type
	 * 
	 */
	public void loadDataForResultType() {
		
		// Load the Data for the Result Type
		switch(resultType) {
		case RESULT_TYPE_MY_DOWNLOADS_ARTISTS:
			
			// Handle Search Query if Applicable
			if (searchQuery != null && searchQuery.length() > 0) { 
				this.artists = DBManager.getOfflineArtists(searchQuery);	
			} else {
				this.artists = DBManager.getOfflineArtists();
			}
			
			// Set No Results Message (Shown if Empty)
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_downloaded_artists));
			
			// Add Event Listener 
			GenericResultEventListenerUtils.addArtistClickListener(listView, handler, 
					this.artists, context, GenericResultEventListenerUtils.FILTER_TYPE_MY_DOWNLOADS, 1);
			
			break;
		case RESULT_TYPE_MY_DOWNLOADS_ALBUMS:
			
			// Handle Search Query if Applicable
			if (searchQuery != null && searchQuery.length() > 0) { 
				this.albums = DBManager.getOfflineAlbums(searchQuery);	
			} else {
				this.albums = DBManager.getOfflineAlbums();
			}
			
			// Set No Results Message (Shown if Empty)
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_downloaded_albums));
			
			// Add Event Listener 
			GenericResultEventListenerUtils.addAlbumClickListener(listView, handler, 
					this.albums, context, GenericResultEventListenerUtils.FILTER_TYPE_MY_DOWNLOADS, 1);
			
			break;
		case RESULT_TYPE_MY_DOWNLOADS_SONGS:
			
			// Handle Search Query if Applicable
			if (searchQuery != null && searchQuery.length() > 0) { 
				this.tracks = DBManager.getOfflineTracksAsTracks(searchQuery);	
			} else {
				this.tracks = DBManager.getOfflineTracksAsTracks();
			}
			
			// Set No Results Message (Shown if Empty)
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_downloaded_songs));
			
			// Add Event Listener 
			GenericResultEventListenerUtils.addTrackClickListener(listView, handler, 
					this.tracks, context, playQueueService, downloadQueueManager, 1);			
			
			break;
		case RESULT_TYPE_MY_DOWNLOADS_PLAYLISTS:
			
			// Handle Search Query if Applicable
			if (searchQuery != null) { 
				this.playlists = DBManager.getOfflinePlaylists(searchQuery);	
			} else {
				this.playlists = DBManager.getOfflinePlaylists();
			}
			
			// Set No Results Message (Shown if Empty)
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_downloaded_playlists));
		
			// Add Event Listener 
			GenericResultEventListenerUtils.addPlaylistClickListener(listView, handler, 
					this.playlists, context, GenericResultEventListenerUtils.FILTER_TYPE_MY_DOWNLOADS, downloadQueueManager, 1);
			
			break;
		case RESULT_TYPE_MY_DOWNLOADS_QUEUE:
						
			// Set No Results Message (Shown if Empty)
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_songs_in_download_queue));
			
			// EVENT LISTENER NOT NEEDED FOR DOWNLOAD QUEUE
			
			// GET DATA
			this.tracks = DBManager.getDownloadQueueAsTracks();
			
			break;
		case RESULT_TYPE_MY_DOWNLOADS_ARTIST_ALBUMS:
			
			// Handle Search Query if Applicable
			if (searchQuery != null && searchQuery.length() > 0) { 
				this.albums = DBManager.getOfflineAlbumsForArtist(forArtistId, forArtistName, searchQuery);	
			} else {
				this.albums = DBManager.getOfflineAlbumsForArtist(forArtistId, forArtistName);
			}
			
			// Set No Results Message (Shown if Empty)
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_downloaded_albums_artist));
			
			// Add Event Listener 
			GenericResultEventListenerUtils.addAlbumClickListener(listView, handler, 
					this.albums, context, GenericResultEventListenerUtils.FILTER_TYPE_MY_DOWNLOADS, 1);
			
			break;
		case RESULT_TYPE_MY_DOWNLOADS_ARTIST_SONGS:
			
			// Handle Search Query if Applicable
			if (searchQuery != null) { 
				this.tracks = DBManager.getOfflineTracksForArtist(forArtistId, forArtistName, searchQuery);	
			} else {
				this.tracks = DBManager.getOfflineTracksForArtist(forArtistId, forArtistName);
			}
			
			// Set No Results Message (Shown if Empty)
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_downloaded_songs_artist));

			// Add Event Listener 
			GenericResultEventListenerUtils.addTrackClickListener(listView, handler, 
					this.tracks, context, playQueueService, downloadQueueManager, 1);			
			
			break;
		case RESULT_TYPE_MY_LIBRARY_ARTISTS:
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage("No Favorite Artists");
			
			// Ensure connectivity
			if (!ConnectivityUtils.isConnected(_context)){
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_favorite_artists_when_connected));
				break;
			}

			new FetchStuff().execute("getArtistBookmarks", null, null);
			
			break;
		case RESULT_TYPE_MY_LIBRARY_ALBUMS:
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_favorite_albums));
			
			// Ensure connectivity
			if (!ConnectivityUtils.isConnected(_context)){		
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_favorite_albums_when_connected));
				break;
			}
						
			new FetchStuff().execute("getAlbumBookmarks", null, null);
						
			break;
		case RESULT_TYPE_MY_LIBRARY_SONGS:
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(context.getString(R.string.text_no_favorite_songs));
			
			// Ensure connectivity
			if (!ConnectivityUtils.isConnected(_context)){
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_favorite_songs_when_connected));
				break;
			}
		    
			new FetchStuff().execute("getTrackBookmarks", null, null);
			
			break;
		case RESULT_TYPE_MY_LIBRARY_PLAYLISTS:
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_favorite_playlists));
			
			// Ensure connectivity
			if (!ConnectivityUtils.isConnected(_context)){
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_favorite_playlists_when_connected));
				break;
			}
		    
			new FetchStuff().execute("getPlaylistBookmarks", null, null);
			
			break;
		case RESULT_TYPE_MY_LIBRARY_ARTIST_ALBUMS:
			
			// When not connected the alert is shown and no fetch starts, so the lists keep
			// whatever they held.
			if (!ConnectivityUtils.isConnected(_context)){
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_favorite_artist_albums_when_connected));
				break;
			}
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_favorite_albums_for_artist));
			
			new FetchStuff().execute("getArtistAlbumBookmarks", forArtistId, null);
			
			break;
		case RESULT_TYPE_MY_LIBRARY_ARTIST_SONGS:
			
			if (!ConnectivityUtils.isConnected(_context)) {
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_favorite_artist_songs_when_connected));
				break;
			}
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_favorite_songs_for_artist));
			
		    new FetchStuff().execute("getArtistTrackBookmarks", forArtistId, null);
			
			break;
		case RESULT_TYPE_BROWSE_NEW_RELEASES:
			
			// Ensure connectivity
			if (!ConnectivityUtils.isConnected(_context)) { 
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_new_releases_when_connected));
				break;
			}
			
			new FetchStuff().execute("getNewReleasesCharts", null, null);
			
			break;
		// The charts result types are not loaded by this adapter; constructing it with one of them
		// throws from the constructor.
		case RESULT_TYPE_BROWSE_CHARTS_ARTISTS:
			// SHOULD NOT HAPPEN IN TAB
			throw new RuntimeException("This shouldn't happen in GenericResultListAdapter!");
		case RESULT_TYPE_BROWSE_CHARTS_ALBUMS:
			// SHOULD NOT HAPPEN IN TAB
			throw new RuntimeException("This shouldn't happen in GenericResultListAdapter!");
		case RESULT_TYPE_BROWSE_CHARTS_SONGS:
			// SHOULD NOT HAPPEN IN TAB
			throw new RuntimeException("This shouldn't happen in GenericResultListAdapter!");
		// Editors picks starts its fetch with no connectivity check and no no-results message; a
		// failure there goes through the retry path instead of the connection alert.
		case RESULT_TYPE_BROWSE_EDITORS_PICKS:
			
			new FetchStuff().execute("getEditorPicks", null, null);
			
			break;
		case RESULT_TYPE_BROWSE_MOGGER_PLAYLISTS:
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_created_playlists));
		    
			// Ensure connectivity
			if (!ConnectivityUtils.isConnected(_context)){
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_mogger_playlists_when_connected));
				break;			
			}		
		
			new FetchStuff().execute("getMoggerPlaylists", null, null);
			
			break;
		case RESULT_TYPE_BROWSE_MY_PLAYLISTS:
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_created_playlists));
			
			// Ensure connectivity
			if (!ConnectivityUtils.isConnected(_context)){
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_playlists_when_connected));
				break;			
			}
		
			new FetchStuff().execute("getMyPlaylists", null, null);		
			
			break;
		case RESULT_TYPE_BROWSE_JUST_FOR_YOU:
			
			// Ensure connectivity
			if (!ConnectivityUtils.isConnected(_context)){
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_just_for_you_when_connected));
				break;		
			}
			
			new FetchStuff().execute("getJustForYou", null, null);
			
			break;
		case RESULT_TYPE_ARTIST_ALBUMS:

			// For the various-artists entry no fetch is made and an empty list is shown with the
			// too-many-results message.
			if (VariousArtistUtils.isVariousArtist(forArtistId, forArtistName)) {
				
				// Show No Results Message
				this.setShowNoResultsMessage(true);
				this.setNoResultsMessage(_context.getString(R.string.text_too_many_results));
				albums = new ArrayList<Album>();
				// This notifyDataSetChanged runs from inside loadDataForResultType; it does not
				// recurse because RESULT_TYPE_ARTIST_ALBUMS is not one of the types that reload on
				// notify.
				notifyDataSetChanged();				
			} else {
				
				// Ensure connectivity
				if (!ConnectivityUtils.isConnected(_context)) {
					showAlert(_context.getString(R.string.title_connection_required), 
							_context.getString(R.string.text_artist_albums_when_connected));
					break;		
				}

				this.setShowNoResultsMessage(true);
				this.setNoResultsMessage(_context.getString(R.string.text_no_albums_for_artist));
				
				// Get User Set Sort Option
				try {
					// A stored value outside the SortType range (none stored gives -1) falls back to
					// SORT_BY_TOP, as the sort buttons of GenericResultListActivity do.
					int sortType = Preferences.getInt(_context, "searchArtistAlbumSortOrder");
					this.sortType = SortType.values()[sortType];
				} catch (ArrayIndexOutOfBoundsException e) {
					this.sortType = SortType.SORT_BY_TOP;
				}

				new FetchStuff().execute("getArtistAlbums", forArtistId, null, this.sortType);
			}
			break;
		case RESULT_TYPE_ARTIST_SONGS:
			
			// Ensure connectivity
			if (!ConnectivityUtils.isConnected(_context)){
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_artist_songs_when_connected));
				break;			
			}
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_songs_for_artist));
			
			new FetchStuff().execute("getArtistTracks", forArtistId, null);
			
			break;
		case RESULT_TYPE_ARTIST_PLAYLISTS:
			
			// Ensure connectivity
			if (!ConnectivityUtils.isConnected(_context)){
				showAlert(_context.getString(R.string.title_connection_required), 
						_context.getString(R.string.text_artist_playlists_when_connected));
				break;	
			}
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_playlists_artist));

			new FetchStuff().execute("getArtistPlaylists", forArtistId, null);
			
			break;
		// Similar artists also starts its fetch without a connectivity check.
		case RESULT_TYPE_ARTIST_SIMILAR_ARTISTS:
			
			this.setShowNoResultsMessage(true);
			this.setNoResultsMessage(_context.getString(R.string.text_no_similar_artists));
			
			new FetchStuff().execute("getSimilarArtists", forArtistId, null);
									
			break;
		}
		
		// Set Download Button Type
		switch(resultType) {
			case RESULT_TYPE_MY_DOWNLOADS_SONGS:
			case RESULT_TYPE_MY_DOWNLOADS_QUEUE:
				downloadButtonType = DOWNLOAD_BUTTON_TYPE_ALWAYS_EJECT;
				break;
			case RESULT_TYPE_BROWSE_NEW_RELEASES:
			default:
				break;
		}
	}
		
	protected void unableToFetchDataAlert() {

		// Don't show alert if we are already handling logged out alert.
		if (!LoginUtils.isShowingLoggedOutDialog()) {
			// Posted through the handler so the dialog work runs on the handler's thread, as the
			// alert is created from a UI Handler rather than the calling context.
			handler.post(new Runnable() {

				@Override
				public void run() {
					
					// DISMISSES ALERT DEFINED IN BASE ACTIVITY
					if (_context != null) {
						((BaseActivity)_context).dismissAlert();
						((BaseActivity)_context).showAlert(_context.getString(R.string.title_service_unavailable), 
								_context.getString(R.string.text_unable_fetch_data),true);
					}
				}//end run
			});//end r = new Runnable() 
		}//end if isshowing
	}//end unableToFetch()

	/**
	 * Keeps the dialog in alertDialog so the OK handler can dismiss it; a second call before OK
	 * replaces the reference to the first dialog.
	 */
	protected void showAlert(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(_context);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Acknowledging any connectivity alert also finishes the hosting activity, since
				// the list cannot be filled without a connection.
				alertDialog.dismiss();
				alertDialog = null;
				((BaseActivity)_context).finish();
			} 
		});
		
		alertDialog = alert.show();
	}
	
	
	/**
	 * Get the Title for the Result Type
	 * 
	 * @return The Title for the Result Type
	 */
	public String getTitleForResultType() {	
		// Every listed type overwrites this; unknown types get the blank-title string.
		String title = "";
		
		switch(this.resultType) { 
			case RESULT_TYPE_MY_DOWNLOADS_ARTISTS:
			case RESULT_TYPE_MY_LIBRARY_ARTISTS:
				title = _context.getString(R.string.title_my_artists);
				break;
			case RESULT_TYPE_MY_DOWNLOADS_ALBUMS:
			case RESULT_TYPE_MY_LIBRARY_ALBUMS:
			case RESULT_TYPE_MY_DOWNLOADS_ARTIST_ALBUMS:
			case RESULT_TYPE_MY_LIBRARY_ARTIST_ALBUMS:
				title = _context.getString(R.string.title_my_albums);
				break;
			case RESULT_TYPE_MY_DOWNLOADS_SONGS:
			case RESULT_TYPE_MY_DOWNLOADS_ARTIST_SONGS:
				title = _context.getString(R.string.title_my_songs);
				break;
			case RESULT_TYPE_MY_DOWNLOADS_PLAYLISTS:
			case RESULT_TYPE_MY_LIBRARY_PLAYLISTS:
				title = _context.getString(R.string.title_my_playlists);
				break;
			case RESULT_TYPE_MY_DOWNLOADS_QUEUE:
				title = _context.getString(R.string.title_download_queue);
				break;
			case RESULT_TYPE_MY_LIBRARY_SONGS:
			case RESULT_TYPE_MY_LIBRARY_ARTIST_SONGS:
				title = _context.getString(R.string.title_my_favorite_songs);
				break;
			case RESULT_TYPE_BROWSE_NEW_RELEASES:
				title = _context.getString(R.string.title_new_releases);
				break;
			case RESULT_TYPE_BROWSE_CHARTS_ARTISTS: // Handled in CHARTS TAB NOT HERE!
				title = _context.getString(R.string.title_charts);
				break;
			case RESULT_TYPE_BROWSE_CHARTS_ALBUMS: // Handled in CHARTS TAB NOT HERE!
				title = _context.getString(R.string.title_charts);
				break;
			case RESULT_TYPE_BROWSE_CHARTS_SONGS: // Handled in CHARTS TAB NOT HERE!
				title = _context.getString(R.string.title_charts);
				break;
			case RESULT_TYPE_BROWSE_EDITORS_PICKS:
				title = _context.getString(R.string.title_todays_albums);
				break;
			case RESULT_TYPE_BROWSE_MOGGER_PLAYLISTS:
				title = _context.getString(R.string.title_mogger_playlists);
				break;
			case RESULT_TYPE_BROWSE_MY_PLAYLISTS:
				title = _context.getString(R.string.title_my_playlists);
				break;
			case RESULT_TYPE_BROWSE_JUST_FOR_YOU:
				title = _context.getString(R.string.title_just_for_you);
				break;
			case RESULT_TYPE_ARTIST_ALBUMS:
				title = _context.getString(R.string.title_artist_albums);
				break;
			case RESULT_TYPE_ARTIST_SONGS:
				title = _context.getString(R.string.title_artist_songs);
				break;
			case RESULT_TYPE_ARTIST_PLAYLISTS:
				title = _context.getString(R.string.title_artist_playlists);
				break;
			case RESULT_TYPE_ARTIST_SIMILAR_ARTISTS:
				title = _context.getString(R.string.title_similar_artists);
				break;
			default:
				title = _context.getString(R.string.title_blank);
				break;
		}
		
		return title;
	}
	
	/*
	 * This method returns the first character for position for the fast scroller
	 */
	public char getFirstCharacterForPosition(int position) {
		// Returns the character 0 when no list has an item at position or the name is null; lists
		// are checked in the order tracks, albums, artists, playlists, so the first non-null list
		// covering the position wins.
		char c = 0;					
			if (tracks != null && position < tracks.size()) {
				Track track = tracks.get(position);
				if (track.getTrackName() != null) {
					// An empty name throws StringIndexOutOfBoundsException here, since only null
					// is checked.
					return track.getTrackName().charAt(0);
				}
			}
			if (albums != null && position < albums.size()) {
				Album album = albums.get(position);
				if (album.getAlbumName() != null) {
					return album.getAlbumName().charAt(0);
				}
			}
			if (artists != null && position < artists.size()) {
				Artist artist = artists.get(position);
				if (artist.getArtistName() != null) {
					return artist.getArtistName().charAt(0);
				}
			}
			if (playlists != null && position < playlists.size()) {
				Playlist playlist = playlists.get(position);
				if (playlist.getName() != null) {
					return playlist.getName().charAt(0);
				}
			}
		return c;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 * 
	 * This method refreshes data from the database if needed. It also tells
	 * the MyLibrarySongs activity to update its UI in case the number of total songs
	 * needs to be updated.
	 * 
	 */
	public void notifyDataSetChanged() {
		
		if (this.resultType == RESULT_TYPE_MY_DOWNLOADS_SONGS || 
			this.resultType == RESULT_TYPE_MY_DOWNLOADS_ALBUMS ||
			this.resultType == RESULT_TYPE_MY_DOWNLOADS_PLAYLISTS ||
			this.resultType == RESULT_TYPE_MY_DOWNLOADS_ARTIST_ALBUMS ||
			this.resultType == RESULT_TYPE_MY_DOWNLOADS_ARTIST_SONGS ||
			this.resultType == RESULT_TYPE_MY_DOWNLOADS_QUEUE) {
			
			// Offline result types are re-read from DBManager on every notify so the list reflects
			// downloads added or removed; loadDataForResultType does not call notifyDataSetChanged
			// for these types, so this does not recurse.
			loadDataForResultType();
		}
		
		// If handled in a MyLibrarySongs Activity, it tells the activity to update its UI
		if (_context != null && _context instanceof MyLibrarySongs) {
			((MyLibrarySongs) _context).updateUI();
		}
			
		// Notify that the data set has changed
		super.notifyDataSetChanged();
	}
	
	/**
	 * Get the View-able index of the passed in track
	 * 
	 * @param aTrack The track to find the index for
	 * @return The index that track appears in the list or -1 if not found
	 * 
	 * USED FOR AUTO-SCROLLING IN VIEW ALL DOWNLOADED SONGS
	 */
	public int getViewableIndexOfTrack(Track aTrack) { 
		
		// Returns the position of the first track whose id matches; indexOf relies on Track
		// equality and returns the first equal element.
		if (aTrack != null && tracks != null && tracks.size() > 0) {
			
			// Enumerate through tracks returning the index if found
			for (Track track: tracks) {
				// A track in the list with a null id throws NullPointerException here.
				if (track.getTrackId().equals(aTrack.getTrackId())) {
					return tracks.indexOf(track);
				}
			}
		}
	
		return -1;
	}
	

	/**
	 * Get the View-able index of the passed in albumId
	 * 
	 * @param albumId The Album Id
	 * @return The index that album appears in the list or -1 if not found
	 * 
	 * USED FOR AUTO-SCROLLING IN VIEW ALL DOWNLOADED ALBUMS
	 */
	public int getViewableIndexOfAlbumById(String albumId) {
		if (albums != null && !albums.isEmpty()) {
			// Enumerate through albums returning the index if found
			for (Album album : albums) {
				// albumId must be non-null, as equals is called on it; a null album id in the list
				// simply does not match.
				if (albumId.equals(album.getAlbumId())) {
					return albums.indexOf(album);
				}
			}
		}
		return -1;
	}
	
	public void setSortOption(SortType sortOption) {
		this.sortType = sortOption;
	}
	
	public SortType getSortOption() {
		return this.sortType;
	}
	
	/**
	 * Runs one API call named by its first parameter, with an optional id as the second and a
	 * SortType as the fourth; results are fetched into this task's lists and swapped into the
	 * adapter's lists on the UI thread, in onPostExecute.
	 */
	class FetchStuff extends AsyncTask<Object, Void, Boolean> { 
	    
	    private static final String TAG = "GenericResultListAdapter.FetchStuff";
	    String apiMethod = "";
	    String id = null;
	    SortType sortBy = SortType.SORT_BY_AZ;
	    public ProgressDialog loadingDialog; 
	    PaginationResultInfo info = null;
	    // Filled on the worker thread; they shadow the adapter's lists of the same names.
	    List<Album> albums;
	    List<Artist> artists;
	    List<Track> tracks;
	    List<Playlist> playlists;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        	        		        
	        // The progress dialog is only created for a live activity; when it is skipped
	        // loadingDialog stays null, which the dismiss in onPostExecute checks for.
	        if( _context != null && !((Activity) _context).isFinishing() ) { 
	        	loadingDialog = new ProgressDialog(_context);
	        	loadingDialog.setMessage("Loading...");
	        	loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
			            boolean handled;
			            // Back dismisses only the dialog; the background fetch keeps running and
			            // still updates the list when it completes.
			            if (keyCode == KeyEvent.KEYCODE_BACK) { 
			            	loadingDialog.dismiss();
			                handled = true; }
			            else {
			            	handled = false;
			            }
		                return handled;
					}
	        	});
	        	
	        	loadingDialog.show();	        	
		    }
	    }//end onPreExecute()
	    
	    /**
	     * Show More Results Button if Server Totals More
	     */
	    private <T> void setMoreResultsButton(List<T> tList, PaginationResultInfo moreInfo) { 
	    	
    		// A total of 0 is treated as unknown and still shows the button; otherwise the button
    		// is shown only when the server reports more items than were returned. Example: total
    		// 120 with 50 returned sets the cutoff to 50; total 50 with 50 returned shows nothing.
    		if( moreInfo != null && (moreInfo.total == 0 || moreInfo.total > tList.size())) { 
        		setShowMoreResultsButtonCutoffLength(tList.size());
        	} 
	    }
	    
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        
	        // The fetched list replaces the adapter's here, on the UI thread, before the notify.
	        if (albums != null) GenericResultListAdapter.this.albums = albums;
	        if (artists != null) GenericResultListAdapter.this.artists = artists;
	        if (tracks != null) GenericResultListAdapter.this.tracks = tracks;
	        if (playlists != null) GenericResultListAdapter.this.playlists = playlists;
	        
	        // The click listener must be attached before notifyDataSetChanged so the refreshed
	        // rows use the listener bound to the newly fetched list.
	        if( result ) {
	        	// Show the results based on the type.
	        	// You should do this first because you may do extra UI calls in the specific types
	            if( "getNewReleasesCharts".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addAlbumClickListener(listView, handler, 
	        				albums, context, null);
	            	setMoreResultsButton(albums, info);
	            } else if( "getEditorPicks".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addAlbumClickListener(listView, handler, 
	        				albums, context, null);
	            	setMoreResultsButton(albums, info);
	            } else if( "getArtistAlbums".equals(apiMethod) ){ 
	            	GenericResultEventListenerUtils.addAlbumClickListener(listView, handler, 
	        				albums, context, null);
	            	setMoreResultsButton(albums, info);
	            }else if( "getArtistAlbumBookmarks".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addAlbumClickListener(listView, handler, 
	        				albums, context, null);
	            	setMoreResultsButton(albums, info);
	            }else if( "getAlbumBookmarks".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addAlbumClickListener(listView, handler, 
	        				albums, context, null);
	            	setMoreResultsButton(albums, info);
	            } else if( "getJustForYou".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addAlbumClickListener(listView, handler, 
	        				albums, context, null);
	            	setMoreResultsButton(albums, info);
	            } else if( "getMyPlaylists".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addPlaylistClickListener(listView, handler, 
	        				playlists, context, null, downloadQueueManager);
	            	setMoreResultsButton(playlists, info);
	            } else if( "getMoggerPlaylists".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addPlaylistClickListener(listView, handler, 
	        				playlists, context, null, downloadQueueManager);
	            	setMoreResultsButton(playlists, info);
	            } else if("getPlaylistBookmarks".equals(apiMethod)) { 
	            	GenericResultEventListenerUtils.addPlaylistClickListener(listView, handler, 
	        				playlists, context, null, downloadQueueManager);
	            	setMoreResultsButton(playlists, info);
	            } else if( "getArtistPlaylists".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addPlaylistClickListener(listView, handler, 
	        				playlists, context, null, downloadQueueManager);
	            	setMoreResultsButton(playlists, info);
	            } else if( "getArtistTracks".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addTrackClickListener(listView, handler, 
	        				tracks, context, playQueueService, downloadQueueManager);
	            	setMoreResultsButton(tracks, info);
	            } else if( "getTrackBookmarks".equals(apiMethod) ){ 
	            	GenericResultEventListenerUtils.addTrackClickListener(listView, handler, 
	        				tracks, context, playQueueService, downloadQueueManager);
	            	setMoreResultsButton(tracks, info);
	            } else if( "getArtistTrackBookmarks".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addTrackClickListener(listView, handler, 
	        				tracks, context, playQueueService, downloadQueueManager);
	            	setMoreResultsButton(tracks, info);
	            } else if( "getSimilarArtists".equals(apiMethod) || "getArtistBookmarks".equals(apiMethod) ) { 
	            	GenericResultEventListenerUtils.addArtistClickListener(listView, handler, 
	        				artists, context, null);
	            	
	            	// If Type is Artist Albums, you may need to re-sort
	            	if( "getArtistAlbums".equals(apiMethod) ) { 
	            		SortUtils.sortArtists(artists);
	            	} 
	            	setMoreResultsButton(artists, info);
	            }
	        	
	        	// Notify Data Changed
	        	notifyDataSetChanged();
	        } else { 
	        	
	        	// retries starts at 0 and is only incremented inside the delayed runnable, so a
	        	// failing fetch is attempted MAX_RETRIES extra times (0 and 1 pass this check)
	        	// before the unavailable-data alert is shown; with RETRY_DELAY of 3000 ms that is
	        	// roughly six seconds of retrying.
	        	if (retries < MAX_RETRIES) { 
	        		
	        		// Scheduled Retry
	        		handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The counter is shared by every FetchStuff started from this adapter,
							// so a retry sequence for one call consumes the budget for any later
							// call; it is never reset on success.
							retries++;
							// The retry passes the sortBy captured by this task, so a re-fetch of
							// artist albums keeps the sort order of the failed attempt rather than
							// the adapter's current sortType.
							new FetchStuff().execute(apiMethod, id, null, sortBy);		
						}
					}, RETRY_DELAY);
	        	
	        	} else { 
	        		unableToFetchDataAlert();
	        	}
	           }
	        // Dismissing can throw IllegalArgumentException when the owning activity has already
	        // gone; it is caught and logged so onPostExecute completes.
	        try { 
	        	if (loadingDialog != null && loadingDialog.isShowing()) { 
	        		loadingDialog.dismiss();	
	        	}	        	
	        	
	        } catch (IllegalArgumentException e) { 
	        	Log.e("GenericResultListAdapter", "Dismiss Dialog of already finished activity. Caught the exception, no issues.");
	        }
	    }//end PE
	    
 

	    @Override
	    protected Boolean doInBackground(Object... params) {
	        // Any apiMethod not matched below leaves result false, which triggers the retry path
	        // in onPostExecute.
	        Boolean result = false;

	        // params[0] and params[1] must be present; every caller passes at least three values,
	        // with the third unused.
	        apiMethod = (String)params[0];
	        id = (String)params[1];
	        // Only callers passing four parameters set a sort; three-parameter calls keep the
	        // default SORT_BY_AZ, which only matters for getArtistAlbums.
	        if (params.length > 3 && params[3] != null) {
	        	sortBy = (SortType)params[3];
	        }

	        // Each branch assigns this task's own list fields, not the adapter's; onPostExecute
	        // swaps them into the adapter on the UI thread and then calls notifyDataSetChanged.
	        if( "getNewReleasesCharts".equals(apiMethod) ) { 
	        	albums = RestAdapterProxy.getNewReleases();
        		result = albums != null;
	        } else if( "getEditorPicks".equals(apiMethod) ) { 
	        	albums = RestAdapterProxy.getEditorsPicks();
				result = albums != null;	        			        	
	        }  else if( "getMyPlaylists".equals(apiMethod) ) { 
	        	playlists = RestAdapterProxy.getUserPlaylists();
				result = playlists != null;				        	
	        } else if( "getMoggerPlaylists".equals(apiMethod) ) { 
	        	playlists = RestAdapterProxy.getFeaturedPlaylists();
				result = playlists != null;				        	
	        } else if( "getArtistAlbums".equals(apiMethod) ) { 
	        	// If sortBy were none of the three values albums would stay null and result would
	        	// be false.
	        	if (sortBy == SortType.SORT_BY_AZ) { 
	        		// info is never created for getArtistAlbums, so on the first call it is null
	        		// here; the other paginated methods allocate a fresh PaginationResultInfo
	        		// first.
	        		albums = RestAdapterProxy.getArtistAlbums(id, "alpha", 0, info);
	        	} else if (sortBy == SortType.SORT_BY_DATE) { 
	        		albums = RestAdapterProxy.getArtistAlbums(id, "release", 0, info);
	        	} else if (sortBy == SortType.SORT_BY_TOP) { 
	        		albums = RestAdapterProxy.getArtistAlbums(id, "top", 0, info);
	        	}
	        	
	            result = albums != null;
	        } else if( "getArtistTracks".equals(apiMethod) ) { 
	        	info = new PaginationResultInfo();
	        	tracks = RestAdapterProxy.getArtistTracks(id, 0, info);
	            result = tracks != null;
	        } else if( "getArtistPlaylists".equals(apiMethod) ) { 
	        	info = new PaginationResultInfo();
				playlists = RestAdapterProxy.getArtistPlaylists(id, 0, info);
	            result = playlists != null;
	        } else if( "getSimilarArtists".equals(apiMethod) ) { 
	        	artists = RestAdapterProxy.getSimilarArtists(id);
	            result = artists != null;
	        } else if( "getArtistAlbumBookmarks".equals(apiMethod) ) { 
	        	info = new PaginationResultInfo();
	        	albums = RestAdapterProxy.getArtistAlbumBookmarks(id, 0, 0, info);
	        	result = albums != null;
	        } else if( "getArtistTrackBookmarks".equals(apiMethod) ) { 
	        	info = new PaginationResultInfo();
	        	tracks = RestAdapterProxy.getArtistTrackBookmarks(id, 0, 0, info);
	        	result = tracks != null;
	        } else if( "getArtistBookmarks".equals(apiMethod) ) {
	            info = new PaginationResultInfo();
	            artists = RestAdapterProxy.getArtistBookmarks(0, 0, info);
	            result = artists != null;
	        } else if( "getAlbumBookmarks".equals(apiMethod) ) { 
	        	info = new PaginationResultInfo();
	        	albums = RestAdapterProxy.getAlbumBookmarks(0, 0, info);
	        	result = albums != null;
	        } else if( "getPlaylistBookmarks".equals(apiMethod) ) { 
	        	info = new PaginationResultInfo();
	        	playlists = RestAdapterProxy.getPlaylistBookmarks(0, 0, info);
	        	result = playlists != null;
	        } else if( "getTrackBookmarks".equals(apiMethod) ) { 
	        	info = new PaginationResultInfo();
	        	tracks = RestAdapterProxy.getTrackBookmarks(0, 0, info);
	        	result = tracks != null;
	        } else if( "getJustForYou".equals(apiMethod) ) { 
	        	albums = RestAdapterProxy.getJustForYou();
	        	result = albums != null;
	        } 
	        
	        return result;
	    }//end doInBackground()

	}//end FetchStuff Class
	
	public void updateSortedAlbums(SortType sortOption) {		
		
		switch (sortOption) {
		    case SORT_BY_AZ:
		    case SORT_BY_DATE:
	    	case SORT_BY_TOP:
    			// Resort using the given option and save the sort order.
			    new FetchStuff().execute("getArtistAlbums", forArtistId, null, sortOption);
			    setSortOption(sortOption);
		        break;
		}
		
		// Runs immediately, before the fetch started above completes, so the list still shows the
		// previous albums until onPostExecute notifies again.
		notifyDataSetChanged();
	}

}//end GenericResultListAdapter
