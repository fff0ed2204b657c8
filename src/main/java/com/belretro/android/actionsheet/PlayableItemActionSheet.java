/*
 * Shows a themed list dialog of actions for one track, album, playlist or artist and runs the
 * action the user taps. A caller sets the filter type, then calls one showActionSheet overload,
 * which stores the item and services and hands off to the shared builder. For an album, the
 * overload also starts a background load of the album's tracks, and later album actions wait on it
 * through tracksLoaded. The builder adds labels in a fixed order for each kind, and the click
 * listener maps each list position back to a helper by that same order. The helpers do queue,
 * download and library work on new threads and post toasts, alerts and list refreshes back through
 * a Handler made on the calling thread.
 */
package com.belretro.android.actionsheet;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.lists.PopupListAdapter;
import com.belretro.android.lists.SearchResultsListAdapter;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.AnalyticsUtils;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.FacebookUtils;
import com.belretro.android.util.HttpConnectionUtils;
import com.belretro.android.util.Preferences;
import com.belretro.android.util.SortUtils;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each overload sets only its own item field, and nothing clears these fields. The kind of item is
 * therefore whichever of track, album, playlist or artist is non-null, tested in that order by the
 * builder and the listener.
 */
public class PlayableItemActionSheet {
	
	/**
	 * Set only by showActionSheet(ctx). Every helper and posted runnable uses it for strings,
	 * alerts, toasts and activity starts, so no helper can run before the sheet has been shown.
	 */
	protected BaseActivity context;
	/**
	 * The list the sheet was opened from, which may be null. The first track overload never sets
	 * it, and each use checks for null. Download and library changes refresh it, with extra row
	 * handling when it is a SearchResultsListAdapter.
	 */
	protected BaseAdapter listAdapter;
	protected DownloadQueueManager downloadQueueManager;

	protected PlayQueueService playQueueService;
	protected String filterType;		//indicates which list the item was opened from
	
	protected Track track;
	protected Playlist playlist;
	protected Album album;
	protected Artist artist;
	
	/**
	 * The album object exactly as passed in. Unlike album, it is never replaced by the fetched
	 * copy, so removeFromLibrary can remove the same instance that the adapter's album list holds.
	 */
	protected Album albumInRow;
	/**
	 * Offline tracks of the album, read when the labels are built. The click on position 0 reuses
	 * them, so its download-or-remove choice counts the same tracks as the label did.
	 */
	protected List<Track> downloadedTracks;


	/**
	 * Written only by the album loader thread. It is read by the queue and play workers and by the
	 * dialog's click listener, and it stays false for every kind of item except an album.
	 */
	protected Boolean tracksLoaded = false;		//flag indicating that the album's tracks are available
	
	/**
	 * Kept so the click listener can dismiss the dialog. It is assigned by show() before any click
	 * can arrive.
	 */
	protected AlertDialog alertDialog;
	
	/*-----------initializers given different attached data--------*/
	
	public void showActionSheet(BaseActivity ctx, Track theTrack, DownloadQueueManager downloadManager, PlayQueueService playQueueService) {
		this.track = theTrack;
		this.downloadQueueManager = downloadManager;
		this.playQueueService = playQueueService;
		// The fields are stored before the builder runs because the builder reads them to choose
		// the labels.
		this.showActionSheet(ctx);
	}
	
	public void showActionSheet(BaseActivity ctx, Track theTrack, BaseAdapter listAdapter, DownloadQueueManager downloadManager, PlayQueueService playQueueService) {
		this.track = theTrack;
		this.listAdapter = listAdapter;
		this.downloadQueueManager = downloadManager;
		this.playQueueService = playQueueService;
		this.showActionSheet(ctx);
	}

