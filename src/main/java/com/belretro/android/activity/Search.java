/*
 * Runs a search screen with four tabs: artists, albums, tracks and playlists. Typing in the edit
 * text waits for a short pause before searching. performSearch can also be started from the
 * keyboard action or a tab click. It posts a placeholder adapter in a searching state, runs the
 * REST query for the current tab on a worker thread, and posts the real adapter back through
 * handler. setCurrentTab and setTabContentVisibility choose which single tab view sits in the
 * frame. Results, tab and pagination survive a configuration change through SavedSearchResults,
 * while only the phrase goes through the saved-instance bundle.
 */
package com.belretro.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.lists.GenericResultEventListenerUtils;
import com.belretro.android.lists.SearchResultsListAdapter;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DownloadListener;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.AnalyticsUtils;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.EasterEggUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.view.SizeChangeListener;
import com.belretro.android.util.view.SizeObservingLinearLayout;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.PaginationResultInfo;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as a download listener only between onResume and onPause, so downloadComplete
 * can refresh the visible track rows while the screen is in front.
 */
public class Search extends MemoryReducingListActivity implements SizeChangeListener, DownloadListener {
	
	protected ListView artistsListView;
	protected ListView albumsListView;
	protected ListView tracksListView;
	protected ListView playlistsListView;
		
	/**
	 * Kept as a field, unlike the other tabs' adapters, because onResume and downloadComplete need
	 * it to refresh track rows after downloads change.
	 */
	protected SearchResultsListAdapter tracksListAdapter;

	protected LinearLayout listViewDivider;
	
	protected Button albumsTabButton;
	protected Button artistsTabButton;
	protected Button songsTabButton;
	protected Button playlistsTabButton;

	protected FrameLayout searchTabsFrame;
	
	protected RelativeLayout albumsRelativeTab;
	protected RelativeLayout artistsRelativeTab;
	protected RelativeLayout songsRelativeTab;
	protected RelativeLayout playlistsRelativeTab;
	protected RelativeLayout tabContentNoResults;
	
	protected SizeObservingLinearLayout searchTopView;
	
	/**
	 * Set by onRestart so that onPostBind skips rebuilding the controls and listeners when an
	 * existing instance comes back to the front.
	 */
	protected Boolean isRestart = false;
	private Context _context;
	
    /**
     * Delay in milliseconds between the last edit and the search it triggers.
     */
    private static final int SEARCH_TIMER_THRESHOLD = 300;
	
    /**
     * Replaced rather than reused after each cancel, because a cancelled java.util.Timer refuses
     * new tasks.
     */
    Timer searchTimer = new Timer();
    
	protected EditText searchEditText;
	protected long lastTypedCharacterAt;
	protected Handler handler;
	protected SearchThread lastSearchThread;
	/**
	 * Phrase used by the most recent performSearch call. The text watcher and the editor action
	 * compare against it so that an unchanged phrase does not search again.
	 */
	protected String lastSearchPhrase;

	
	/**
	 * Phrase last sent for the artists tab. A tab click re-queries only when this is null or
	 * differs from the current phrase. The playlist, album and track fields below work the same
	 * way for their tabs.
	 */
	protected String lastArtistSearch;
	protected String lastAlbumSearch;
	protected String lastTrackSearch;
	protected String lastPlaylistSearch;
	
	/**
	 * Results of the latest applied search for each tab. Each list is written by a worker thread
	 * and read by the adapters built on the handler's thread, and stays null until its tab is
	 * first searched or restored.
	 */
	protected List<Artist> artists;
	protected List<Album> albums;
	protected List<Track> tracks;
	protected List<Playlist> playlists;
	
	
    /**
     * Totals for the latest applied search. Each search thread fills its own instance and swaps it
     * in here on the handler's thread, just before the adapter reads it.
     */
    protected PaginationResultInfo paginationInfo;
	
	protected SearchType searchType;

	/**
	 * Snapshot handed over from the previous instance on a configuration change. It is read by
	 * initListViews and initTabControl, and cleared in onPostBind once both have used it.
	 */
	protected SavedSearchResults lastSavedSearchResults;
	
	/**
	 * Minimum phrase length the text watcher needs before it schedules a search. The keyboard
	 * action does not check it, but performSearch still ignores empty phrases.
	 */
	private static final int MIN_SEARCH_LENGTH = 1;
	
	/**
	 * Bundle key under which onSaveInstanceState stores the phrase and onRestoreInstanceState
	 * reads it back.
	 */
	public static final String SEARCH_SEARCH_STRING = "searchString";
	
	protected enum SearchType{
		ARTISTS, ALBUMS, TRACKS, PLAYLISTS
	}
	
	protected class SearchThread extends Thread{
		
		public SearchThread(){
		}

		@Override
		public void run(){
			try{
				//wait 800 milleseconds; before searching
				wait(800);
			}
			catch(Throwable e){
				ExceptionUtils.caughtThrowable(e, "Search.performSearch");
			}
			
			performSearch();
		}
		
		
	}
	
