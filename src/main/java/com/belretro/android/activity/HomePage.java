/*
 * Drives the app's home screen, choosing between an online layout with navigation buttons and an
 * offline layout with only a downloads button and a return-to-online button, based on two
 * offline-mode preferences. onCreate picks the layout and starts or pauses the offline play
 * reporter and download queue to match. updateUIMode repeats that check on every resume and swaps
 * layouts only when the mode has flipped, as tracked by the offlineMode flag. After each check it
 * loads the art of the album stored as currently playing, reading a cached file or downloading and
 * caching it on a worker thread. It then scales and crops the image to fill the screen as the top
 * view's background, and the media player's started-playing callback triggers the same reload.
 */
package com.belretro.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.media.MogMediaPlayerListener;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.OfflinePlayReporterService;
import com.belretro.android.util.AnalyticsUtils;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.HttpConnectionUtils;
import com.belretro.android.util.ImageUtils;
import com.belretro.android.util.LoginUtils;
import com.belretro.android.util.MogUtils;
import com.belretro.android.util.Preferences;
import com.belretro.android.util.VoiceSearchUtils;
import com.belretro.api.model.Track;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.UpdateManager;

/**
 * The home page. Offers navigation buttons in online mode, a reduced set of
 * controls in offline mode, and shows the currently playing album art as background.
 */
public class HomePage extends BaseActivity implements MogMediaPlayerListener {
	/**
	 * Root view whose background holds the album art; it is looked up again after every layout
	 * swap because setContentView replaces the whole view tree.
	 */
	protected LinearLayout homePageTopView;
	private Context _context;
	protected Handler handler;
	/**
	 * Album id whose art was last applied or queued; loadAlbumArt compares the stored playing id
	 * against it to skip reloading the same album.
	 */
	protected String currentlyDisplayedAlbumId;
	/**
	 * Requested art size, used both to build the cache filename and to build the image URL, so the
	 * cached and downloaded copies share one key.
	 */
	protected static final int ALBUM_ART_WIDTH = 800;
	protected static final int ALBUM_ART_HEIGHT = 800;
	protected int albumArtWidth;
	protected int albumArtHeight;
	protected Button searchButton;
	protected Button myLibraryButton;
	protected Button browseButton;
	protected Button mogChartsButton;
	protected Button newReleasesButton;
	protected Button downloadsButton;
	protected Button onlineModeButton;
	protected Bitmap darkTransparencyBitmap;
	/**
	 * Records which layout is currently inflated, so updateUIMode can tell whether the preferences
	 * now call for a different one.
	 */
	private boolean offlineMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same object as HomePage.this, kept so the anonymous click listeners can fetch strings.
		_context=this;
		handler = new Handler();
		// Either preference alone puts the screen offline. Both control bindings must follow
		// setContentView, because findViewById only sees the layout just set.
		if (Preferences.forceOfflineMode(this) || Preferences.temporaryOfflineMode(this)){
			offlineMode=true;
			setContentView(R.layout.home_page_offline);
			OfflinePlayReporterService.getInstance().stop();
			DownloadQueueManager.getInstance().pause();
			super.initControls();
			initOfflineControls();
		} else {
			offlineMode=false;
			setContentView(R.layout.home_page_new);
			OfflinePlayReporterService.getInstance().start();
			DownloadQueueManager.getInstance().start();
			super.initControls();
			initControls();
		}
		adjustRadioControlsLayout();
		
		// Forward to the play queue when playback was requested.
		if (getIntent().getBooleanExtra("startPlayback", false)) {
			Intent forwardToPlayQueue = new Intent(this, PlayQueue.class);
			forwardToPlayQueue.putExtra("startPlayback", true);
			startActivity(forwardToPlayQueue);
		}

