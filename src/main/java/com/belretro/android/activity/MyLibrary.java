/*
 * Main screen for the user's library, with four rows that each start a list activity and pass a
 * resultType extra. The albums, artists and playlists rows go to GenericResultListActivity with
 * 11, 10 and 13. The songs row goes to MyLibrarySongs with 12. No other extras are sent, so unlike
 * the downloads screen no filter is applied.
 */
package com.belretro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.belretro.android.R;

public class MyLibrary extends BaseActivity {
	
    private LinearLayout myLibrarySongs;
    private LinearLayout myLibraryAlbums;
	private LinearLayout myLibraryArtists;
	private LinearLayout myLibraryPlaylists;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_library);
		// The layout must be set before initControls looks up the rows, or findViewById returns
		// null and the listener calls throw.
		super.initControls();
        initControls();
	}
    
    @Override
	protected void initControls() {
    	
    	myLibrarySongs = (LinearLayout)findViewById(R.id.my_library_songs);
    	myLibrarySongs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(MyLibrary.this, MyLibrarySongs.class);
            	// MyLibrarySongs builds its adapter with result type 12 itself and does not read
            	// this extra.
            	intent.putExtra("resultType", 12);
            	startActivity(intent);
            }
        });

    	
    	myLibraryAlbums = (LinearLayout)findViewById(R.id.my_library_albums);
    	myLibraryAlbums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(MyLibrary.this, GenericResultListActivity.class);
            	intent.putExtra("resultType", 11);
            	startActivity(intent);
            }
        });

    	
    	myLibraryArtists = (LinearLayout)findViewById(R.id.my_library_artists);
    	myLibraryArtists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(MyLibrary.this, GenericResultListActivity.class);
            	intent.putExtra("resultType", 10);
            	startActivity(intent);
            	
            }
        });
    	

    	myLibraryPlaylists = (LinearLayout)findViewById(R.id.my_library_playlists);
    	myLibraryPlaylists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(MyLibrary.this, GenericResultListActivity.class);
            	intent.putExtra("resultType", 13);
            	startActivity(intent);
            }
        });
    
    }

}
