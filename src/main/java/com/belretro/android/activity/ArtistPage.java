/*
 * Shows one artist's action menu and routes each tapped row to a result list, artist radio,
 * sharing or bookmarking. onCreate reads the artist id and filter type from the launching intent
 * and tries the content cache. onPostBind either wires the rows at once or first fetches the
 * artist on a worker thread behind a progress dialog. Worker results come back to the UI thread
 * through a Handler. The rows that need the network check connectivity, and most of them also
 * check the forced and temporary offline preferences, before doing anything.
 */
package com.belretro.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.android.util.FacebookUtils;
import com.belretro.android.util.Preferences;
import com.belretro.android.util.VariousArtistUtils;
import com.belretro.api.model.Artist;

public class ArtistPage extends BaseActivity {

	/**
	 * Set in onCreate from the cache, or, when that yields null, written by the worker thread in
	 * refetchArtist. Every click listener reads it, so it must be non-null before initControls
	 * runs.
	 */
	private Artist artist;
	private String artistId;
	/**
	 * Refers to this activity; the anonymous listeners use it for string lookups, alerts and
	 * toasts.
	 */
	private BaseActivity _context;
	/**
	 * Created in onCreate, so it posts to the thread that ran onCreate; worker threads use it to
	 * hand their results back for UI work.
	 */
	private Handler handler;
	
	// Layout
	private TextView playArtistRadioTextView;
	private LinearLayout albumsRow;
	private LinearLayout songsRow;
	private LinearLayout playlistsRow;
	private LinearLayout artistRadioRow;
	private LinearLayout similarArtistsRow;
	private LinearLayout shareRow;
	private LinearLayout shareFacebookRow;
	private LinearLayout addFavoriteRow;

	// The filterType is My Library, My Downloads, or otherwise search. This
	// determines which result lists are opened from this page.
	private String filterType;
	
