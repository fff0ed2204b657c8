/*
 * Menu screen of browse rows, each opening another activity when tapped. onCreate inflates the
 * layout before initControls looks the rows up, and every row then gets a click listener following
 * one pattern: with no connection it shows an alert naming what needs one, otherwise it starts the
 * target activity, in most rows after logging a Browse analytics event tagged with a Type. Several
 * rows share GenericResultListActivity and differ only in the int resultType extra they pass.
 */
package com.belretro.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.belretro.android.R;
import com.belretro.android.util.AnalyticsUtils;
import com.belretro.android.util.ConnectivityUtils;

import java.util.HashMap;
import java.util.Map;

public class Browse extends BaseActivity {
    private LinearLayout editorsPicksRow;
    private  LinearLayout newReleasesRow;
    private  LinearLayout chartsRow;
    private  LinearLayout mogArtistRadioRow;
    private  LinearLayout myLibraryRow;
    private  LinearLayout myPlaylistsRow;
    private LinearLayout moggerPlaylistsRow;
    private LinearLayout justForYouRow;
    /**
     * Holds this activity; used only to resolve alert strings inside the listeners.
     */
    private Context _context;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            _context = this;
            // The layout must be set before initControls, since each findViewById there returns
            // null without it and the setOnClickListener calls would then throw.
            setContentView(R.layout.browse);  
    		// Runs the base class setup first, then this class's override; a plain initControls()
    		// call dispatches only to the override.
    		super.initControls();
            initControls(); 	  	
    }
    
	@Override
	protected void initControls() {
		// All eight rows are looked up in R.layout.browse; a missing id leaves its field null and
		// the listener registration below fails with a NullPointerException.
		myLibraryRow = (LinearLayout)findViewById(R.id.browse_my_library_row);
	    myPlaylistsRow = (LinearLayout)findViewById(R.id.browse_my_playlists_row);
	    newReleasesRow = (LinearLayout)findViewById(R.id.browse_new_releases_row);
	    chartsRow = (LinearLayout)findViewById(R.id.browse_charts_row);
	    editorsPicksRow = (LinearLayout)findViewById(R.id.browse_editors_picks_row);
	    mogArtistRadioRow = (LinearLayout)findViewById(R.id.browse_mog_artist_radio_row);
	    moggerPlaylistsRow = (LinearLayout)findViewById(R.id.browse_mogger_playlists_row);
	    justForYouRow = (LinearLayout)findViewById(R.id.just_for_you_row);
		
	    myLibraryRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connectivity is checked at tap time, not at creation, so the same row can switch
				// between alert and navigation as the network changes.
				if( !ConnectivityUtils.isConnected(Browse.this) )
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_favorites_when_connected));
				else {
					// Each tap builds a fresh one-entry map; the Type value is what tells rows
					// apart within the shared Browse event.
					Map<String, String> params = new HashMap<String, String>();
					params.put("Type", "My Favorites");
					AnalyticsUtils.logEvent("Browse", params);
		
		
					Intent intent = new Intent(Browse.this, MyLibrary.class );				   
					startActivity(intent);	
				}				
			}    	
	    });
	    
	    myPlaylistsRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( !ConnectivityUtils.isConnected(Browse.this) )
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_playlists_when_connected));
				else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Type", "My Playlists");
					AnalyticsUtils.logEvent("Browse", params);
		
		
					Intent intent = new Intent(Browse.this, GenericResultListActivity.class );
					// resultType 26 is the only thing that separates this launch from the new
					// releases (20), editors' picks (24), featured playlists (25) and just-for-you
					// (27) rows.
					intent.putExtra("resultType", 26);
					startActivity(intent);	
				}				
			}    	
	    });
	    
	    newReleasesRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( !ConnectivityUtils.isConnected(Browse.this) )
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_new_releases_when_connected));
				else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Type", "New Releases");
					AnalyticsUtils.logEvent("Browse", params);
		
					
					Intent intent = new Intent(Browse.this, GenericResultListActivity.class );
					intent.putExtra("resultType", 20);
					startActivity(intent);	
				}				
			}    	
	    });
	    
	    // Unlike the other rows, this one logs no analytics event and, when offline, shows the
	    // same message text as the new releases row.
	    justForYouRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( !ConnectivityUtils.isConnected(Browse.this) )
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_new_releases_when_connected));
				else {
					Intent intent = new Intent(Browse.this, GenericResultListActivity.class );
					intent.putExtra("resultType", 27);
					startActivity(intent);	
				}				
			}    	
	    });
	    
	    chartsRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( !ConnectivityUtils.isConnected(Browse.this) )
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_mog_charts_when_connected));
				else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Type", "Charts");
					AnalyticsUtils.logEvent("Browse", params);
		
		
					// Charts, like favorites and radio picks, goes to its own activity and passes
					// no extras.
					Intent intent = new Intent(Browse.this, BrowseCharts.class );				
					startActivity(intent);	
				}				
			}    	
	    });
	    
	    editorsPicksRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( !ConnectivityUtils.isConnected(Browse.this) )
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_todays_albums_when_connected));
				else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Type", "Editors' Picks");
					AnalyticsUtils.logEvent("Browse", params);
		
		
					Intent intent = new Intent(Browse.this, GenericResultListActivity.class );
					intent.putExtra("resultType", 24);
					startActivity(intent);	
				}				
			}    	
	    });
	    
	    
	    mogArtistRadioRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( !ConnectivityUtils.isConnected(Browse.this) )
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_todays_radio_when_connected));
				else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Type", "Todays Radio Picks");
					AnalyticsUtils.logEvent("Browse", params);
		
		
					Intent intent = new Intent(Browse.this, BrowseMogArtistRadio.class );				
					startActivity(intent);	
				}			
			}    	
	    });
	    
	    moggerPlaylistsRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( !ConnectivityUtils.isConnected(Browse.this) )
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_mogger_playlists_when_connected));
				else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Type", "Featured Playlists");
					AnalyticsUtils.logEvent("Browse", params);
		
		
					Intent intent = new Intent(Browse.this, GenericResultListActivity.class );
					intent.putExtra("resultType", 25);
					startActivity(intent);	
				}				
			}    	
	    });
	    
	}
}
