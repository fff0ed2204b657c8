/*
 * Shows a list of results whose kind comes from the resultType intent extra. It builds a
 * GenericResultListAdapter on the first bind and then adds optional parts from other intent
 * extras: a search box in the list header, sort buttons and a shuffle-all row. The sort buttons
 * store the chosen SortType ordinal in preferences, and the next screen reads it back as its
 * starting sort. The activity registers as a DownloadListener only between onResume and onPause,
 * and only downloadComplete does anything: it redraws the list when a finished track is on screen
 * or its album has become fully offline.
 */
package com.belretro.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.lists.GenericResultListAdapter;
import com.belretro.android.lists.GenericResultListAdapter.SortType;
import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadListener;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.ListUtils;
import com.belretro.android.util.Preferences;

import java.util.Date;

public class GenericResultListActivity extends BaseActivityAlphaDialog implements DownloadListener {
	public static final String SEARCH_SEARCH_STRING = "searchString";
	protected String lastSearchPhrase;
	protected long lastTypedCharacterAt;
	private TextView resultListTitleTextView;
	protected LinearLayout searchEditLayout;
	protected EditText searchEditText;
	protected LinearLayout resultListLinearLayout;
	private boolean isShufflingTracks = false;
	/**
	 * Set in onRestart; it stops onPostBind from building the adapter and controls a second time.
	 */
	private Boolean isRestart = false;

    protected LinearLayout sortOptions;
    private Button sortByAZ;
    private Button sortByDate;
    private Button sortByPopularity;
    