	/**
	 * Holds the most recently shown connection alert so its OK listener can dismiss it; the
	 * similar-artists, both share and the add-favorite rows all assign it.
	 */
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artist_page);
		
		// A missing extra leaves this null, which the albums and songs rows treat the same as
		// search.
		filterType = getIntent().getStringExtra("filterType");
		
		// Calls the BaseActivity version explicitly; this class's override dereferences artist, so
		// it is deferred to onPostBind.
		super.initControls();
		handler = new Handler();
		
		artistId = getIntent().getStringExtra("artistId");
		// A null result sends onPostBind down the network fetch path instead of wiring the rows
		// directly.
		artist = CachedContentService.getArtist(artistId);
		_context = this;
	}

	@Override
	protected void onPostBind() {
		super.onPostBind();
		// Either branch ends with initControls running only once artist is non-null.
		if (artist == null) {
			refetchArtist(artistId);
		} else {
			initControls();
		}
	}

	protected void refetchArtist(final String artistId) {
		// A null or empty id cannot be fetched, so it goes straight to the error dialog in the
		// else branch.
		if (artistId != null && artistId.length() > 0) {
			// Indeterminate progress dialog; both worker outcomes post its dismissal back to the
			// UI thread.
			final ProgressDialog dialog = ProgressDialog.show(ArtistPage.this, _context.getString(R.string.title_blank), _context.getString(R.string.text_loading_artist), true);
			new Thread(new Runnable() {
				public void run()
				{
					// The network call runs off the UI thread, and its result lands in the shared
					// field before either posted runnable reads it.
					artist = RestAdapterProxy.getArtist(artistId);
					if (artist != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									// Views may only be touched on the UI thread, hence the post;
									// a Throwable thrown while building the controls is reported
									// under the tag ArtistPage.refetchArtist instead of crashing
									// the activity.
									initControls();
									dialog.dismiss();
								} catch (Throwable e) {
									ExceptionUtils.caughtThrowable(e, "ArtistPage.refetchArtist");
								}
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								// The page cannot work without an artist, so acknowledging the
								// error closes the activity.
								new AlertDialog.Builder(ArtistPage.this).setTitle(_context.getString(R.string.title_error)).setMessage(_context.getString(R.string.text_error_loading_artist)).setNeutralButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int wich) {
										finish();
									}
								}).create().show();
							}
						});
					}
					
				}
			}).start();
		
		} else {
			// Same error dialog as a failed fetch, but shown with no progress dialog; OK finishes
			// the activity.
			new AlertDialog.Builder(ArtistPage.this).setTitle(_context.getString(R.string.title_error)).setMessage(_context.getString(R.string.text_error_loading_artist)).setNeutralButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int wich) {
					finish();
				}
			}).create().show();
		}
	}

	@Override
	protected void initControls() {
		// Example: an artist named Blue gives the nav bar title Blue and the label Play Blue
		// Radio.
		setNavBarTitle(artist.getArtistName());
		playArtistRadioTextView = (TextView) findViewById(R.id.artist_page_play_artist_radio);
		playArtistRadioTextView.setText("Play " + artist.getArtistName() + " Radio");

		// findViewById yields null for ids missing from the inflated layout. The first four rows
		// are used directly, while the last four are null-checked below before listeners are
		// attached.
		albumsRow = (LinearLayout) findViewById(R.id.artist_page_albums_row);
		songsRow = (LinearLayout) findViewById(R.id.artist_page_songs_row);
		playlistsRow = (LinearLayout) findViewById(R.id.artist_page_playlists_row);
		artistRadioRow = (LinearLayout) findViewById(R.id.artist_page_artist_radio_row);
		similarArtistsRow = (LinearLayout) findViewById(R.id.artist_page_similar_artists_row);
		addFavoriteRow = (LinearLayout) findViewById(R.id.artist_page_add_favorite);
		shareRow = (LinearLayout) findViewById(R.id.artist_share);
		shareFacebookRow = (LinearLayout) findViewById(R.id.artist_share_facebook);
		
		albumsRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// filterType picks the list. MY_LIBRARY uses result type 14, MY_DOWNLOADS uses 6
				// and shows the offline search filter, and any other value, null included, uses 30
				// with sort options shown.
				Intent intent = null;

				// My Library
				if (filterType != null && filterType.equals("MY_LIBRARY")) {
					intent = new Intent(ArtistPage.this, GenericResultListActivity.class);
					intent.putExtra("resultType", 14);	
				} else if (filterType != null && filterType.equals("MY_DOWNLOADS")) { // My Downloads
					intent = new Intent(ArtistPage.this, GenericResultListActivity.class);
					intent.putExtra("resultType", 6);
					intent.putExtra("displayOfflineSearchFilter", true);
				} else { // Search
					intent = new Intent(ArtistPage.this, GenericResultListActivity.class);
					intent.putExtra("resultType", 30);
					intent.putExtra("displaySortOptions", true);
				}
				
				// Every branch passes the same artist id and name, so the opened list is scoped to
				// this artist.
				intent.putExtra("artistId", artist.getArtistId());
				intent.putExtra("artistName", artist.getArtistName());
				startActivity(intent);
				
			}
		});
		
		songsRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				// Songs are refused for the various-artists entry; the dialog only informs, and
				// its OK does nothing beyond closing it.
				if (VariousArtistUtils.isVariousArtist(artist)) {
					new AlertDialog.Builder(ArtistPage.this).setTitle(_context.getString(R.string.title_cant_show_songs)).setMessage(String.format(_context.getString(R.string.text_cant_show_songs), artist.getArtistName())).setNegativeButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int wich) {
							// nop
						}
					}).create().show();
				} else {
					// Same filterType mapping as the albums row with types 15, 7 and 31, except
					// that the search branch sets no sort-options flag.
					Intent intent = null;

					// My Library
					if (filterType != null && filterType.equals("MY_LIBRARY")) {
						intent = new Intent(ArtistPage.this, GenericResultListActivity.class);
						intent.putExtra("resultType", 15);
					} else if (filterType != null && filterType.equals("MY_DOWNLOADS")) { // My Downloads
						intent = new Intent(ArtistPage.this, GenericResultListActivity.class);
						intent.putExtra("resultType", 7);
						intent.putExtra("displayOfflineSearchFilter", true);
					} else { // Search
						intent = new Intent(ArtistPage.this, GenericResultListActivity.class);
						intent.putExtra("resultType", 31);
					}
					
					intent.putExtra("artistId", artist.getArtistId());
					intent.putExtra("artistName", artist.getArtistName());
					startActivity(intent);
				}
			}
		});
		
		playlistsRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Playlists ignore filterType and always use result type 32.
				Intent intent = new Intent(ArtistPage.this, GenericResultListActivity.class);
				intent.putExtra("resultType", 32);
				intent.putExtra("artistId", artist.getArtistId());
				intent.putExtra("artistName", artist.getArtistName());
				startActivity(intent);
			}
		});
		
		artistRadioRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// There are three outcomes. If connected with neither offline preference set,
				// radio starts. If connected but in forced or temporary offline mode, the offline
				// message is shown. If not connected, the message is chosen by those same two
				// preferences.
				if (ConnectivityUtils.isConnected(ArtistPage.this)) {
					if (!Preferences.forceOfflineMode(_context) && !Preferences.temporaryOfflineMode(_context)) {
						// Radio is refused for the various-artists entry, and only an
						// informational dialog is shown.
						if (VariousArtistUtils.isVariousArtist(artist)) {
							new AlertDialog.Builder(ArtistPage.this).setTitle(_context.getString(R.string.title_cant_play_radio)).setMessage(String.format(_context.getString(R.string.text_cant_play_radio), artist.getArtistName())).setNegativeButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int wich) {
									// nop
								}
							}).create().show();
						} else {
							//Prep the PlayQueue library for changes
							getPlayQueueService().setArtistRadioSliderValue(0);
							// Start this new Artist Radio
							getPlayQueueService().startArtistRadio(artist);
							// Open the Play Queue
							Intent intent = new Intent(ArtistPage.this, PlayQueue.class);
							// PlayQueue opens only after the queue service has had its slider
							// reset to 0 and the artist radio started, in that order.
							intent.putExtra("artistRadio", true);
							intent.putExtra("startPlayback", true);
							startActivity(intent);
						}
					} else {
						showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_artist_radio_when_offline));
					}
				} else {
					if (!Preferences.forceOfflineMode(_context) && !Preferences.temporaryOfflineMode(_context)){
						showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_artist_radio_when_connected));
					} else {
						showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_artist_radio_when_offline));					
					}
				}
			}
		});
		
		// Connectivity Required
		if (similarArtistsRow != null) {
			similarArtistsRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Result type 35 opens only when connected and neither offline preference is
					// set.
					if (ConnectivityUtils.isConnected(ArtistPage.this)) {
						if (!Preferences.forceOfflineMode(_context) && !Preferences.temporaryOfflineMode(_context)) {
							// Similar artists
							Intent intent = new Intent(ArtistPage.this, GenericResultListActivity.class);
							intent.putExtra("resultType", 35);
							intent.putExtra("artistId", artist.getArtistId());
							intent.putExtra("artistName", artist.getArtistName());
							startActivity(intent);
						} else {
							showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_similar_artists_when_offline));
						}
					} else {
						// Not connected: the message depends on whether an offline preference is
						// on, and the dialog is kept in alertDialog so its OK listener can dismiss
						// it.
						AlertDialog.Builder alert = new AlertDialog.Builder(ArtistPage.this);
						alert.setTitle(_context.getString(R.string.title_connection_required));
						
						if (!Preferences.forceOfflineMode(_context) && !Preferences.temporaryOfflineMode(_context)) {
							alert.setMessage(_context.getString(R.string.text_similar_artists_when_connected));
						} else {
							alert.setMessage(_context.getString(R.string.text_similar_artists_when_offline));
						}
						
						alert.setPositiveButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int which) {
			            		alertDialog.dismiss();
			            	}
			            });
						
						alertDialog = alert.show();
					}
				}
			});
		}
		
		// Connectivity required
		if (shareFacebookRow != null) {
			shareFacebookRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Checks connectivity only; unlike the radio, similar-artists and favorite
					// rows, the offline preferences are not consulted here.
					if (ConnectivityUtils.isConnected(ArtistPage.this)) {
						
						FacebookUtils facebook = new FacebookUtils(ArtistPage.this);
						String message = artist.getArtistName();
						// The link ends with the artist id, so id 42 gives a path ending in
						// /m/artist/42.
						String link = "http://musicservice.example/m/artist/" + artist.getArtistId();
						
						facebook.shareToFacebook(message, link);

					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ArtistPage.this);
						alert.setTitle(_context.getString(R.string.title_connection_required));
						
						alert.setMessage("Sharing requires a network connection!");
						
						alert.setPositiveButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int which) {
			            		alertDialog.dismiss();
			            	}
			            });
						
						alertDialog = alert.show();
					}
				}
			});
		}
		
		// Connectivity required
		if (shareRow != null) {
			shareRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Same connectivity-only check as the Facebook row. The text embeds the artist
					// name and the same id-based link and is handed, with a fixed subject, to the
					// inherited share method.
					if (ConnectivityUtils.isConnected(ArtistPage.this)) {
						
						String text = "I'm listening to " + artist.getArtistName() + " on MusicService. @musicservice http://musicservice.example/m/artist/" + artist.getArtistId();
						String subject = "Share artist";

						share(subject, text);
						
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ArtistPage.this);
						alert.setTitle(_context.getString(R.string.title_connection_required));
						
						alert.setMessage("Sharing requires a network connection!");
						
						alert.setPositiveButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int which) {
			            		alertDialog.dismiss();
			            	}
			            });
						
						alertDialog = alert.show();
					}
				}
			});
		}
		
		// add Favorite
		if (addFavoriteRow != null) {
			addFavoriteRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (ConnectivityUtils.isConnected(ArtistPage.this)) {
						if (!Preferences.forceOfflineMode(_context) && !Preferences.temporaryOfflineMode(_context)) {
							// The bookmark call runs on a worker thread, and its boolean result is
							// posted back through handler because alerts and toasts need the UI
							// thread.
							new Thread(new Runnable() {
								public void run() {
									final boolean success = RestAdapterProxy.addBookmark(artist);
									
									handler.post(new Runnable() {
										public void run() {
											// false shows an error alert; true shows a short toast
											// with the artist name formatted into the favorited
											// message.
											if (success == false) {
												_context.showAlert(_context.getString(R.string.title_error), _context.getString(R.string.text_problem_adding_to_library));
											} else {
												String title = artist.getArtistName();
												Toast.makeText(_context, String.format(_context.getString(R.string.toast_favorited), title), Toast.LENGTH_SHORT).show();
											}
										}
									});
								}}
							).start();
	
						} else {
							showAlert(_context.getString(R.string.title_connection_required), _context.getString(R.string.text_add_favorite_when_offline));
						}
					} else {
						// Not connected: the message is again chosen by the two offline
						// preferences, and the dialog is stored in alertDialog for its OK
						// listener.
						AlertDialog.Builder alert = new AlertDialog.Builder(ArtistPage.this);
						alert.setTitle(_context.getString(R.string.title_connection_required));
						if (!Preferences.forceOfflineMode(_context) && !Preferences.temporaryOfflineMode(_context)) {
							alert.setMessage(_context.getString(R.string.text_similar_artists_when_connected));
						} else {
							alert.setMessage(_context.getString(R.string.text_add_favorite_when_offline));
						}
						
						alert.setPositiveButton(_context.getString(R.string.command_ok), new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int which) {
			            		alertDialog.dismiss();
			            	}
			            });
						
						alertDialog = alert.show();
					}
				}
			});
		}
	}
}