		checkForUpdates();
	}

	private void checkForUpdates() {
		// Update checks are only registered for debug clients.
		if (MogUtils.IS_DEBUG_CLIENT){
			UpdateManager.register(this, MogUtils.getHockeyAppAppId(getApplicationContext(), MogUtils.IS_DEBUG_CLIENT));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// updateUIMode re-reads the offline preferences each time the screen returns, so a mode
		// change made on another screen is applied here, and it also reloads the art.
		adjustRadioControlsLayout();
		this.toggleTitlebarPlayQueueButtonVisibility();
		this.updateUIMode();
	}

	@Override
	protected void onPostBind() {
		super.onPostBind();
		this.toggleTitlebarPlayQueueButtonVisibility();
		checkForVoiceSearchCommands();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Each branch runs only when the flag disagrees with the preferences, so repeated calls in the
	 * same mode keep the current views and listeners. The radio controls, padding and album art
	 * are refreshed on every call, since the layout may have just been replaced.
	 */
	protected void updateUIMode() {
		if (Preferences.forceOfflineMode(this) || Preferences.temporaryOfflineMode(this)) {
			if (!offlineMode){
				offlineMode=true;
				setContentView(R.layout.home_page_offline);
				OfflinePlayReporterService.getInstance().stop();
				DownloadQueueManager.getInstance().pause();
				super.initControls();
				initOfflineControls();
			}
		} else {
			if (offlineMode){
				offlineMode=false;
				setContentView(R.layout.home_page_new);
				OfflinePlayReporterService.getInstance().start();
				DownloadQueueManager.getInstance().start();
				super.initControls();
				initControls();
			}
		}
		initRadioModeControls();
		adjustRadioControlsLayout();
		loadAlbumArt();
	}

	/**
	 * Binds the offline layout. The Downloads handler repeats the online one because both layouts
	 * use the same view id for that button.
	 */
	protected void initOfflineControls() {
		// Find the main top-level views.
		homePageTopView=(LinearLayout)findViewById(R.id.home_screen_top_view);
		onlineModeButton=(Button) findViewById(R.id.home_online_mode_button);
		downloadsButton=(Button) findViewById(R.id.home_downloads_button);

		// Attach onClick handlers to buttons.
		
		//DOWNLOADS
		downloadsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Map<String,String> params=new HashMap<String,String>();
				params.put("Home Page Button", "Downloads");
				AnalyticsUtils.logEvent("Home Page Button Pressed", params);
				Intent i = new Intent(HomePage.this, MyDownloads.class);
				startActivity(i);
			}
		});
		
		//ONLINE MODE
		onlineModeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Going online needs a live connection and the stored "canResumeOnlineMode" value
				// set to "on"; otherwise the user gets an alert or a toast and the screen stays
				// offline.
				boolean isConnected=ConnectivityUtils.isConnected(HomePage.this);
				if (!isConnected) {
					HomePage.this.showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_online_when_connected));
				} 
				else {
					// Only switch back online if online mode can be resumed.
					if("on".equals(Preferences.get(HomePage.this, "canResumeOnlineMode"))){
						// Setting both preferences to "off" is what makes updateUIMode's check
						// read as online, so it swaps back to the online layout and restarts the
						// download queue.
						Preferences.put(HomePage.this, "forceOfflineMode", "off");
						Preferences.put(HomePage.this, "temporaryOfflineMode", "off");
						// Restart the reporter thread now that the user is back online.
						OfflinePlayReporterService.getInstance().start();
						HomePage.this.getPlayQueueService().refreshAfterConnectivityChange();
						updateUIMode();
					} else {
						Toast.makeText(HomePage.this, _context.getString(R.string.toast_online_mode_not_available), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Radio is not available offline.
		if (playControlRadioButton!=null) {
			playControlRadioButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// If the radio controls are showing, hide them.
					if (radioControls.getVisibility()==View.VISIBLE) {
						radioControls.setVisibility(View.GONE);
					} else {
						Toast.makeText(HomePage.this, _context.getString(R.string.toast_radio_not_available_offline), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Binds the online layout. Every button except Downloads checks connectivity on each tap and
	 * shows an alert instead of navigating when there is no connection.
	 */
	@Override
	protected void initControls() {
		// Find the main top-level views.
		homePageTopView=(LinearLayout)findViewById(R.id.home_screen_top_view);
		searchButton = (Button) findViewById(R.id.home_search_button);
		newReleasesButton=(Button) findViewById(R.id.home_new_releases_button);
		mogChartsButton = (Button)findViewById(R.id.home_charts_button);
		browseButton = (Button)findViewById(R.id.home_browse_button);
		myLibraryButton = (Button)findViewById(R.id.home_my_library_button);
		downloadsButton = (Button) findViewById(R.id.home_downloads_button);

		// Attach onClick handlers to buttons.
		
		//SEARCH
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isConnected=ConnectivityUtils.isConnected(HomePage.this);
				if (!isConnected) {
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_search_when_connected));
				} 
				else {
					// Each navigation logs the same event name with a one-entry map, so the
					// buttons are told apart only by the parameter value.
					Map<String,String> params=new HashMap<String,String>();
					params.put("Home Page Button", "Search");
					AnalyticsUtils.logEvent("Home Page Button Pressed", params);
					Intent i = new Intent(HomePage.this, Search.class);
					startActivity(i);
				}
			}
		});
		
		//NEW RELEASES
		newReleasesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isConnected=ConnectivityUtils.isConnected(HomePage.this);
				if (!isConnected) {
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_new_releases_when_connected));
				} 
				else {
					Map<String,String> params=new HashMap<String,String>();
					params.put("Home Page Button", "New Releases");
					AnalyticsUtils.logEvent("Home Page Button Pressed", params);
					Intent intent = new Intent(HomePage.this, GenericResultListActivity.class);
					intent.putExtra("resultType", 20);
					startActivity(intent);
				}
			}
		});
		//CHARTS
		mogChartsButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				boolean isConnected=ConnectivityUtils.isConnected(HomePage.this);
				if (!isConnected) {
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_mog_charts_when_connected));
				} 
				else {
					Map<String,String> params=new HashMap<String,String>();
					params.put("Home Page Button", "Charts");
					AnalyticsUtils.logEvent("Home Page Button Pressed", params);
					Intent intent = new Intent(HomePage.this, BrowseCharts.class);					
					startActivity(intent);
				}
			}
		});
		//BROWSE
		browseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isConnected=ConnectivityUtils.isConnected(HomePage.this);
				if (!isConnected) {
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_browse_when_connected));
				} 
				else {
					Map<String,String> params=new HashMap<String,String>();
					params.put("Home Page Button", "Browse");
					AnalyticsUtils.logEvent("Home Page Button Pressed", params);
					Intent intent = new Intent(HomePage.this, Browse.class);					
					startActivity(intent);
				}
			}
		});
		//MY LIBRARY - FAVORITES
		myLibraryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isConnected=ConnectivityUtils.isConnected(HomePage.this);
				if (!isConnected) {
					showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_favorites_when_connected));
				} 
				else {
					Map<String,String> params=new HashMap<String,String>();
					params.put("Home Page Button", "Favorites");
					AnalyticsUtils.logEvent("Home Page Button Pressed", params);
					Intent i = new Intent(HomePage.this, MyLibrary.class);
					startActivity(i);
				}
			}
		});
		
		//DOWNLOADS
		downloadsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Map<String,String> params=new HashMap<String,String>();
				params.put("Home Page Button", "Downloads");
				AnalyticsUtils.logEvent("Home Page Button Pressed", params);
				Intent i = new Intent(HomePage.this, MyDownloads.class);
				startActivity(i);
			}
		});
	}
	
	/**
	 * Reserves bottom padding equal to the play drawable's intrinsic height under the radio
	 * controls. A drawable without an intrinsic size reports -1, hence the positive check, and a
	 * layout without the view is skipped.
	 */
	protected void adjustRadioControlsLayout() {
		LinearLayout radioControlsLayout=(LinearLayout)findViewById(R.id.radio_controls_layout);
		if (radioControlsLayout!=null) {
			int playbackHeight=this.getResources().getDrawable(R.drawable.playqueue_play).getIntrinsicHeight();
			if (playbackHeight>0) {
				radioControlsLayout.setPadding(0, 0, 0, playbackHeight);
			}
		}
	}

	protected void loadAlbumArt(){

		// Check user settings. If the user doesn't desire to see album art on HomePage, remove it.
		if(!Preferences.showHomePageArt(this)){
			// With art disabled, the background is cleared rather than left showing an earlier
			// album.
			homePageTopView.setBackgroundDrawable(null);
		} else {

			try {
				String albumId=Preferences.get(this, "currentlyPlayingAlbumId");
				// A missing or empty id leaves the current background untouched.
				if (albumId!=null && albumId.length()>0) {
					if (currentlyDisplayedAlbumId==null || !currentlyDisplayedAlbumId.equals(albumId)) {
						final String cachedFilename=CachedContentService.cachedAlbumFilename(albumId, ALBUM_ART_WIDTH, ALBUM_ART_HEIGHT);
						// The cached file is decoded in a Runnable posted to the handler created
						// in onCreate, so it runs on the main thread. The id is recorded at once,
						// so a repeat call before the post runs won't queue the same work again.
						if(CachedContentService.hasCachedFile(cachedFilename)){
							handler.post(new Runnable(){
								public void run(){
									try {
										// If opening or decoding throws, the catch logs it and the
										// background stays as it was.
										FileInputStream fileInputStream=new FileInputStream(cachedFilename);
										Bitmap bm=BitmapFactory.decodeStream(fileInputStream);
										fileInputStream.close();
										setBitmapWithTransparency(bm);
									} catch (Throwable t) {
										ExceptionUtils.caughtThrowable(t, "HomePage.loadAlbumArt");
									}
								}
							});
							currentlyDisplayedAlbumId=albumId;
						} else {
							// Without a cached copy, the image is fetched on a new thread and
							// applied through the handler, because views must be touched on the
							// main thread. The id is recorded only after a bitmap arrives, so a
							// failed fetch leaves it unset and the next call tries again. The
							// bitmap is then written to the cache under the filename checked
							// above.
							new Thread(){
								public void run() {
									try {
										final String imageURL=ImageUtils.getAlbumImageURL(albumId, ALBUM_ART_WIDTH, ALBUM_ART_HEIGHT);
										final Bitmap bitmap=HttpConnectionUtils.getLargeBitmapFromURLViaDisk(imageURL);
										if (bitmap!=null) {
											handler.post(new Runnable(){
												public void run() {
													setBitmapWithTransparency(bitmap);
													currentlyDisplayedAlbumId=albumId;
												}
											});
											CachedContentService.cacheBitmap(bitmap, cachedFilename);
										} else {
											Log.e("HomePage.loadAlbumArt", "Error loading image from URL:"+imageURL);
										}
									} catch (Throwable t) {
										ExceptionUtils.caughtThrowable(t, "HomePage.loadAlbumArt");
									}
								}
							}.start();
						}
					}
				}
			} catch (Throwable t) {
				ExceptionUtils.caughtThrowable(t, "HomePage.loadAlbumArt");
			}
		}
	}

	protected void setBitmapWithTransparency(Bitmap bitmap){
		if (bitmap!=null) {
			try {
				int pageWidth = getHomePageWidth();
				int pageHeight = getHomePageHeight();
				
				// Crop out the horizontal middle section of the image so the page gets filled.
				
				// First, scale the bitmap to a square with the height of the page.
				try {
					// If scaling throws, the unscaled bitmap is passed on to the crop step.
					bitmap = Bitmap.createScaledBitmap(bitmap, pageHeight, pageHeight, true);
				} catch (Throwable t) {
					ExceptionUtils.caughtThrowable(t, "HomePage.setBitmapWithTransparency");
				}
				
				// At this point, we know the bitmap is a square -- it is the same height and width.
				int cropStartX = ((pageHeight-pageWidth)/2);
				try {
					bitmap = Bitmap.createBitmap(bitmap, cropStartX, 0, pageWidth, pageHeight);
				} catch (Throwable t) {
					ExceptionUtils.caughtThrowable(t, "HomePage.setBitmapWithTransparency");
				}
				homePageTopView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			} catch (Throwable t){
				ExceptionUtils.caughtThrowable(t, "HomePage.setBitmapWithTransparency");
			}
		}
	}

	/**
	 * Uses the full display width from DisplayMetrics rather than the view's measured size, so the
	 * crop always matches the screen.
	 */
	protected int getHomePageWidth(){
		// Get the actual width of the screen
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	protected int getHomePageHeight(){
		// Get the actual height of the screen
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		// For common screen heights, subtract the space taken by system bars.
		if (screenHeight==800) {
			screenHeight=762;
		}
		else if (screenHeight==854) {
			screenHeight=816;
		}
		else if (screenHeight==480) {
			// This removes 25px
			screenHeight=455;
		}
		return screenHeight;
	}

	/**
	 * Only the started-playing callback acts. It reloads art, which returns early when the playing
	 * album has not changed.
	 */
	public void onBufferingUpdate(Track track, int percentBuffered) {}
	public void onFinishedPlaying(Track track) {}
	public void onStartedPlaying(Track track) { 
		loadAlbumArt(); 
	}
	public void onPreparingTrack(Track track) {}
	public void onLoadingRadioTracks() {}
	public void onFinishedLoadingRadioTracks() {}
	public void onPausedPlaying(Track track) {}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed=false;
		// Only a first, non-repeated BACK press closes all activities; held-key repeats and all
		// other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// End the app when the user presses the BACK button on the HomePage.
			LoginUtils.finishAllActivities(this);
			processed=true;
		} else {
			processed=super.onKeyDown(keyCode, event);
		}
		return processed;
	}
	
	protected void checkForVoiceSearchCommands(){
		// If a voice search query is pending, clear it and execute it.
		String searchQuery=Preferences.get(this, "voiceSearchQuery");
		if (searchQuery!=null && searchQuery.length()>0) {
			// The stored query is cleared before it runs, so a later bind won't execute it a
			// second time.
			Preferences.put(this, "voiceSearchQuery", null);
			VoiceSearchUtils.executeListenToQuery(this, searchQuery);
		}
	}

}