	protected LinearLayout shuffleAllSongsButton;
	protected LinearLayout shuffleAllSongsRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_list);

		// The superclass controls are set up first, then this class's list view, title and layout
		// lookups.
		super.initControls();
		initControls();
	}

	@Override
	protected void onPostBind() {
		super.onPostBind();

		if (!this.isRestart) {
			this.postBindInitControls();
			this.initAlphaDialog();			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.searchEditText != null) {			
			// Clearing the text fires the search watcher when one is attached, which can reload
			// the adapter with an empty query.
			this.searchEditText.setText("");
		}
		
		if (this.listAdapter != null) {
			try {
				this.listAdapter.notifyDataSetChanged();
			} catch (Throwable t) {
				ExceptionUtils.caughtThrowable(t, "GenericResultListActivity.onResume");
			}
		}

		// Paired with the removal in onPause, so callbacks arrive only while the screen is in the
		// foreground.
		DownloadQueueManager.getInstance().addDownloadListener(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		this.isRestart = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		DownloadQueueManager.getInstance().removeDownloadListener(this);
	}

	private GenericResultListAdapter getListAdapter() {
		return this.listAdapter;
	}

	@Override
	protected void initControls() {
		this.listView = (ListView) findViewById(R.id.result_list_list_view);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.resultListTitleTextView = (TextView) this.findViewById(R.id.result_list_title);
		
		this.resultListLinearLayout = (LinearLayout) findViewById(R.id.result_list_linear_layout);
	}

	protected void initSearchControl() {
		this.searchEditText = (EditText) this.findViewById(R.id.search_edit_text);
		this.searchEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				boolean metMinSearchRequirements = false;
				// Only the time of the first keystroke is kept; later keystrokes leave
				// lastTypedCharacterAt unchanged.
				long currentlyTypedCharacterAt = new Date().getTime();
				if (lastTypedCharacterAt == 0) {
					lastTypedCharacterAt = currentlyTypedCharacterAt;
				}

				String searchPhrase = GenericResultListActivity.this.getSearchPhrase();
				if (searchPhrase != null) {
					// A search runs only when the phrase differs from lastSearchPhrase. While that
					// field is null, any non-null phrase, even an empty one, passes.
					if (lastSearchPhrase == null || !searchPhrase.equals(lastSearchPhrase)) {
						metMinSearchRequirements = true;
					}
				}

				if (metMinSearchRequirements) {
					// The query is set before the reload so loadDataForResultType uses it.
					GenericResultListActivity.this.listAdapter.setSearchQuery(searchPhrase);
					GenericResultListActivity.this.listAdapter.loadDataForResultType();
					GenericResultListActivity.this.listAdapter.notifyDataSetChanged();
				}
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
		});

		this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				try {
					// Hiding the keyboard can fail without stopping the search, so its exceptions
					// are ignored.
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				}catch(Exception e){
				}

				boolean metMinSearchRequirements = false;

				String searchPhrase = GenericResultListActivity.this.getSearchPhrase();
				if (searchPhrase != null) {
					if (lastSearchPhrase == null || !searchPhrase.equals(lastSearchPhrase)) {
						metMinSearchRequirements = true;
					}
				}

				if (metMinSearchRequirements) {
					GenericResultListActivity.this.listAdapter.setSearchQuery(searchPhrase);
					GenericResultListActivity.this.listAdapter.loadDataForResultType();
					GenericResultListActivity.this.listAdapter.notifyDataSetChanged();
				}

				// Returning false leaves the editor action unconsumed, so the default handling
				// still runs.
				return false;
			}
		});
	}

	protected String getSearchPhrase() {
		String result = null;

		// Returns null when there is no search box, and the search listeners then skip the reload.
		if (this.searchEditText != null && this.searchEditText.getText() != null) {
			result = this.searchEditText.getText().toString();
		}

		return result;
	}
	
	protected void postBindInitControls() {
		int resultType;
		Intent sourceIntent = getIntent();
		resultType = sourceIntent.getIntExtra("resultType", 0);
		String artistId = sourceIntent.getStringExtra("artistId");
		String artistName = sourceIntent.getStringExtra("artistName");
		boolean displayOfflineSearchFilter = sourceIntent.getBooleanExtra("displayOfflineSearchFilter", false);
		boolean displaySortOptions = sourceIntent.getBooleanExtra("displaySortOptions", false);
		// The stored value is a SortType ordinal. An out-of-range value, negative or too large,
		// throws in values() and leaves the default SORT_BY_TOP.
		int sortTypePref = Preferences.getInt(this, "searchArtistAlbumSortOrder");
		SortType sortType = SortType.SORT_BY_TOP;
		
		try {
			sortType  = SortType.values()[sortTypePref];
		} catch (ArrayIndexOutOfBoundsException e) {}
		
		// The artist constructor is used only when both artistId and artistName are present;
		// otherwise the plain one is used.
		if (artistId != null && artistName != null) {
			this.listAdapter = new GenericResultListAdapter(
					this,
					new Handler(),
					resultType,
					this.listView,
					this.getDownloadQueueManager(),
					this.getPlayQueueService(),
					artistId,
					artistName
			);
		}
		else {
			this.listAdapter = new GenericResultListAdapter(
					this,
					new Handler(),
					resultType,
					this.listView,
					this.getDownloadQueueManager(),
					this.getPlayQueueService()
			);
		}

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// The search header appears only when the adapter already has rows at build time. It is
		// added before setAdapter below, which older ListView versions require for header views.
		if (displayOfflineSearchFilter && this.listAdapter.getCount() > 0) {
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View childView = inflater.inflate(R.layout.search_box_component, null);
			this.listView.addHeaderView(childView);
			this.disableLetterIndex(true);
			this.initSearchControl();
		}
		this.addMemoryReducingListAdapter(this.listAdapter);
		
		if (resultType == 30) {
			this.listAdapter.setShowAlbumArtistName(false);
		}

		// For these result types the rows hide their download button.
		if (resultType == 2 || resultType == 6 || resultType == 3 || resultType == 7 || resultType == 4) {
			this.listAdapter.setShowDownloadButton(false);
		}

        this.listView.setAdapter(this.listAdapter);

        if (displaySortOptions) {
            // The sort buttons are looked up only in this branch, so without sort options they
            // stay null and setAlbumSortSelected returns early.
            this.sortOptions = (LinearLayout) findViewById(R.id.sort_options);
            this.sortOptions.setVisibility(View.VISIBLE);
    		this.sortByAZ = (Button) findViewById(R.id.sort_by_az);
    		this.sortByDate = (Button) findViewById(R.id.sort_by_date);
    		this.sortByPopularity = (Button) findViewById(R.id.sort_by_popularity);
    		
    		this.sortByPopularity.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				Preferences.putInt(GenericResultListActivity.this, "searchArtistAlbumSortOrder", SortType.SORT_BY_TOP.ordinal());
    				setAlbumSortSelected(SortType.SORT_BY_TOP);			
    			}
    		});
    		
    		this.sortByAZ.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				Preferences.putInt(GenericResultListActivity.this, "searchArtistAlbumSortOrder", SortType.SORT_BY_AZ.ordinal());
    				setAlbumSortSelected(SortType.SORT_BY_AZ);			
    			}
    		});

    		this.sortByDate.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				Preferences.putInt(GenericResultListActivity.this, "searchArtistAlbumSortOrder", SortType.SORT_BY_DATE.ordinal());
    				setAlbumSortSelected(SortType.SORT_BY_DATE);			
    			}
    		});
    		this.disableLetterIndex(true);
    		// The option is set on the adapter first. If getSortOption then reports the same
    		// value, the call below only highlights the button and does not sort again.
    		this.listAdapter.setSortOption(sortType);
        	this.setAlbumSortSelected(sortType);
        }
		
		if (resultType == 15) {
			this.shuffleAllSongsRow = (LinearLayout) findViewById(R.id.shuffle_all_songs_section);
			this.shuffleAllSongsButton = (LinearLayout) findViewById(R.id.shuffle_all_tracks_button);
						
			if (this.shuffleAllSongsRow != null)
				this.shuffleAllSongsRow.setVisibility(View.VISIBLE);
			
			if (this.shuffleAllSongsButton != null) {
				this.shuffleAllSongsButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// The flag ignores further taps until the posted work has started the play
						// queue and reset it.
						if (!isShufflingTracks) {
							isShufflingTracks = true;
							// The new thread only posts to this.handler, so queueing the shuffled
							// tracks and starting PlayQueue run on the handler's thread.
							final Thread t = new Thread(new Runnable() {
								public void run() {
									GenericResultListActivity.this.handler.post(new Runnable(){
										public void run() {
											GenericResultListActivity.this.getPlayQueueService().addTracksToQueue(ListUtils.shuffleTracks(GenericResultListActivity.this.listAdapter.getTracks()));
											
											PlayQueue.alreadyStartingPlayback = true;
											
											Intent intent = new Intent(GenericResultListActivity.this, PlayQueue.class);
											startActivity(intent);
											isShufflingTracks = false;									
										}
									});							
								}
							});

							t.start();
						}
					}
				});				
			}
		}

		// The title comes from the adapter, so it matches the result type and any artist given.
		String title = this.listAdapter.getTitleForResultType();
		this.resultListTitleTextView.setText(title);
	}

	public void setAlbumSortSelected(SortType sortBy) {
		// Any missing button, a null adapter or a null sort type makes this a no-op.
		if (this.listAdapter == null || this.sortByPopularity == null || this.sortByAZ == null || this.sortByDate == null
				|| sortBy == null) {
			return;
		}

		switch (sortBy) {
			case SORT_BY_TOP:
				this.sortByPopularity.setSelected(true);
				this.sortByAZ.setSelected(false);
				this.sortByDate.setSelected(false);
				break;
			case SORT_BY_AZ:
				this.sortByPopularity.setSelected(false);
				this.sortByAZ.setSelected(true);
				this.sortByDate.setSelected(false);
				break;
			case SORT_BY_DATE:
				this.sortByPopularity.setSelected(false);
				this.sortByAZ.setSelected(false);
				this.sortByDate.setSelected(true);
				break;
			default:
				return;
		}

		// Albums are sorted again only when the choice changes, so tapping the current option just
		// keeps it highlighted.
		if (this.listAdapter.getSortOption() != sortBy) {
        	this.getListAdapter().updateSortedAlbums(sortBy);
        }
	}
	
	public void downloadComplete(OfflineTrack t) {
		try {
			if (this.listAdapter != null) {
				int viewableIndex = this.listAdapter.getViewableIndexOfTrack(t.getTrack());
				
				// Redraws only when the finished track's row is on screen. With rows 10 to 20
				// visible, index 15 triggers a redraw and index 25 does not.
				if (viewableIndex != -1 && viewableIndex >= this.listView.getFirstVisiblePosition() && viewableIndex <= this.listView.getLastVisiblePosition()) {
					this.handler.post(new Runnable() {
						public void run() {
							GenericResultListActivity.this.listAdapter.notifyDataSetChanged();
						}
					});	
				}
				
				// In an album list, once every track of the album is offline, the visible rows are
				// invalidated so that album's row can show its new state.
				if (this.listAdapter.isAlbumList() && DBManager.isAlbumOfflineAndDownloaded(t.getTrack().getAlbumId())) {
					Log.v("DOWNLOAD COMPLETE!!!", "done downloading album");
					viewableIndex = this.listAdapter.getViewableIndexOfAlbumById(t.getTrack().getAlbumId());
					if (viewableIndex != -1) {
						this.runOnUiThread(new Runnable() {
							public void run() {
								GenericResultListActivity.this.listView.invalidateViews();		
							}
						});
					}
				}
			}
		} catch (Throwable tt) {
			// Any failure in this callback is logged instead of being thrown to the caller.
			ExceptionUtils.caughtThrowable(tt, "GenericResultListActivity.downloadComplete");
		}
	}

	/**
	 * The other download callbacks have nothing to update on this screen and do nothing.
	 */
	public void downloadProgress(OfflineTrack t, int percent) {
	}

	public void startedDownload(OfflineTrack ot) {
	}

	public void downloadsPaused() {
	}
}
