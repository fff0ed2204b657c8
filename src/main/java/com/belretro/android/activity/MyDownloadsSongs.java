/*
 * Shows downloaded songs in a list that the user can filter with an optional search box. onCreate
 * sets the layout and a Handler. onPostBind then builds the list adapter in initControls, and only
 * after that does it read the displayOfflineSearchFilter extra to either wire up the search box or
 * hide it. Each text change or editor action passes the current phrase to the adapter, reloads its
 * data and refreshes the list. The alpha dialog is set up last.
 */
package com.belretro.android.activity;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.lists.GenericResultListAdapter;

import java.util.Date;

public class MyDownloadsSongs extends BaseActivityAlphaDialog {

	// for the search bits
	protected EditText searchEditText;
	protected LinearLayout searchEditLayout;

	protected String lastSearchPhrase;
	/**
	 * Milliseconds since the epoch of the first edit only; it is assigned only while still zero.
	 */
	protected long lastTypedCharacterAt;
	private LinearLayout topView;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_downloads_songs);
		handler = new Handler();
		super.initControls();
	}


	@Override
	protected void onPostBind() {
		super.onPostBind();
		// listAdapter is first created inside initControls, so the track checks below depend on
		// this call coming first.
		initControls();

		boolean displayOfflineSearchFilter = this.getIntent().getBooleanExtra("displayOfflineSearchFilter", false);

		if(displayOfflineSearchFilter) {

			// once data is loaded, create the search Control
			if ((listAdapter.getTracks() != null) && (listAdapter.getTracks()
					.size() > 0)) {
				initSearchControl();
			}
		} else {

			// once data is loaded, hide the search layout
			if(listAdapter.getTracks() != null && listAdapter.getTracks().size() > 0) {
				// Assigning searchEditLayout also blocks initControls from adding a second search
				// header, because that check requires the field to be null.
				searchEditLayout = (LinearLayout) findViewById(R.id.search_edit_layout);
				searchEditLayout.setVisibility(View.GONE);
			}
			
			
		}
		
		// also need to inflate the alpha dialog
		initAlphaDialog();
	}

	protected void initSearchControl() {

		// ADJUST_PAN pans the window to keep the search box visible instead of resizing the list
		// when the keyboard opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		searchEditText = (EditText) findViewById(R.id.search_edit_text);

		searchEditText.addTextChangedListener(new TextWatcher() {			

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {


			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable paramEditable) {

				long currentlyTypedCharacterAt = new Date().getTime();

				// record the first typed character time
				if (lastTypedCharacterAt == 0) {
					lastTypedCharacterAt = currentlyTypedCharacterAt;
				}

				// A null result means the box was not found, so nothing is searched. An empty box
				// gives "", which still queries the adapter.
				String newSearchPhrase = getSearchPhrase();

				boolean searchTermHasChanged = false;
				if (newSearchPhrase != null) {
					if (lastSearchPhrase == null) {
						searchTermHasChanged = true;
					} else if (!newSearchPhrase.equals(lastSearchPhrase)) {
						searchTermHasChanged = true;
					}

				} 

				if (searchTermHasChanged) {
					Log.d("Harry2", "Search for : " + newSearchPhrase);
					// The order is query, then reload, then notify. notifyDataSetChanged must come
					// last so that the list redraws from the reloaded data.
					listAdapter.setSearchQuery(newSearchPhrase);
					listAdapter.loadDataForResultType();
					listAdapter.notifyDataSetChanged();
				} 
			}
		}); 

		// also handle web search pressed
		searchEditText
		.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// hide keyboard
				InputMethodManager imm = (InputMethodManager) MyDownloadsSongs.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Any failure while hiding the keyboard is swallowed so that the search below
				// still runs.
				try {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} catch (Exception e) {

				}

				// check if search term has changed
				boolean searchTermHasChanged = false;

				String newSearchPhrase = getSearchPhrase(); 

				if (newSearchPhrase != null) {
					if (lastSearchPhrase == null) {
						searchTermHasChanged = true;
					} else if (!newSearchPhrase.equals(lastSearchPhrase)) {
						searchTermHasChanged = true;
					}

				}

				if (searchTermHasChanged) {
					Log.d("Harry1", "Search for : " + newSearchPhrase);
					listAdapter.setSearchQuery(newSearchPhrase);
					listAdapter.loadDataForResultType();
					listAdapter.notifyDataSetChanged();
				}


				// Normal: don't care
				return false;
			}
		});




	}

	/**
	 * Returns the live text of the box. It is null until initSearchControl has looked up
	 * searchEditText, or if getText() is null.
	 */
	protected String getSearchPhrase() {
		if ((searchEditText != null) && (searchEditText.getText() != null)) {
			return searchEditText.getText().toString();
		} else {
			return null;
		}
	}


	@Override
	protected void initControls() {

		listView = (ListView)findViewById(R.id.my_downloads_songs_list_view);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		disableLetterIndex(true);


		// Result type 3 is fixed here and is not read from the intent.
		listAdapter = new GenericResultListAdapter(this, new Handler(),
				3, listView, getDownloadQueueManager(), getPlayQueueService());
		listAdapter.setShowDownloadButton(false);

		// once data is loaded, add the search box as the list header
		if(listAdapter.getTracks() != null && listAdapter.getTracks().size() > 0 && 
				searchEditText == null && searchEditLayout == null) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View searchLayout = inflater.inflate(R.layout.search_box_component, null);
			// Header views are added before setAdapter because older ListView versions reject
			// addHeaderView after an adapter is set.
			listView.addHeaderView(searchLayout);


		}


		listView.setAdapter(listAdapter);
		addMemoryReducingListAdapter(listAdapter);

	}





}
