package com.belretro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belretro.android.R;
import com.belretro.android.lists.GenericResultListAdapter;
import com.belretro.android.util.ListUtils;

/**
 * Library song list (result type 12) with a "shuffle all tracks" section shown only while tracks
 * exist.
 */
public class MyLibrarySongs extends BaseActivityAlphaDialog {

	private LinearLayout topView;
	private RelativeLayout listViewLayout;
	private LinearLayout shuffleSection;
	private LinearLayout shuffleAllTracksRow;
	private Handler handler;
	private boolean isShufflingTracks; // so that we can prevent double clicking of shuffle button


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_library_songs);
		handler = new Handler();
		super.initControls();
	}


	@Override
	protected void onPostBind() {
		super.onPostBind();
		initControls();

		initAlphaDialog();

	}



	@Override
	protected void initControls() {

		listView = (ListView)findViewById(R.id.my_library_songs_list_view);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


		listAdapter = new GenericResultListAdapter(this, new Handler(),
				12, listView, getDownloadQueueManager(), getPlayQueueService());
		listAdapter.setShowDownloadButton(false);
		listView.setAdapter(listAdapter);
		addMemoryReducingListAdapter(listAdapter);

		// add the shuffle section for shuffling all of the tracks..
		topView = (LinearLayout)findViewById(R.id.top_view);
		listViewLayout = (RelativeLayout)findViewById(R.id.list_view_layout);
		shuffleSection = (LinearLayout)findViewById(R.id.my_library_songs_shuffle_section);
		shuffleAllTracksRow = (LinearLayout)findViewById(R.id.my_library_songs_shuffle_all_tracks);
		// The shuffle row may be absent from the layout, in which case no listener is attached.
		if(shuffleAllTracksRow != null) {
			shuffleAllTracksRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
										// Shuffles the adapter's current tracks into the play
										// queue; alreadyStartingPlayback is set before PlayQueue
										// opens so that screen sees playback is already being
										// started.
										getPlayQueueService().addTracksToQueue(ListUtils.shuffleTracks(listAdapter.getTracks()));
										PlayQueue.alreadyStartingPlayback = true;
										Intent intent = new Intent(MyLibrarySongs.this, PlayQueue.class);
										startActivity(intent);
										isShufflingTracks = false;
									}
								});
							}
						}).start();
					}
				}
			});
		}
		
		// Run after the adapter is set so the shuffle section reflects the loaded tracks.
		updateUI();

	}

	/**
	 * Adds the shuffle section just above the list layout when tracks exist and it is not already
	 * a child, and removes it when the list is null or empty, so it is never added twice.
	 */
	public void updateUI() {

		// update the UI so that it only displays the "shuffle all tracks" section
		// if there are tracks
		if(listAdapter.getTracks() != null && !listAdapter.getTracks().isEmpty()) {
			if(listAdapter.getTracks().size() > 0) {
				if(topView.indexOfChild(shuffleSection) == -1) {
					int indexOfListView = topView.indexOfChild(listViewLayout);
					topView.addView(shuffleSection, indexOfListView);
				}
			}
		} else {
			if(topView.indexOfChild(shuffleSection) != -1) {
				topView.removeView(shuffleSection);
			}
		}
	}



}
