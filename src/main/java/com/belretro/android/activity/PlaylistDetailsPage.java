/*
 * Page for one playlist. onCreate reads the playlistId extra and fetches the playlist from
 * CachedContentService, and onPostBind calls initControls.
 */
package com.belretro.android.activity;

import android.os.Bundle;
import android.os.Handler;

import com.belretro.android.R;
import com.belretro.android.service.CachedContentService;
import com.belretro.api.model.Playlist;

public class PlaylistDetailsPage extends BaseActivity {

	protected Playlist playlist;
	protected Handler handler;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_details_page);
		super.initControls();
		handler = new Handler();
		// getStringExtra gives null when the extra is absent, and that value is passed straight to
		// getPlaylist.
		String playlistId = this.getIntent().getStringExtra("playlistId");
		playlist = CachedContentService.getPlaylist(playlistId);
		
	}


	@Override
	protected void onPostBind() {
		super.onPostBind();
		initControls();

	}


	@Override
	protected void initControls() {
		
	}
	

	
	
}