	/**
	 * Plain holder for the results, tab type, phrase and pagination of the current search.
	 * onRetainNonConfigurationInstance builds it and onCreate receives it back through
	 * getLastNonConfigurationInstance.
	 */
	protected class SavedSearchResults{
		
		protected PaginationResultInfo paginationInfo;
		protected String searchPhrase;
		protected SearchType searchType;
		
		protected List<Artist> artists;
		protected List<Album> albums;
		protected List<Track> tracks;
		protected List<Playlist> playlists;
		
		public SavedSearchResults(){
			
		}
		
		public List<Artist> getArtists(){
			return this.artists;
		}

		public void setArtists(List<Artist> artists){
			this.artists = artists;
		}

		public List<Album> getAlbums(){
			return this.albums;
		}

		public void setAlbums(List<Album> albums){
			this.albums = albums;
		}

		public List<Track> getTracks(){
			return this.tracks;
		}

		public void setTracks(List<Track> tracks){
			this.tracks = tracks;
		}
		
		public List<Playlist> getPlaylists(){
			return playlists;
		}
		
		public void setPlaylists(List<Playlist> playlists){
			this.playlists = playlists;
		}
		
		public void setPaginationResultInfo(PaginationResultInfo paginationInfo){
			this.paginationInfo = paginationInfo;
		}
		
		public String getSearchPhrase(){
			return this.searchPhrase;
		}
		
		public void setSearchPhrase(String searchPhrase){
			this.searchPhrase = searchPhrase;
		}
		
		public SearchType getSearchType(){
			return searchType;
		}
		
		public void setSearchType(SearchType searchType){
			this.searchType = searchType;
		}
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		this._context = this;
		
		//attempt to reload last state
		this.lastSavedSearchResults = ((SavedSearchResults)this.getLastNonConfigurationInstance());
		// Only the tab type is taken here. The lists themselves are copied out later, in
		// initListViews, once the views exist.
		if (lastSavedSearchResults != null) {
			this.searchType = this.lastSavedSearchResults.getSearchType();
		}
		
		// Created on the UI thread, so every Runnable posted to it from the timer or the search
		// threads runs on that thread and may touch views.
		handler = new Handler();
		
		Intent intent = getIntent();
	    String action = intent.getAction();
	    if (Intent.ACTION_SEARCH.equals(action)) {
	        doSearchWithIntent(intent);
	    }
	    else
	    {
	    	setContentView(R.layout.search);
	    	super.initControls();
	    }
		
		
	}
    
	private void doSearchWithIntent(Intent intent)
	{
		
	}
    
    @Override
    protected void onPostBind(){
    	super.onPostBind();
    	
    	
    	// On a restart the views, listeners and adapters from the first pass are still in place,
    	// so rebuilding them would add a second set of listeners.
    	if(!isRestart){
    		initSearchControl();
    	
    		initListViews();
    		
    		initTabControl();
    	
    		// Dropped only after initListViews and initTabControl have both read it, so a later
    		// pass cannot restore stale results.
    		this.lastSavedSearchResults = null;
    	}
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
		// The adapter is null until a tracks search has been shown. The refresh picks up downloads
		// that finished while the screen was paused and no listener was registered.
		if (this.tracksListAdapter!=null) {
			try {
				this.tracksListAdapter.notifyDataSetChanged();				
			}
			catch (Throwable e) {
				ExceptionUtils.caughtThrowable(e, "HomePage.setBitmapWithTransparency");
			}
		}
    	// Paired with the removal in onPause so the download queue holds no listener while the
    	// screen is in the background.
    	DownloadQueueManager.getInstance().addDownloadListener(this);
    }
    
    @Override
    protected void onRestart(){
    	super.onRestart();
    	
    	this.isRestart = true;
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean isEventHandled = true;
		
		// Back sends the whole task to the background instead of finishing, so this activity and
		// its search state stay alive.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			moveTaskToBack(true);
		}
		else{
			isEventHandled = super.onKeyDown(keyCode, event);
		}
		