	/**
	 * Shows the sheet at once and loads the album's tracks behind it. Album actions can therefore
	 * be tapped before the tracks arrive, and they then report that tracks are still being
	 * fetched.
	 */
	public void showActionSheet(BaseActivity ctx, Album theAlbum, BaseAdapter listAdapter, DownloadQueueManager downloadManager, PlayQueueService playQueueService) {
		this.album = theAlbum;
		this.albumInRow = theAlbum;
		this.listAdapter = listAdapter;
		this.downloadQueueManager = downloadManager;
		this.playQueueService = playQueueService;
		// Must run before the loader thread starts, because it sets context, which the loader's
		// connectivity check and failure toast read.
		this.showActionSheet(ctx);
		
		// Made on the calling thread, which also builds the dialog, so the failure toast posted
		// from the loader runs there.
		final Handler handler = new Handler();

		new Thread (new Runnable() {
			public void run() {
				
				List<Track> tracks = DBManager.getOfflineTracksForAlbum(album);			//get offline tracks for the Album
				
				//------------------CASE: OFFLINE TRACKS FOR THIS ALBUM NOT FOUND, OR NOT SHOWING DOWNLOADS-----------//
				if ((tracks.isEmpty() || filterType == null || !filterType.equals("MY_DOWNLOADS")) && (album.getTracksAsList() == null || album.getTracksAsList().isEmpty())) {
					
					// Network fetch happens only when the album row carries no track list.
					// Example: an album from search with no tracks and a live connection is
					// replaced by the API copy. Offline, tracksLoaded stays false and album
					// actions show the connection alert.
					if (album == null || album.getTracksAsList() == null || album.getTracksAsList().isEmpty()) {
						
						//not connected to network!! can't load the tracks from server
						if (!ConnectivityUtils.isConnected(context)) {
							// Leaves the album without tracks. The dialog's click listener then
							// keeps an album sheet open instead of dismissing it.
							tracksLoaded = false;
							return;
						}
						//fetch album with tracks from the API
						Album albumWithMetadata = RestAdapterProxy.getAlbumWithTracks(album.getAlbumId());
						
						// A null result counts as a failed fetch: the user gets a toast and the
						// album stays without tracks.
						if (albumWithMetadata == null) {
							//post result:-get album with metadata failed!!!
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(context, context.getString(R.string.text_failed_to_fetch_tracks), Toast.LENGTH_SHORT).show();
								}
							});
							tracksLoaded = false;
							return;
						} 
						
						// Replaces the field with the fetched copy, while albumInRow still points
						// at the original row object.
						album = albumWithMetadata;
					}
				}
				//-------------CASE: OFFLINE TRACKS FOR THIS ALBUM FOUND------------------/
				else {
					
					//set tracks for the album, and sort them too!
					if (filterType != null && filterType.equals("MY_DOWNLOADS")) {
						// Example: in MY_DOWNLOADS, an album with three offline tracks gets them
						// sorted by item and disc number and set as its track list, replacing any
						// tracks it carried. Outside MY_DOWNLOADS, an album that already has
						// tracks is left as it is.
						SortUtils.sortTracksByItemAndDiscNumber(tracks);
						album.setTracks(tracks);
					}
				}
				
				// Reached on every path that did not return, including an album that already had
				// tracks and needed no fetch.
				tracksLoaded = true;
			}
		}).start();

	}

	/**
	 * Unlike albums, playlist tracks are not preloaded. playNow and clearQueueAndPlay resolve a
	 * missing track list when the user taps.
	 */
	public void showActionSheet(BaseActivity ctx, Playlist thePlaylist, BaseAdapter listAdapter, DownloadQueueManager downloadManager, PlayQueueService playQueueService) {
		this.playlist = thePlaylist;
		this.listAdapter = listAdapter;
		this.downloadQueueManager = downloadManager;
		this.playQueueService = playQueueService;
		this.showActionSheet(ctx);
	}
	
	/**
	 * Artist sheets offer only library and share actions. playQueueService must still be non-null,
	 * because the builder reads its player for every kind of item.
	 */
	public void showActionSheet(BaseActivity ctx, Artist theArtist, BaseAdapter listAdapter, DownloadQueueManager downloadManager, PlayQueueService playQueueService) {
		this.artist = theArtist;
		this.listAdapter = listAdapter;
		this.downloadQueueManager = downloadManager;
		this.playQueueService = playQueueService;
		this.showActionSheet(ctx);
	}

	/*-----------Method which displays the popup, and buttons are configured accordingly-----------*/
	
	protected void showActionSheet(final BaseActivity ctx) {

		this.context = ctx;
		
		// The theme wrapper styles only the dialog builder; the ListView and the label adapter use
		// the plain activity.
		ContextThemeWrapper ctw = new ContextThemeWrapper( ctx, R.style.MogAlertDialogTheme );
		AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
		ListView listView = new ListView(ctx);
		listView.setCacheColorHint(Color.TRANSPARENT);	//transparent to prevent black flash when scrolling
		
		PopupListAdapter adapter = new PopupListAdapter(ctx, 0, new ArrayList<String>());
		Boolean isPlaying = playQueueService.getMogMediaPlayer().getIsPlaying();
		
		// The order of labels here is the position contract for the click listener. For a track it
		// is: 0 download or remove, 1 play now, 2 queue next, 3 queue at end, 4 clear queue and
		// play, 5 library, 6 go to album, 7 share, 8 share through FacebookUtils.
		if (this.isTrack()) {	
			
			// Queued downloads count here too, so a track still waiting in the download queue
			// offers removal.
			if (DBManager.isOfflineOrQueued(track.getTrackId()))
				adapter.add(context.getString(R.string.action_remove_from_downloads));
			else
				adapter.add(context.getString(R.string.action_download));
			
			adapter.add(context.getString(R.string.action_play_now));
			adapter.add(context.getString(R.string.action_queue_next));
			adapter.add(context.getString(R.string.action_queue_at_end));
			adapter.add(context.getString(R.string.action_clear_queue_and_play));
			
			// Only a sheet opened from MY_LIBRARY offers removal. From any other list, or with no
			// filter, the item is offered for adding.
			if ((filterType != null) && (filterType.equals("MY_LIBRARY")))
				adapter.add(context.getString(R.string.action_remove_from_library));
			else
				adapter.add(context.getString(R.string.action_add_to_library));
			

			adapter.add(context.getString(R.string.action_goto_album));

			adapter.add(context.getString(R.string.action_share));
			adapter.add(context.getString(R.string.action_share_to_facebook));
			
		} else if (this.isAlbum()) {
			// Read again each time the sheet is built, and kept for the click listener's position
			// 0.
			downloadedTracks = DBManager.getOfflineTracksForAlbum(album);

			// Removal is offered from MY_DOWNLOADS, or when the album is marked downloaded and at
			// least trackCount offline tracks exist. Example: with trackCount 10 and 7 tracks
			// offline, the download label shows even for an album marked downloaded.
			if ((filterType != null) && (filterType.equals("MY_DOWNLOADS")) ||
				(DBManager.isAlbumOfflineAndDownloaded(album.getAlbumId())  && downloadedTracks.size() >= album.getTrackCount()))
				adapter.add(context.getString(R.string.action_remove_from_downloads));
			else
				adapter.add(context.getString(R.string.action_download_album));

			adapter.add(context.getString(R.string.action_play_now));
			adapter.add(context.getString(R.string.action_queue_next));
			adapter.add(context.getString(R.string.action_queue_at_end));
			adapter.add(context.getString(R.string.action_clear_queue_and_play));
			
			if ((filterType != null) && (filterType.equals("MY_LIBRARY")))
				adapter.add(context.getString(R.string.action_remove_from_library));
			else
				adapter.add(context.getString(R.string.action_add_to_library));
			

			// Albums have no go-to-album entry, so share and the FacebookUtils share move up to
			// positions 6 and 7.
			adapter.add(context.getString(R.string.action_share));
			adapter.add(context.getString(R.string.action_share_to_facebook));
			
		} else if (this.isPlaylist()) {
			
			// Any one of four checks is enough to offer removal: the filter, the downloaded flag
			// by id, an offline playlist found by name, or an offline playlist found by id.
			if ((filterType != null) && (filterType.equals("MY_DOWNLOADS")) ||
					DBManager.isPlaylistOfflineAndDownloaded(playlist.getPlaylistId()) ||
					(DBManager.getOfflinePlaylistByName(playlist.getName()) != null) ||
					(DBManager.getOfflinePlaylist(playlist.getPlaylistId()) != null))
				adapter.add(context.getString(R.string.action_remove_from_downloads));
			else
				adapter.add(context.getString(R.string.action_download));
			
			adapter.add(context.getString(R.string.action_play_now));
			adapter.add(context.getString(R.string.action_queue_next));
			adapter.add(context.getString(R.string.action_queue_at_end));
			adapter.add(context.getString(R.string.action_clear_queue_and_play));
			
			if ((filterType != null) && (filterType.equals("MY_LIBRARY")))
				adapter.add(context.getString(R.string.action_remove_from_library));
			else
				adapter.add(context.getString(R.string.action_add_to_library));
			
			adapter.add(context.getString(R.string.action_share));
			adapter.add(context.getString(R.string.action_share_to_facebook));
			
		} else if (this.isArtist()) {
			
			// Artist positions are 0 library, 1 share and 2 share through FacebookUtils.
			if ((filterType != null) && (filterType.equals("MY_LIBRARY")))
				adapter.add(context.getString(R.string.action_remove_from_library));
			else
				adapter.add(context.getString(R.string.action_add_to_library));
			
			adapter.add(context.getString(R.string.action_share));
			adapter.add(context.getString(R.string.action_share_to_facebook));
			
			
		}
		
		listView.setAdapter(adapter);
		
		// Runs on the UI thread. It works out the item kind the same way as the builder, so
		// positions line up with the labels.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				
				// Each case number must equal the index at which the builder added that label for
				// the same kind; adding, removing or reordering a label needs the matching case
				// moved.
				if (PlayableItemActionSheet.this.isTrack()) {
				
					switch (pos) {
					
					//DOWNLOAD
					case 0:		

						// Checks the database again instead of trusting the label, so a download
						// that finished or was removed while the sheet was open is acted on by its
						// current state.
						if (DBManager.isOfflineOrQueued(track.getTrackId())) 
							PlayableItemActionSheet.this.removeFromDownloads();
						else {
							
							// Returning here skips both the row refresh below and the dismissal at
							// the end of the listener, so the sheet stays behind the alert.
							if (!ConnectivityUtils.isConnected(context)) {
								context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_download_when_connected));
								return;								
							}
							
							PlayableItemActionSheet.this.addToDownloads();
						}
							

						
						//update the SearchResultsListAdapter if that's what it is
						if (PlayableItemActionSheet.this.listAdapter != null && PlayableItemActionSheet.this.listAdapter instanceof SearchResultsListAdapter) {						
							
							// The row refresh runs after both add and remove. An index of -1 means
							// the track has no visible row, so nothing is invalidated.
							int index = ((SearchResultsListAdapter) PlayableItemActionSheet.this.listAdapter).getViewableIndexOfTrack(track);
							
							if (index != -1) {
								((SearchResultsListAdapter) PlayableItemActionSheet.this.listAdapter).invalidateView(index);
							}
							
						}
						
						break;
						
					//PLAY NOW
					case 1:		
						
						PlayableItemActionSheet.this.playNow();
						break; 
					
					//ADD AS NEXT IN QUEUE
					case 2:		

						//setup the asynchronous adding of a track to be played next
						PlayableItemActionSheet.this.addAsNextInQueue();
						
						break;
						
					//ADD TO END OF QUEUE	
					case 3:		
						PlayableItemActionSheet.this.addToEndOfQueue();
						break;
					
					//CLEAR QUEUE AND PLAY
					case 4:									

						// Offline, playback needs isOfflineAndDownloaded, not the
						// isOfflineOrQueued test used for the label, so a track that is only
						// queued for download is refused.
						if (!ConnectivityUtils.isConnected(context) && !DBManager.isOfflineAndDownloaded(track.getTrackId())) {
							context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_stream_when_connected));
							return;
						}

						PlayableItemActionSheet.this.clearQueueAndPlay();
						break;

						//ADD/REMOVE FAVORITE
					case 5:	
						
						// Uses the same filter test as the label at position 5.
						if ((filterType != null) && (filterType.equals("MY_LIBRARY")))
							PlayableItemActionSheet.this.removeFromLibrary();
						else
							PlayableItemActionSheet.this.addToLibrary();
						break;

						//GOTO ALBUM
					case 6:		
						PlayableItemActionSheet.this.gotoAlbum(track.getAlbumId());
						break;
						
					case 7:		
						String text = "I'm listening to " + track.getTrackName() + " by " + track.getArtistName() + 
										" on Tunebox. @tuneboxapp " + "http://tunebox.example/m/track/" + track.getTrackId();
						String subject = "Share track";
						
						context.share(subject, text);
						break;
						
					case 8:		
						final FacebookUtils facebook = new FacebookUtils(context);
						String message = track.getTrackName() + " - " + track.getArtistName();
						String link = "http://tunebox.example/m/track/" + track.getTrackId();
						
						facebook.shareToFacebook(message, link);

						break;
						
					default: break;
					}
					
				} else if (PlayableItemActionSheet.this.isAlbum()) {
				
					switch (pos) {
					
					//DOWNLOAD
					case 0:		
						// The downloaded flag is queried again here, while the count side uses
						// downloadedTracks as read when the sheet was built.
						if ((filterType != null) && (filterType.equals("MY_DOWNLOADS")) ||
							(DBManager.isAlbumOfflineAndDownloaded(album.getAlbumId()) && downloadedTracks.size() >= album.getTrackCount()))
							PlayableItemActionSheet.this.removeFromDownloads();
						else {
							// Check connectivity first
							if (!ConnectivityUtils.isConnected(context)) {
								context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_download_when_connected));
								return;								
							}
							
							PlayableItemActionSheet.this.addToDownloads();
							
							// Only the add path marks the row as downloading; removal relies on
							// the refresh done inside removeFromDownloads.
							if (PlayableItemActionSheet.this.listAdapter != null && PlayableItemActionSheet.this.listAdapter instanceof SearchResultsListAdapter) {						
								
								int index = ((SearchResultsListAdapter) PlayableItemActionSheet.this.listAdapter).getViewableIndexOfAlbum(album);						
								
								if (index != -1)
									((SearchResultsListAdapter) PlayableItemActionSheet.this.listAdapter).downloadIndicatorDownloading(index);
								
							}
						}
						break;
						
					//PLAY ALBUM	
					case 1:		
						PlayableItemActionSheet.this.playNow();
						break; 
					
					//ADD ALBUM AS NEXT IN QUEUE
					case 2:		
						PlayableItemActionSheet.this.addAsNextInQueue();
						break;
						
					//APPEND ALBUM TO QUEUE	
					case 3:		
						PlayableItemActionSheet.this.addToEndOfQueue();
						break;
					
					//CLEAR QUEUE AND PLAY ALBUM
					case 4:	
						
						// All three must hold to block playback. An album that already carries
						// tracks is let through while offline, and clearQueueAndPlay still checks
						// tracksLoaded. An album row without a track list counts as carrying none.
						if (!ConnectivityUtils.isConnected(context) && !DBManager.isAlbumOfflineAndDownloaded(album.getAlbumId()) && (album.getTracksAsList() == null || album.getTracksAsList().isEmpty())) {
							context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_stream_album_when_connected));
							return;
						}

						PlayableItemActionSheet.this.clearQueueAndPlay();
						break;

					//ADD/REMOVE FAVORITE
					case 5:	
						if ((filterType != null) && (filterType.equals("MY_LIBRARY")))
							PlayableItemActionSheet.this.removeFromLibrary();
						else
							PlayableItemActionSheet.this.addToLibrary();
						break;
						
					case 6: {
						String text = "I'm listening to " + album.getAlbumName() + " by " + album.getArtistName() + 
										" on Tunebox. @tuneboxapp " + "http://tunebox.example/m/album/" + album.getAlbumId();
						String subject = "Share album";
						
						context.share(subject, text);
						}
						break;
						
					case 7: {
						final FacebookUtils facebook = new FacebookUtils(context);
						String message = album.getAlbumName() + " - " + album.getArtistName();
						String link = "http://tunebox.example/m/album/" + album.getAlbumId();
						
						facebook.shareToFacebook(message, link);
					}

						break;
						
					default: break;
					}
				} else if (PlayableItemActionSheet.this.isPlaylist()) {
					
					switch (pos) {
					
					//DOWNLOAD
					case 0:		
						
						if ((filterType != null) && (filterType.equals("MY_DOWNLOADS")) || 
							DBManager.isPlaylistOfflineAndDownloaded(playlist.getPlaylistId()) || 
							(DBManager.getOfflinePlaylistByName(playlist.getName()) != null) || 
							(DBManager.getOfflinePlaylist(playlist.getPlaylistId()) != null)) {
							PlayableItemActionSheet.this.removeFromDownloads();
						}
						else {
							if (!ConnectivityUtils.isConnected(context)) {
								context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_download_when_connected));
								return;								
							}

							PlayableItemActionSheet.this.addToDownloads();
						}

						break;
						
					//PLAY PLAYLIST	
					case 1:		
						PlayableItemActionSheet.this.playNow();
						break; 
					
					//ADD PLAYLIST AS NEXT IN QUEUE
					case 2:		
						PlayableItemActionSheet.this.addAsNextInQueue();
						break;
						
					//APPEND PLAYLIST TO QUEUE	
					case 3:		
						PlayableItemActionSheet.this.addToEndOfQueue();
						break;
					
					//CLEAR QUEUE AND PLAY PLAYLIST
					case 4:		
						// Offline, only the downloaded flag by id is consulted. The name and
						// offline-playlist checks used for the label do not allow playback here.
						if (!ConnectivityUtils.isConnected(context) && !DBManager.isPlaylistOfflineAndDownloaded(playlist.getPlaylistId())) {
							context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_stream_playlist_when_connected));
							return;
						}

						PlayableItemActionSheet.this.clearQueueAndPlay();
						break;

					//ADD/REMOVE FAVORITE
					case 5:	
						if ((filterType != null) && (filterType.equals("MY_LIBRARY")))
							PlayableItemActionSheet.this.removeFromLibrary();
						else
							PlayableItemActionSheet.this.addToLibrary();
						break;
						
					case 6:	
						// Playlist ids containing '-' cannot be shared; the user gets an alert and
						// a debug log entry instead.
						if (!playlist.getPlaylistId().contains("-")) {
							
							String text = "I'm listening to " + playlist.getName() +  ", a playlist on Tunebox. @tuneboxapp " + "http://tunebox.example/m/playlist/" + playlist.getPlaylistId();
							String subject = "Share playlist";						
							context.share(subject, text);
						}
						else {
							context.showAlert(context.getString(R.string.title_cannot_share_playlist), context.getString(R.string.text_cannot_share_playlist));
							Log.d("PlayableItemActionSheet", " invalid playlist id ");
						}
						break;
						
					case 7:

						if (!playlist.getPlaylistId().contains("-")) {
							
							final FacebookUtils facebook = new FacebookUtils(context);
							String message = playlist.getName();
							String link = "http://tunebox.example/m/playlist/" + playlist.getPlaylistId();
							
							facebook.shareToFacebook(message, link);
						}
						else {
							context.showAlert(context.getString(R.string.title_cannot_share_playlist), context.getString(R.string.text_cannot_share_playlist));
							Log.d("PlayableItemActionSheet", " invalid playlist id ");
						}

						break;
						
					default: break;
					}
				} else if (PlayableItemActionSheet.this.isArtist()) {
					
					switch (pos) {
					
					case 0:		
						if ((filterType != null) && (filterType.equals("MY_LIBRARY")))
							PlayableItemActionSheet.this.removeFromLibrary();
						else
							PlayableItemActionSheet.this.addToLibrary();
						break;
						
					case 1: {	
						String text = "I'm listening to " + artist.getArtistName() + " on Tunebox. @tuneboxapp " + "http://tunebox.example/m/artist/" + artist.getArtistId();
						String subject = "Share artist";						
						context.share(subject, text);
						}
						break;
					
					case 2: {	
						FacebookUtils facebook = new FacebookUtils(context);
						String message = artist.getArtistName();
						String link = "http://tunebox.example/m/artist/" + artist.getArtistId();
						
						facebook.shareToFacebook(message, link);						
					}
					
					default: break;
					}
				}
				
				// Cases that returned early after a connection alert never reach this point, so
				// their sheet stays open.
				if (alertDialog != null) {
					
					//an album sheet stays open while its tracks can't be fetched offline
					if (!isAlbum() || tracksLoaded || ConnectivityUtils.isConnected(PlayableItemActionSheet.this.context)) {
						alertDialog.dismiss();
					}
				}
			}
		});			
						
		alert.setView(listView);		
		
		alert.setNegativeButton(context.getString(R.string.action_close_menu), null);
		
		// show() both displays the dialog and returns it; the dialog is kept for the listener's
		// dismissal.
		alertDialog = alert.show();
		
	}
	
	/*---------------- Various utility methods ----------------*/
	
	protected boolean isTrack() {
		// The kind tests look only at which field is set. The builder and listener test track,
		// album, playlist, then artist, while addToLibrary tests track, album, artist, then
		// playlist.
		return (track != null);
	}

	protected boolean isPlaylist() {
		return (playlist != null);
	}
	
	protected boolean isAlbum() {
		return (album != null);
	}
	
	protected boolean isArtist() {
		return (artist != null);
	}
	
	/*------------------- Helper Methods that do the actual work / do most of the lifting! -------------*/
	
	protected void addToEndOfQueue(){
		
		Log.d("PlayableItemActionSheet", "addToEndOfQueue");
		
		// Made on the calling thread so workers can post toasts and alerts back to it. The three
		// kind blocks are separate ifs, and only the block for the field that is set starts a
		// worker.
		final Handler handler = new Handler();
		
		if (this.isTrack()) {
			
			(new Thread (new Runnable() {
				public void run() {

					// Queue work runs off the calling thread, and the toast is posted only after
					// appending has returned.
					playQueueService.appendTrackToQueue(track);

					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, String.format(context.getString(R.string.toast_add_end_of_queue), 
									track.getTrackName()), Toast.LENGTH_SHORT).show();
						}
					});
										
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Track");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
				}
			})).start();
		}				
		
		if (this.isAlbum()) {
			
			(new Thread (new Runnable() {
				public void run() {
					
					// With tracks not yet loaded, nothing is queued. Offline the user sees a
					// connection alert, online a fetching toast, and must tap again once the
					// loader finishes. The same guard opens the album branches of
					// addAsNextInQueue, playNow and clearQueueAndPlay.
					if (!tracksLoaded) {

						handler.post(new Runnable() {
							public void run() {
								if (!ConnectivityUtils.isConnected(context)) {
									context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_cant_fetch_tracks));
								} else {
									Toast.makeText(context, context.getString(R.string.toast_fetching_tracks), Toast.LENGTH_SHORT).show();
								}
							}
						});
						
						return;
					}					
					
					// Uses the album's track list as the loader left it, which in MY_DOWNLOADS is
					// the sorted offline list.
					playQueueService.appendTracksToQueue(album.getTracksAsList());
					
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context,	String.format(context.getString(R.string.toast_add_end_of_queue), 
									album.getAlbumName()),	Toast.LENGTH_SHORT).show();
						}
					});
					
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Album");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
					
				}})).start();
		}
		
		if (this.isPlaylist()) {
			
			(new Thread (new Runnable() {
				public void run() {
					playQueueService.appendTracksToQueue(playlist.getTracksAsList());

					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context,	String.format(context.getString(R.string.toast_add_end_of_queue), 
									playlist.getName()), Toast.LENGTH_SHORT).show();
						}
					});
					
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Playlist");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
				}})).start();
		}
	}
	
	protected void addAsNextInQueue(){
		// Same layout as addToEndOfQueue. It differs only in calling the queue service's add-next
		// methods and showing the next-in-queue toast.
		final Handler handler = new Handler();
		
		if (this.isTrack()) {
			
			(new Thread (new Runnable() {
				public void run() {

					playQueueService.addTrackNextInQueue(track);
					
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, String.format(context.getString(R.string.toast_add_next_in_queue), 
									track.getTrackName()), Toast.LENGTH_SHORT).show();

						}
					});
					
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Track");
				 	AnalyticsUtils.logEvent("Added To Queue", params);

				}
			})).start();
		}				
		
		if (this.isAlbum()) {
			
			(new Thread (new Runnable() {
				public void run() {
				
					if (!tracksLoaded) {
						
						handler.post(new Runnable() {
							public void run() {
								if (!ConnectivityUtils.isConnected(context)) {
									context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_cant_fetch_tracks));
								} else {
									Toast.makeText(context, context.getString(R.string.toast_fetching_tracks), Toast.LENGTH_SHORT).show();
								}
							}
						});
						
						return;
					}
					
					playQueueService.addTracksAsNextInQueue(album.getTracksAsList());
					
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context,	String.format(context.getString(R.string.toast_add_next_in_queue), 
							album.getAlbumName()), Toast.LENGTH_SHORT).show();
						}
					});
					
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Album");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
				}})).start();
		}
		
		if (this.isPlaylist()) {
			
			(new Thread (new Runnable() {
				public void run() {
					
					playQueueService.addTracksAsNextInQueue(playlist.getTracksAsList());
					
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context,	String.format(context.getString(R.string.toast_add_next_in_queue), 
									playlist.getName()), Toast.LENGTH_SHORT).show();
						}
					});
					
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Playlist");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
				}
			})).start();
		}
	}
	
	/**
	 * Opens the play queue screen on the handler's thread.
	 * 
	 * @param handler handler used to start the activity
	 * @param alreadyStartedPlayback whether playback has already been started
	 */
	protected void gotoPlayQueue(Handler handler, boolean alreadyStartedPlayback) {
		// The static flag is set on the worker before the post, so it is already in place when
		// PlayQueue starts on the handler's thread.
		if(alreadyStartedPlayback) {
			PlayQueue.alreadyStartingPlayback = true;
		}	
		handler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(context, PlayQueue.class);
				context.startActivity(intent);
			}
		});
	}
	
	protected void gotoAlbum(String albumId){
		
		Intent intent = new Intent(context, AlbumPage.class);
		intent.putExtra("albumId", albumId); 
		
		// filterType is passed on only when set, so the album page sees the same source list as
		// this sheet.
		if (filterType != null)
			intent.putExtra("filterType", filterType);
		
		context.startActivity(intent);
	}
	
	protected void playNow(){

		// Written on the calling thread before any worker starts, so it is stored even when a
		// worker then returns without queuing.
		Preferences.put(context, "playQueuePlayingOrPaused", "playing");
		
		final Handler handler = new Handler();
		
		if (this.isTrack()) {
			
			(new Thread (new Runnable() {
				public void run() {
					
					// Adds to the queue without clearing it, unlike clearQueueAndPlay, then opens
					// the queue screen with the playback flag set.
					playQueueService.addTrackToQueue(track);
					
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Track");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
					
					gotoPlayQueue(handler, true);
					
				}
			})).start();
		}				
		
		if (this.isAlbum()) {
			
			(new Thread (new Runnable() {
				public void run() {
					
					if (!tracksLoaded) {
						
						handler.post(new Runnable() {
							public void run() {
								if (!ConnectivityUtils.isConnected(context)) {
									context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_cant_fetch_tracks));
								} else {
									Toast.makeText(context, context.getString(R.string.toast_fetching_tracks), Toast.LENGTH_SHORT).show();
								}
							}
						});

						return;
					}
					
					//add all the tracks to the queue					
					playQueueService.addTracksToQueue(album.getTracksAsList());
					
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Album");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
					
					gotoPlayQueue(handler, true);
					
				}})).start();
		}
		
		if (this.isPlaylist()) {
			
			(new Thread (new Runnable() {
				public void run() {
					
					// Null here means the playlist row has no track list yet. A non-null empty
					// list takes the else branch and is queued as it is.
					List<Track> _tracks = null;
					
					if (playlist.getTracksAsList() == null) {						
						String id = playlist.getPlaylistId();
						
						_tracks = DBManager.getOfflinePlaylistTracks(playlist.getPlaylistId());
						
						//play the offline tracks if there are any; otherwise fetch the playlist
						//into the cache and stop here
						if (_tracks.isEmpty()) {			
							
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(context, context.getString(R.string.toast_fetching_tracks), Toast.LENGTH_SHORT).show();
								}
							});
							
							// The fetched playlist only goes into the cache. Neither the playlist
							// field nor the queue changes, so this tap plays nothing.
							CachedContentService.addPlaylistToCache(RestAdapterProxy.getPlaylist(id));
							
							return;
						}
						
						playQueueService.addTracksToQueue(_tracks);

					} else {
						playQueueService.addTracksToQueue(playlist.getTracksAsList());
					}

				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Album");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
					
					gotoPlayQueue(handler, true);
					
				}
			})).start();
		} 
	}
	
	protected void clearQueueAndPlay(){
		// Like playNow, this marks playback as playing before any worker runs.
		Preferences.put(context, "playQueuePlayingOrPaused", "playing");
		
		final Handler handler = new Handler();

		if (this.isTrack()) {
			
			(new Thread (new Runnable() {
				public void run() {

					// Order matters: the queue and radio seed are cleared first, so the track is
					// added to an emptied queue.
					playQueueService.deleteQueue();
					playQueueService.clearRadioSeed();
					playQueueService.addTrackToQueue(track);
					
					gotoPlayQueue(handler, true);
					
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Track");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
					
				}
			})).start();
		}				
			
		if (this.isAlbum()) {
			
			(new Thread (new Runnable() {
				public void run() {
					
					if (!tracksLoaded) {
						
						handler.post(new Runnable() {
							public void run() {
								if (!ConnectivityUtils.isConnected(context)) {
									context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_cant_fetch_tracks));
								} else {
									Toast.makeText(context, context.getString(R.string.toast_fetching_tracks), Toast.LENGTH_SHORT).show();
								}
							}
						});
						
						return;
					}
					
					// Clearing happens after the tracksLoaded guard, so a tap before the tracks
					// arrive leaves the current queue untouched.
					playQueueService.deleteQueue();
					playQueueService.clearRadioSeed();
					playQueueService.addTracksToQueue(album.getTracksAsList());
					
					gotoPlayQueue(handler, true);
					
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Album");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
				}})).start();
		}
		
		if (this.isPlaylist()) {
			
			(new Thread (new Runnable() {
				public void run() {
					
					// As in playNow, a playlist without a track list is resolved from offline
					// storage first; with none there, it is fetched into the cache and the queue
					// is kept.
					List<Track> _tracks = playlist.getTracksAsList();
					
					if (_tracks == null) {
						_tracks = DBManager.getOfflinePlaylistTracks(playlist.getPlaylistId());
						
						if (_tracks.isEmpty()) {
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(context, context.getString(R.string.toast_fetching_tracks), Toast.LENGTH_SHORT).show();
								}
							});
							
							CachedContentService.addPlaylistToCache(RestAdapterProxy.getPlaylist(playlist.getPlaylistId()));
							
							return;
						}
					}
					
					playQueueService.deleteQueue();
					playQueueService.clearRadioSeed();
					playQueueService.addTracksToQueue(_tracks);
					gotoPlayQueue(handler, true);
					
				 	Map<String, String> params = new HashMap<String, String>();
				 	params.put("Type", "Playlist");
				 	AnalyticsUtils.logEvent("Added To Queue", params);
				}
			})).start();
		} 
	}
	
	/**
	 * Only logs. The share entries in the listener call context.share directly.
	 */
	protected void shareTrack(){
		Log.d("PlayableItemActionSheet", "shareTrack");
	}
	
	/**
	 * Only writes a debug log entry.
	 */
	protected void viewLyrics(){
		Log.d("PlayableItemActionSheet", "viewLyrics");
	}
	
	protected void buy(){
		Log.d("PlayableItemActionSheet", "buy");

		//-----try to launch Amazon app----//
		Intent i = new Intent();
		// An explicit search intent aimed at one store app's search activity, with the track or
		// album name as the search string. Artists and playlists get no search string.
		i.setAction("android.intent.action.SEARCH");
		i.setClassName("com.amazon.mp3", "com.amazon.mp3.android.client.SearchActivity");
		
		if (isTrack()) {
			i.putExtra("actionSearchType", 0);
			i.putExtra("actionSearchString", track.getTrackName());
		} else if (isAlbum()) {
			i.putExtra("actionSearchType", 0);
			i.putExtra("actionSearchString", album.getAlbumName());
		}
		
		PackageManager pm = context.getPackageManager();
        // resolveActivityInfo returns null when no installed activity matches the intent; the web
        // search URL then opens through ACTION_VIEW instead.
        if (i.resolveActivityInfo(pm, 0) != null)
        	context.startActivity(i);
        
        //----failed to resolve to Amazon App for buying music---//
        else {
        	String buyURL = "http://www.amazon.com/s/ref=nb_ss_dmusic/?tag=YOUR_AFFILIATE_TAG&index=digital-music&field-keywords=";

        	if (isTrack()) {
        		buyURL += track.getTrackName();
        	} else if (isAlbum()) {
        		buyURL += album.getAlbumName();
        	}
        	
        	buyURL = HttpConnectionUtils.urlEncode(buyURL);
        	
        	Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(buyURL));
        	context.startActivity(i1);
        }
	}
	
	protected void addToLibrary(){
		Log.d("PlayableItemActionSheet", "addToLibrary");
		
		// Checked on the calling thread before any work. Offline, nothing is sent, and the
		// listener still goes on to dismiss the sheet under the alert.
		if (!ConnectivityUtils.isConnected(context))	{
			context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_add_to_library_when_connected));
			return;																																						
		}

		final Handler handler = new Handler();
		final Object toAdd;
		String title;
		// Picks the item with the same field tests as elsewhere; the final else covers the
		// playlist.
		if(isTrack()) {
			toAdd = track;
			title = track.getTrackName();
		} else if(isAlbum()) {
			toAdd = album;
			title = album.getAlbumName();
		} else if(isArtist()) {
			toAdd = artist;
			title = artist.getArtistName();
		} else {
			toAdd = playlist;
			title = playlist.getName();
		}
		// A final copy of the title, so the posted toast can read it.
		final String s = title;
		
		Thread t = new Thread(new Runnable() {			
			@Override
			public void run() {
				// The bookmark call runs on the worker. Its result decides between an error alert
				// and a toast with list refresh, and both are posted to the calling thread.
				Boolean success = RestAdapterProxy.addBookmark(toAdd);
				
				if(!success) {
					handler.post(new Runnable() {
						public void run() {
							context.showAlert(context.getString(R.string.title_error), context.getString(R.string.text_problem_adding_to_library));
						}
					});
				} else {
					
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, String.format(context.getString(R.string.toast_favorited), s), Toast.LENGTH_SHORT).show();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
				    	}
				    });
				}
			}
		});
		
    	t.start();
	}
	
	protected void removeFromLibrary(){
		
		Log.d("PlayableItemActionSheet", "removeFromLibrary");
		if (!ConnectivityUtils.isConnected(context))	{
			context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_remove_from_library_when_connected));
			return;																																						
		}
		
		final Handler handler = new Handler();
		
		// One worker per kind. Each removes the bookmark; on success it also drops the item from a
		// SearchResultsListAdapter's list and lowers its show-more cutoff by one, so the cutoff
		// follows the shorter list.
		if (isTrack()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Boolean success = RestAdapterProxy.removeBookmark(track);
					
					if (!success) {
						handler.post(new Runnable() {
              				public void run() {
                     			context.showAlert(context.getString(R.string.title_error), context.getString(R.string.text_problem_removing_from_library));
		        			}
		        		});
					} else {
						
						if (listAdapter != null && listAdapter instanceof SearchResultsListAdapter) {						
							
							List<Track> _tracks = ((SearchResultsListAdapter) listAdapter).getTracks();
							
							if (_tracks != null && !_tracks.isEmpty()) {
								// remove matches by the list's equality test, so the track passed
								// in must equal an entry in the adapter's list for the row to go.
								_tracks.remove(track);									
							
								((SearchResultsListAdapter) listAdapter).setTracks(_tracks);
								((SearchResultsListAdapter) listAdapter).decShowMoreResultsButtonCutoffLength();
							}
						}
						
						// The toast and notifyDataSetChanged are posted, so they run on the
						// calling thread after the list edit.
						handler.post(new Runnable() {
              				public void run() {
	              				Toast.makeText(context, String.format(context.getString(R.string.toast_favorite_removed), 
	                					track.getTrackName()), Toast.LENGTH_SHORT).show();
	                			if (listAdapter != null) {
		                			listAdapter.notifyDataSetChanged();
		                		}
                		}});
					}
				}
			}).start();
		}
		
		if (isAlbum()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Boolean success = RestAdapterProxy.removeBookmark(album);
					
					if (!success) {
						handler.post(new Runnable() {
              				public void run() {
		              			context.showAlert(context.getString(R.string.title_error), context.getString(R.string.text_problem_removing_from_library));
			        		}
			        	});
					} else {
						
						if (listAdapter != null && listAdapter instanceof SearchResultsListAdapter) {						
							
							List<Album> _albums = ((SearchResultsListAdapter) listAdapter).getAlbums();
							
							if (_albums != null && !_albums.isEmpty()) {
								_albums.remove(albumInRow);									
								
								((SearchResultsListAdapter) listAdapter).setAlbums(_albums);
								((SearchResultsListAdapter) listAdapter).decShowMoreResultsButtonCutoffLength();
							}
						}

						handler.post(new Runnable() {
              				public void run() {
		              			Toast.makeText(context, String.format(context.getString(R.string.toast_favorite_removed), 
		                					album.getAlbumName()), Toast.LENGTH_SHORT).show();
			        			if (listAdapter != null) {
				         			listAdapter.notifyDataSetChanged();
				         		}
			        	}});
					}
				}
			}).start();
		}

		if (isPlaylist()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Boolean success = RestAdapterProxy.removeBookmark(playlist);
					
					if (!success) {
						handler.post(new Runnable() {
              				public void run() {
                     			context.showAlert(context.getString(R.string.title_error), context.getString(R.string.text_problem_removing_from_library));
		        			}
		        		});
					} else {
						
						if (listAdapter != null && listAdapter instanceof SearchResultsListAdapter) {						
							
							List<Playlist> _playlists = ((SearchResultsListAdapter) listAdapter).getPlaylists();
							
							if (_playlists != null && !_playlists.isEmpty()) {
								_playlists.remove(playlist);
								
								((SearchResultsListAdapter) listAdapter).setPlaylists(_playlists);
								((SearchResultsListAdapter) listAdapter).decShowMoreResultsButtonCutoffLength();
							}
						}
						
						handler.post(new Runnable() {
              				public void run() {
              					Toast.makeText(context, String.format(context.getString(R.string.toast_favorite_removed), 
                					playlist.getName()), Toast.LENGTH_SHORT).show();
	                			if (listAdapter != null) {
		                			listAdapter.notifyDataSetChanged();
		                		}
		        	}});
					}
				}
			}).start();
		}
		
		if (isArtist()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Boolean success = RestAdapterProxy.removeBookmark(artist);

					if (!success) {
						handler.post(new Runnable() {
              				public void run() {
                     			context.showAlert(context.getString(R.string.title_error), context.getString(R.string.text_problem_removing_from_library));
		        			}
		        		});
					} else {
						
						if (listAdapter != null && listAdapter instanceof SearchResultsListAdapter) {						
							
							List<Artist> _artists = ((SearchResultsListAdapter) listAdapter).getArtists();
							
							if (_artists != null && !_artists.isEmpty()) {
								_artists.remove(artist);									
								
								((SearchResultsListAdapter) listAdapter).setArtists(_artists);
								((SearchResultsListAdapter) listAdapter).decShowMoreResultsButtonCutoffLength();
							}
						}
						
						handler.post(new Runnable() {
              				public void run() {
                 				Toast.makeText(context, String.format(context.getString(R.string.toast_favorite_removed), 
	                					artist.getArtistName()), Toast.LENGTH_SHORT).show();
	                			if (listAdapter != null) {
		                			listAdapter.notifyDataSetChanged();
		                		}
                		}});
					}
				}
			}).start();
		}
	}
	
	/**
	 * Only writes a debug log entry.
	 */
	protected void viewOnMOG(){
		Log.d("PlayableItemActionSheet", "viewOnMOG");
	}
	
	protected void removeFromDownloads(){
		Log.d("PlayableItemActionSheet", "removeFromDownloads");
		
		// Track and album removals run directly on the calling thread, and the toast is shown
		// before the database work.
		if (isTrack()) {
			Toast.makeText(context, String.format(context.getString(R.string.toast_removed), track.getTrackName()), Toast.LENGTH_SHORT).show();
			DBManager.removeFromOfflineTracks(track.getTrackId());

			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}

		if (isAlbum()) {
			Toast.makeText(context, String.format(context.getString(R.string.toast_removed), album.getAlbumName()), Toast.LENGTH_SHORT).show();
			// Album removal goes through the download queue manager, not through DBManager
			// directly.
			downloadQueueManager.removeFromOfflineAlbums(album);

			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}

		if (isPlaylist()) {
			final Handler handler = new Handler();
			
			// Playlist removal runs on a worker. The toast and refresh are posted only when a list
			// adapter is set, so a sheet without one shows no toast.
			new Thread(new Runnable() {
				public void run() {
					downloadQueueManager.removeFromOfflinePlaylists(playlist);
					
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								if (listAdapter != null) {
									Toast.makeText(context, String.format(context.getString(R.string.toast_removed), playlist.getName()), Toast.LENGTH_SHORT).show();

									listAdapter.notifyDataSetChanged();
								}	
							}
						});
					}
				}
			}).start();
		}
		
		// Runs right after the branches above. For a playlist, the worker's removal may still be
		// running when the album page refreshes.
		if (context instanceof AlbumPage) {
			((AlbumPage) context).refreshDownloadedTrackList();
		}
	}
	
	protected void addToDownloads(){
		Log.d("PlayableItemActionSheet", "addToDownloads");
		
		// Each kind shows its toast at once; a worker then starts the download queue manager
		// before adding work to it.
		if (isTrack()) {
			Toast.makeText(context, String.format(context.getString(R.string.toast_downloading), track.getTrackName()), Toast.LENGTH_SHORT).show();
			
			(new Thread(new Runnable() {
				public void run() {
					downloadQueueManager.start();
					downloadQueueManager.addDownload(track);
				}
			})).start();
		}

		if (isAlbum()) {
			Toast.makeText(context, String.format(context.getString(R.string.toast_downloading), album.getAlbumName()), Toast.LENGTH_SHORT).show();
			
			(new Thread(new Runnable() {
				public void run() {
					//add album and all tracks to the download queue
					downloadQueueManager.start();
					downloadQueueManager.addToOfflineAlbums(album);
				}
			})).start();
		}
		
		if (isPlaylist()) {
			Toast.makeText(context, String.format(context.getString(R.string.toast_downloading), playlist.getName()), Toast.LENGTH_SHORT).show();
			
			(new Thread(new Runnable() {
				public void run() {
                    if (!playlist.getPlaylistId().contains("-")) {
    					//add playlist and all tracks to the download queue
    					downloadQueueManager.start();
    					downloadQueueManager.addToOfflinePlaylists(playlist);
                    }
                    else {
                        // playlist ids containing '-' are not saved as offline playlists; download their tracks only
                        downloadQueueManager.start();
                        downloadQueueManager.addDownloads(playlist.getTracksAsList());
                    }
				}
			})).start();
		}
	}
	
	/**
	 * Must be called before showActionSheet, because the labels, the album loader and the click
	 * handling all read it. The values compared are MY_DOWNLOADS and MY_LIBRARY, and null or any
	 * other value matches neither.
	 */
	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}
}