		return isEventHandled;
	}
	
    @Override
    protected void onPause(){
    	super.onPause();
    	DownloadQueueManager.getInstance().removeDownloadListener(this);
    }
	
	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params){
		super.onWindowAttributesChanged(params);
	}
	
	@Override
	public void onContentChanged(){
		super.onContentChanged();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState){
		super.onRestoreInstanceState(inState);
		
		// searchEditText is non-null only once initSearchControl has run. Setting the text fires
		// the text watcher, which schedules a new search when connected and the phrase differs
		// from lastSearchPhrase.
		if(inState != null){
			String savedSearchPhrase = inState.getString(SEARCH_SEARCH_STRING);
			
			if(this.searchEditText!= null && savedSearchPhrase != null &&
					savedSearchPhrase.length() > 0){
				
				this.searchEditText.setText(savedSearchPhrase);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		// A null phrase, meaning the edit text has not been looked up yet, is not written, so
		// restore then sees no key and leaves the field alone.
		if(this.getSearchPhrase() != null){
			outState.putString(SEARCH_SEARCH_STRING, this.getSearchPhrase());
		}
		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance(){
		Object result = null;
		
		// Returns null only for an untouched screen: no lists at all and the default artists tab.
		// Any search or tab change produces a snapshot, even if every list is still null.
		if(artists == null && albums == null && tracks == null 
				&& playlists == null && searchType == SearchType.ARTISTS){
			result = null;
		}else{
			SavedSearchResults savedSearchResults = new SavedSearchResults();
			
			if(this.getSearchPhrase() != null){
				savedSearchResults.setSearchPhrase(this.getSearchPhrase());
			}
			
			savedSearchResults.setSearchType(this.searchType);
			
			savedSearchResults.setArtists(this.artists);
			savedSearchResults.setAlbums(this.albums);
			savedSearchResults.setTracks(this.tracks);
			savedSearchResults.setPlaylists(this.playlists);
			savedSearchResults.setPaginationResultInfo(this.paginationInfo);
			
			result = savedSearchResults;
		}
		return result;
	}
	
    protected void initSearchControl(){
    	// Called from onPostBind, after the layout has been inflated.
    	this.searchEditText = (EditText)this
			.findViewById(R.id.search_edit_text);
    	
    	this.searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// When offline every edit shows an alert and schedules nothing, so the typed text
				// is not searched until it changes again while connected.
				if (!ConnectivityUtils.isConnected(Search.this)) {
					showAlert(Search.this._context.getString(R.string.title_connection_required),
							Search.this._context.getString(R.string.text_search_when_connected));
				}
				else {
					//save the numeric time of when character was last typed
					long currentlyTypedCharacterAt = new Date().getTime();
					
					//no typed character ever?
					if (lastTypedCharacterAt == 0) {
						lastTypedCharacterAt = currentlyTypedCharacterAt;
					}
					
					//used to perform the new search if the search string has changed.
					boolean isSearchStringNew = false;
					
					String searchString = getSearchPhrase();
					
					//if the searchString is not null, length greater than 0,
					//and lastSearchPhrase is either null or equals something new, set the variable
					//to true
					isSearchStringNew = (searchString != null && 
								searchString.length() >= MIN_SEARCH_LENGTH && //greater than min length
								(lastSearchPhrase == null || //only last search phrase is null
										!searchString.equals(lastSearchPhrase))); //search string not equal to last search phrase 
					
					// Each new phrase cancels the pending task and waits again. Typing "a" then
					// "ab" within 300 ms runs only one search, for "ab". The task calls
					// performSearch on the timer's own thread, and performSearch reaches the views
					// only through handler.
					if (isSearchStringNew) {
						//restart the delay so only the last change within the threshold triggers a search
						searchTimer.cancel();
						searchTimer = new Timer();
						
						TimerTask timerTask = new TimerTask() {
							@Override
							public void run() {
								performSearch();
							}
						};
						
						searchTimer.schedule(timerTask, SEARCH_TIMER_THRESHOLD);
					}
				}
			}
		});
    	
    	this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	InputMethodManager inputManager = (InputMethodManager) 
                getSystemService(Context.INPUT_METHOD_SERVICE); 
            	// Failures to hide the keyboard are ignored so they cannot block the search below.
            	try {
						inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} catch (Exception e) {}
            	
        		String searchString = getSearchPhrase();
        		
        		//if the searchString is not null
				//and lastSearchPhrase is either null or equals something new, set the variable
				//to true
				boolean isSearchStringNew =  searchString != null &&
                  (lastSearchPhrase == null || //only last search phrase is null
                     !searchString.equals(lastSearchPhrase)); //search string not equal to last search phrase

            	// Pressing the action key repeats no search for an unchanged phrase. There is no
            	// minimum-length check here, and returning false leaves the event to the default
            	// editor handling.
            	if (isSearchStringNew) {
            		performSearch();
            	}
                return false;
            }
        });
    }
    
    protected void initListViews(){
		this.artistsListView = (ListView) this.findViewById(R.id.artists_list_view);
		this.albumsListView = (ListView) this.findViewById(R.id.albums_list_view);
		this.tracksListView = (ListView) this.findViewById(R.id.tracks_list_view);
		this.playlistsListView = (ListView) this.findViewById(R.id.playlists_list_view); 
		
		// Single choice mode lets each list keep at most one selected row.
		this.artistsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.albumsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.tracksListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.playlistsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		//restore the list adapter of the saved search type
		if(this.lastSavedSearchResults != null){
			
			// Only the tab that was showing when the snapshot was taken gets its list and adapter
			// rebuilt. The other tabs keep null lists until they are clicked, which then runs a
			// fresh search.
			if(this.lastSavedSearchResults.getSearchType() != null){
				paginationInfo = this.lastSavedSearchResults.paginationInfo;
				switch(lastSavedSearchResults.getSearchType()){
				case ARTISTS:
					artists = this.lastSavedSearchResults.getArtists();
					initArtistsListAdapter(this, this.lastSavedSearchResults.getSearchPhrase());
					break;
				case ALBUMS:
					albums = this.lastSavedSearchResults.getAlbums();
					initAlbumsListAdapter(this, this.lastSavedSearchResults.getSearchPhrase());
					break;
				case TRACKS:

					tracks = this.lastSavedSearchResults.getTracks();
					initTracksListAdapter(this, this.lastSavedSearchResults.getSearchPhrase());
					break;
				case PLAYLISTS:
					playlists = this.lastSavedSearchResults.getPlaylists();
					initPlaylistsListAdapter(this, this.lastSavedSearchResults.getSearchPhrase());
					break;
				}
			}
		}
    }
    
    protected void initTabControl(){
		this.searchTopView = (SizeObservingLinearLayout)
			findViewById(R.id.search_top_view);

		if (this.searchTopView != null) {
			searchTopView.setSizeChangeListener(this);
		}

		this.listViewDivider =
			(LinearLayout) this.findViewById(R.id.list_view_divider);
		this.albumsTabButton = (Button)findViewById(R.id.search_albums_button);
		this.artistsTabButton = (Button)findViewById(R.id.search_artists_button);
		this.songsTabButton = (Button)findViewById(R.id.search_songs_button);
		this.playlistsTabButton = (Button)findViewById(R.id.search_playlists_button);
		this.searchTabsFrame = (FrameLayout)findViewById(R.id.search_tabs_frame);
		this.artistsRelativeTab= (RelativeLayout)findViewById(R.id.artists_relative_tab);
		this.albumsRelativeTab= (RelativeLayout)findViewById(R.id.albums_relative_tab);
		this.songsRelativeTab= (RelativeLayout)findViewById(R.id.tracks_relative_tab);
		this.playlistsRelativeTab= (RelativeLayout)findViewById(R.id.playlists_relative_tab);
		this.tabContentNoResults = (RelativeLayout)findViewById(R.id.tab_content_no_results);
		
		// Reuses the restored tab when there is a snapshot. Otherwise the screen opens on the
		// artists tab.
		if (this.lastSavedSearchResults != null) {
			this.searchType = lastSavedSearchResults.getSearchType();
		} else {
			this.searchType = SearchType.ARTISTS;
		}

		// setCurrentTab runs first to style the buttons. setTabContentVisibility may then show the
		// no-results view, which leaves the button styling untouched.
		this.setCurrentTab();
		this.setTabContentVisibility();
		
		this.artistsTabButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example: after searching "abba" on artists, switching to albums searches because
				// lastAlbumSearch is null. Switching back to artists does not, since
				// lastArtistSearch still equals "abba", so the existing adapter is shown again.
				searchType = SearchType.ARTISTS;
				setCurrentTab();
				if (	lastArtistSearch == null ||
						(getSearchPhrase() != null && !lastArtistSearch.equals(getSearchPhrase()))) {
					performSearch();
				}
				setTabContentVisibility();
			}
		});
		
		this.albumsTabButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchType = SearchType.ALBUMS;
				setCurrentTab();
				if (	lastAlbumSearch == null ||
						(getSearchPhrase() != null && !lastAlbumSearch.equals(getSearchPhrase()))) {
					performSearch();
				}
				setTabContentVisibility();
			}
		});
		
		this.songsTabButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchType = SearchType.TRACKS;
				setCurrentTab();
				if (	lastTrackSearch == null ||
						(getSearchPhrase() != null && !lastTrackSearch.equals(getSearchPhrase()))) {
					performSearch();
				}
				setTabContentVisibility();
			}
		});
		
		this.playlistsTabButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchType = SearchType.PLAYLISTS;
				setCurrentTab();
				if (lastPlaylistSearch == null ||
						(getSearchPhrase() != null && !lastPlaylistSearch.equals(getSearchPhrase()))) {
					performSearch();
				}
				setTabContentVisibility();
			}
		});
		
    }
    
    /**
     * Maps searchType to its tab view. A null searchType would throw in the switch, so
     * initTabControl always assigns one first.
     */
    protected void setCurrentTab(){
    	switch(this.searchType){
    		case ARTISTS:
    			setCurrentTabView(this.artistsRelativeTab);
    			break;

    		case ALBUMS:
    			setCurrentTabView(this.albumsRelativeTab);
    			break;

    		case TRACKS:
    			setCurrentTabView(this.songsRelativeTab);
    			break;
    			
    		case PLAYLISTS:
    			setCurrentTabView(this.playlistsRelativeTab);
    			break;
    	}
    }
    
    protected void setCurrentTabView(RelativeLayout currentTabView){

    	// The view is added before the other views are removed, so the frame is never briefly left
    	// without the target.
    	if(this.searchTabsFrame.indexOfChild(currentTabView) == -1){
    		this.searchTabsFrame.addView(currentTabView);
    	}
    	
    	// Only the four tab views match a branch here. When tabContentNoResults is passed, no
    	// branch runs and the buttons keep the styling from the previous call.
    	if(currentTabView == artistsRelativeTab){
    		artistsTabButton.setBackgroundResource(R.drawable.tab_artist_on);
    		albumsTabButton.setBackgroundResource(R.drawable.tab_albums_off);
    		songsTabButton.setBackgroundResource(R.drawable.tab_songs_off);
    		playlistsTabButton.setBackgroundResource(R.drawable.tab_playlists_off);
    		artistsTabButton.setTextColor(getResources().getColor(R.color.white));
    		albumsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    		songsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    		playlistsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    	}else if(currentTabView == albumsRelativeTab){
    		artistsTabButton.setBackgroundResource(R.drawable.tab_artist_off);
    		albumsTabButton.setBackgroundResource(R.drawable.tab_albums_on);
    		songsTabButton.setBackgroundResource(R.drawable.tab_songs_off);
    		playlistsTabButton.setBackgroundResource(R.drawable.tab_playlists_off);
    		artistsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    		albumsTabButton.setTextColor(getResources().getColor(R.color.white));
    		songsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    		playlistsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    	}else if(currentTabView == songsRelativeTab){
    		artistsTabButton.setBackgroundResource(R.drawable.tab_artist_off);
    		albumsTabButton.setBackgroundResource(R.drawable.tab_albums_off);
    		songsTabButton.setBackgroundResource(R.drawable.tab_songs_on);
    		playlistsTabButton.setBackgroundResource(R.drawable.tab_playlists_off);
    		artistsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    		albumsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    		songsTabButton.setTextColor(getResources().getColor(R.color.white));
    		playlistsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    	}else if(currentTabView == playlistsRelativeTab){
    		artistsTabButton.setBackgroundResource(R.drawable.tab_artist_off);
    		albumsTabButton.setBackgroundResource(R.drawable.tab_albums_off);
    		songsTabButton.setBackgroundResource(R.drawable.tab_songs_off);
    		playlistsTabButton.setBackgroundResource(R.drawable.tab_playlists_on);
    		artistsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    		albumsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    		songsTabButton.setTextColor(Color.parseColor("#D3D3D3"));
    		playlistsTabButton.setTextColor(getResources().getColor(R.color.white));
    	}
    	
    	//removeViews
    	if(currentTabView != albumsRelativeTab && 
    			this.searchTabsFrame.indexOfChild(this.albumsRelativeTab) != -1){
    		
    		this.searchTabsFrame.removeView(this.albumsRelativeTab);
    	}
    	
    	if(currentTabView != artistsRelativeTab &&
    			this.searchTabsFrame.indexOfChild(this.artistsRelativeTab) != -1){
    		
    		this.searchTabsFrame.removeView(this.artistsRelativeTab);
    	}
    	
    	if(currentTabView != songsRelativeTab &&
    			this.searchTabsFrame.indexOfChild(this.songsRelativeTab) != -1){
    		
    		this.searchTabsFrame.removeView(this.songsRelativeTab);
    	}
    	
    	if(currentTabView != playlistsRelativeTab &&
    			this.searchTabsFrame.indexOfChild(this.playlistsRelativeTab) != -1){
    		
    		this.searchTabsFrame.removeView(this.playlistsRelativeTab);
    	}
    	
    	//remove the "no results" view unless it is the current one
    	if(currentTabView != tabContentNoResults && this.searchTabsFrame.indexOfChild(this.tabContentNoResults) != -1){

    		this.searchTabsFrame.removeView(this.tabContentNoResults);
        }
    }
    
    //show the "no results" view if the search phrase is shorter than 2
    //characters and the current tab has no results;
    //otherwise show the list of the current tab
    protected void setTabContentVisibility(){
    	switch(this.searchType){

    		case ARTISTS:
        		if ((getSearchPhrase() == null || getSearchPhrase().length() < 2) &&
            			(artists == null || artists.size() == 0)){
        			
        			setCurrentTabView(this.tabContentNoResults);
        			
                }else{
                	setCurrentTabView(artistsRelativeTab);
                }
        		break;
    		case ALBUMS:
        		if ((getSearchPhrase() == null || getSearchPhrase().length() < 2) &&
        				(albums == null || albums.size() == 0)){
        			
        			setCurrentTabView(tabContentNoResults);

                }else
                {
                	setCurrentTabView(albumsRelativeTab);
                }
    			break;

    		case TRACKS:

        		if ((getSearchPhrase() == null || getSearchPhrase().length() < 2) &&
            			(tracks == null || tracks.size() == 0)){
        			
        			setCurrentTabView(tabContentNoResults);

                }else
                {
                	setCurrentTabView(songsRelativeTab);
                }
    			break;
    			
    		case PLAYLISTS:
       		
        		if ((getSearchPhrase() == null || getSearchPhrase().length() < 2) &&
            			(playlists == null || playlists.size() == 0)){
        			
        			setCurrentTabView(tabContentNoResults);

                }else
                {
                	setCurrentTabView(playlistsRelativeTab);
                }
    			break;
    	}
    }
	
	/**
	 * Builds a new adapter from the current artists list and paginationInfo and installs it on the
	 * artists list view. It runs on the UI thread, either during restore or posted by the artists
	 * search thread.
	 */
	protected void initArtistsListAdapter(Search searchHost, String searchPhrase){
    	 //initialize the artists list adapter
		SearchResultsListAdapter artistsListAdapter = new SearchResultsListAdapter(searchHost, handler,
				getDownloadQueueManager(), getPlayQueueService());
		artistsListAdapter.setListView(this.artistsListView);
		artistsListAdapter.setSearchPhrase(searchPhrase);
		
		// Caps the visible rows at the number fetched when more may exist. For example, 20 artists
		// with a total of 50 gives a cutoff of 20. A total of 20 sets no cutoff. A null pagination
		// or a total of 0 also sets the cutoff.
		if (artists != null &&
				(paginationInfo == null || paginationInfo.total == 0 || paginationInfo.total > artists.size())) {
				artistsListAdapter.setShowMoreResultsButtonCutoffLength(artists.size());
		}
		
		artistsListAdapter.setShowNoResultsMessage(true);
		
		artistsListAdapter.setArtists(artists);

    	//set the specific adapater for artists
    	this.artistsListView.setAdapter(artistsListAdapter);
		// Registered so the base activity can reach this adapter. The same is done for each
		// adapter this class creates.
		this.addMemoryReducingListAdapter(artistsListAdapter);
    	
    	// The click listener gets the same list instance the adapter shows, so row positions map
    	// onto the right artist.
    	GenericResultEventListenerUtils.addArtistClickListener(this.artistsListView, handler,
			artists, searchHost, null);
	}
    
    /**
     * Same pattern as initArtistsListAdapter, using the albums list and the albums list view.
     */
    protected void initAlbumsListAdapter(Search searchHost, String searchPhrase){
    	//initialize the albums list adapter
		SearchResultsListAdapter albumsListAdapter = new SearchResultsListAdapter(searchHost, handler,
				getDownloadQueueManager(), getPlayQueueService());
		albumsListAdapter.setListView(this.albumsListView);
		albumsListAdapter.setSearchPhrase(searchPhrase);
		
		if (albums != null &&
				(paginationInfo == null || paginationInfo.total == 0 || paginationInfo.total > albums.size())) {
			albumsListAdapter.setShowMoreResultsButtonCutoffLength(albums.size());
			
		}
		albumsListAdapter.setShowNoResultsMessage(true);
		albumsListAdapter.setAlbums(albums);

    	//set the specific adapater for albums
    	this.albumsListView.setAdapter(albumsListAdapter);
		this.addMemoryReducingListAdapter(albumsListAdapter);
    	
		GenericResultEventListenerUtils.addAlbumClickListener(this.albumsListView, handler,
                albums, searchHost, null);
    }
    
    /**
     * Same pattern as initArtistsListAdapter, but the adapter is also stored in tracksListAdapter
     * for download refreshes. The click listener also gets the play queue and download queue.
     */
    protected void initTracksListAdapter(Search searchHost, String searchPhrase){
    	//initialize the tracks list adapter
		tracksListAdapter = new SearchResultsListAdapter(searchHost, handler,
				getDownloadQueueManager(), getPlayQueueService());
		tracksListAdapter.setListView(this.tracksListView);
		tracksListAdapter.setSearchPhrase(searchPhrase);
		
		if (tracks != null &&
				(paginationInfo == null || paginationInfo.total == 0 ||
				paginationInfo.total > tracks.size())) {
			tracksListAdapter.setShowMoreResultsButtonCutoffLength(tracks.size());
		}

		tracksListAdapter.setShowNoResultsMessage(true);
		
		tracksListAdapter.setTracks(tracks);

		//set the specific adapater for tracks
    	this.tracksListView.setAdapter(tracksListAdapter);
		this.addMemoryReducingListAdapter(tracksListAdapter);
    	
		GenericResultEventListenerUtils.addTrackClickListener(this.tracksListView, handler,
				tracks, searchHost, getPlayQueueService(), getDownloadQueueManager());
    }
    
    /**
     * Same pattern as initArtistsListAdapter for playlists. The click listener also gets the
     * download queue manager.
     */
    protected void initPlaylistsListAdapter(Search searchHost, String searchPhrase){
    	//initialize the playlists list adapter
		SearchResultsListAdapter playlistsListAdapter = new SearchResultsListAdapter(searchHost, handler,
				getDownloadQueueManager(), getPlayQueueService());
		playlistsListAdapter.setListView(this.playlistsListView);
		playlistsListAdapter.setSearchPhrase(searchPhrase);
		
		if (playlists != null &&
				(paginationInfo == null || paginationInfo.total == 0 || paginationInfo.total > playlists.size())) {
			playlistsListAdapter.setShowMoreResultsButtonCutoffLength(playlists.size());
		}

		playlistsListAdapter.setShowNoResultsMessage(true);
		
		playlistsListAdapter.setPlaylists(playlists);

		//set the specific adapater for playlists
    	this.playlistsListView.setAdapter(playlistsListAdapter);
		this.addMemoryReducingListAdapter(playlistsListAdapter);

		GenericResultEventListenerUtils.addPlaylistClickListener(this.playlistsListView, handler,
			playlists, searchHost, null, getDownloadQueueManager());

    	
    }
    
    /**
     * Returns null before initSearchControl has looked up the edit text, and an empty string for
     * an empty field. Callers treat both as no phrase.
     */
    protected String getSearchPhrase(){
		
		return this.searchEditText != null && this.searchEditText.getText() != null ?
					this.searchEditText.getText().toString() : null;
	}
    
    /**
     * May run on the UI thread (keyboard action, tab click) or on the timer thread (text watcher).
     * Everything that touches views is therefore posted through handler, and the network call
     * always runs on a new thread.
     */
    protected void performSearch(){
    	String searchString = getSearchPhrase();
    	
    	// Recorded before the empty check, so clearing the field also resets the phrase that later
    	// edits are compared against.
    	lastSearchPhrase = searchString;
    	
    	//make sure there is at least one character
		if(searchString != null && searchString.length() != 0){

			EasterEggUtils.processEasterEggs(searchString, this);
			Map<String, String> analyticsParameters = new HashMap<String, String>();
			// Records the current tab and the phrase as analytics parameters before the query
			// starts.
			switch(this.searchType){
				case ARTISTS:
					analyticsParameters.put("Type", "Artists");
					break;
				case ALBUMS:
					analyticsParameters.put("Type", "Albums");
					break;
				case TRACKS:
					analyticsParameters.put("Type", "Tracks");
					break;
				case PLAYLISTS:
					analyticsParameters.put("Type", "Playlists");
					break;
			}
			analyticsParameters.put("Phrase", searchString);
			AnalyticsUtils.logEvent("Search", analyticsParameters);

			// The four branches below test the same searchType, so each call runs exactly one of
			// them.
			if(this.searchType == SearchType.ARTISTS){
				final SearchResultsListAdapter artistsListAdapter =
					new SearchResultsListAdapter(this, handler, 
					getDownloadQueueManager(), getPlayQueueService());

				//show the searching state until results arrive
				artistsListAdapter.setIsSearching(true);

				this.addMemoryReducingListAdapter(artistsListAdapter);
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						Search.this.artistsListView.setAdapter(artistsListAdapter);
						setTabContentVisibility();
					}
				});
			
				final Search search = this;
				Thread searchThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							
							// Set when the query starts rather than when it succeeds, so a failed
							// query still counts as done for the tab-click check.
							lastArtistSearch = searchString;
							// This search's totals are filled in by the request and handed to the
							// shared paginationInfo on the handler's thread, just before the list
							// adapter reads them, so an overlapping search does not swap them.
							final PaginationResultInfo searchPaginationInfo = new PaginationResultInfo();
							List<Artist> returnedArtists =
								RestAdapterProxy.searchArtists(searchString, 0, searchPaginationInfo);
							
							//make sure we are still looking at the same search string
							if(!searchString.equals(getSearchPhrase()) &&
									getSearchPhrase().length() > 2){
								//do not continue
							}else{
				
								// The list is assigned on the worker thread before the post, so
								// the adapter built on the handler's thread reads it.
								search.artists = returnedArtists;
								handler.post(new Runnable() {
									@Override
									public void run() {
										paginationInfo = searchPaginationInfo;
										initArtistsListAdapter(search, searchString);
										setTabContentVisibility();
									}
								});

								// Reads the field just assigned above, so the freshly returned
								// artists go into the cache.
								CachedContentService.addArtistsToCache(artists);
							}
						}
						catch(Throwable e){
							// Any failure, including a network error, is only reported. The
							// placeholder adapter then stays in its searching state.
							ExceptionUtils.caughtThrowable(e, "Search.performSearch");
						}
					}
				});
				
				searchThread.start();
			}
		
			// Same flow as the artists branch, using the albums query, field, adapter builder and
			// cache.
			if(this.searchType == SearchType.ALBUMS){
				final SearchResultsListAdapter albumsListAdapter =
					new SearchResultsListAdapter(this, handler, 
					getDownloadQueueManager(), getPlayQueueService());
			
				//show the searching state until results arrive
				albumsListAdapter.setIsSearching(true);

				this.addMemoryReducingListAdapter(albumsListAdapter);
			
				handler.post(new Runnable() {
					@Override
					public void run() {
						Search.this.albumsListView.setAdapter(albumsListAdapter);
						setTabContentVisibility();
					}
				});
			
				final Search search = this;
				Thread searchThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							lastAlbumSearch = searchString;
							final PaginationResultInfo searchPaginationInfo = new PaginationResultInfo();
							List<Album> returnedAlbums =
								RestAdapterProxy.searchAlbums(searchString, 0, searchPaginationInfo);
						
							//make sure we are still looking at the same search string
							if(!searchString.equals(getSearchPhrase()) &&
									getSearchPhrase().length() > 2){
								//do not continue
							}
							else {
								// Assigned before the post so that initAlbumsListAdapter on the
								// handler's thread builds from these results.
								search.albums = returnedAlbums;
								
								handler.post(new Runnable() {
									@Override
									public void run() {
										paginationInfo = searchPaginationInfo;
										initAlbumsListAdapter(search, searchString);
										setTabContentVisibility();
									}
								});
						
								CachedContentService.addAlbumsToCache(albums);
							}
						}
						catch(Throwable e){
							ExceptionUtils.caughtThrowable(e, "Search.performSearch");
						}
					}
				});
			
				searchThread.start();
			}
		
			// Same flow as the artists branch for tracks. This local adapter shadows the
			// tracksListAdapter field, which is replaced only when initTracksListAdapter runs with
			// the results.
			if(this.searchType == SearchType.TRACKS ){
				final SearchResultsListAdapter tracksListAdapter =
					new SearchResultsListAdapter(this, handler, 
					getDownloadQueueManager(), getPlayQueueService());
			
				//show the searching state until results arrive
				tracksListAdapter.setIsSearching(true);

				this.addMemoryReducingListAdapter(tracksListAdapter);
			
				handler.post(new Runnable() {
					@Override
					public void run() {
						Search.this.tracksListView.setAdapter(tracksListAdapter);
						setTabContentVisibility();
					}
				});
			
				final Search search = this;
				Thread searchThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							lastTrackSearch = searchString;
							final PaginationResultInfo searchPaginationInfo = new PaginationResultInfo();
							List<Track> returnedTracks =
								RestAdapterProxy.searchTracks(searchString, 0, searchPaginationInfo);
						
							//make sure we are still looking at the same search string
							if(!searchString.equals(getSearchPhrase()) &&
									getSearchPhrase().length() > 2){
								//do not continue
							}
							else {
								search.tracks = returnedTracks;
								
								handler.post(new Runnable() {
									@Override
									public void run() {
										paginationInfo = searchPaginationInfo;
										initTracksListAdapter(search, searchString);
										setTabContentVisibility();
									}
								});
						
								CachedContentService.addTracksToCache(tracks);
							}
						}
						catch(Throwable e){
							ExceptionUtils.caughtThrowable(e, "Search.performSearch");
						}
					}
				});
			
				searchThread.start();
			}
		
			//Perform Playlist search
			if(this.searchType == SearchType.PLAYLISTS ){
				final SearchResultsListAdapter playlistsListAdapter =
					new SearchResultsListAdapter(this, handler, 
					getDownloadQueueManager(), getPlayQueueService());
			
				//show the searching state until results arrive
				playlistsListAdapter.setIsSearching(true);

				this.addMemoryReducingListAdapter(playlistsListAdapter);
			
				handler.post(new Runnable() {
					@Override
					public void run() {
						Search.this.playlistsListView.setAdapter(playlistsListAdapter);
						setTabContentVisibility();
					}
				});
			
				
				final Search search = this;
				Thread searchThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							lastPlaylistSearch = searchString;
							final PaginationResultInfo searchPaginationInfo = new PaginationResultInfo();
							List<Playlist> returnedPlaylists =
								RestAdapterProxy.searchPlaylists(searchString, 0, searchPaginationInfo);
						
							//make sure we are still looking at the same search string
							if(!searchString.equals(getSearchPhrase()) &&
									getSearchPhrase().length() > 2){
								//do not continue
							}
							else {
								search.playlists = returnedPlaylists;
								
								handler.post(new Runnable() {
									@Override
									public void run() {
										paginationInfo = searchPaginationInfo;
										initPlaylistsListAdapter(search, searchString);
										setTabContentVisibility();
									}
								});
							}
						}
						catch(Throwable e){
							ExceptionUtils.caughtThrowable(e, "Search.performSearch");
						}
					}
				});
			
				searchThread.start();
			}
		}
    }

	@Override
	public void onLayout(View view, boolean changed, int top, int width, int height) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics
			(displayMetrics);
	}

	@Override
	public void onSizeChanged(View view, int w, int h, int oldw, int oldh) {
		
	}

	@Override
	public void downloadComplete(OfflineTrack offlineTrack) {
		try {
			// Both are null until a tracks search has been shown, and then there is nothing to
			// refresh.
			if (this.tracksListAdapter != null && tracksListView != null) {
				int trackPosition = this.tracksListAdapter.getViewableIndexOfTrack(offlineTrack.getTrack());
				// Refreshes only when the finished track's row is on screen. An index of -1 means
				// the adapter does not show that track.
				if (trackPosition != -1 && trackPosition >= tracksListView.getFirstVisiblePosition() && trackPosition <= tracksListView.getLastVisiblePosition()) {
					// Posted to handler so that notifyDataSetChanged runs on the UI thread,
					// whatever thread delivers this callback.
					handler.post(new Runnable() {
						@Override
						public void run() {
							tracksListAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
		catch (Throwable e) {
			ExceptionUtils.caughtThrowable(e, "Search.downloadComplete");
		}
	}

	@Override
	public void downloadProgress(OfflineTrack offlineTrack, int percentComplete) {
	}

	@Override
	public void startedDownload(OfflineTrack offlineTrack) {
	}

	@Override
	public void downloadsPaused() {
		
	}

}
