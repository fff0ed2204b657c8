/*
 * Shows a themed list dialog of actions for one play-queue track and carries out the chosen
 * action. The public showActionSheet stores the track and its collaborators in fields, then builds
 * the list; every action method later reads those fields, so they must be set before the dialog
 * appears. Slow work such as download changes and bookmarking runs on new threads, and results
 * come back through a Handler post for toasts, indicator changes and list refreshes. Other actions
 * open an album screen, share text through the activity, or pass a message and link to a social
 * sharing helper.
 */
package com.belretro.android.actionsheet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.lists.PopupListAdapter;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.FacebookUtils;
import com.belretro.android.util.HttpConnectionUtils;
import com.belretro.api.model.Track;

import java.util.ArrayList;

public class PlayQueueActionSheet {

	/**
	 * Kept so the item click listener can close the dialog after an action; it is assigned only
	 * once show() returns.
	 */
	protected AlertDialog alertDialog;
	protected BaseActivity context;
	protected Track track;
	protected Handler handler;
	protected DownloadQueueManager downloadQueueManager;
	protected PlayQueueService playQueueService;
	protected PlayQueue playQueue;
	/**
	 * Row icon that reflects download state; it may be null, and both download methods check it
	 * before touching it.
	 */
	protected ImageView downloadIndicator;
	
	/**
	 * Fills every collaborator field before the list is built, because the click handler and the
	 * action methods read these fields rather than taking arguments.
	 */
	public void showActionSheet(
			BaseActivity ctx, 
			Handler handler, 
			PlayQueueService playQueueService, 
			PlayQueue playQueue,
			Track theTrack,
			DownloadQueueManager downloadManager,
			ImageView downloadIndicator) {
		this.playQueueService = playQueueService;
		this.playQueue = playQueue;
		this.track = theTrack;
		this.handler = handler;
		this.downloadQueueManager = downloadManager;
		this.downloadIndicator = downloadIndicator;
		
		showActionSheet(ctx);
	}
	
	/**
	 * Sets only the context field, so any other caller must already have set track, handler,
	 * playQueue and the service fields.
	 */
	protected void showActionSheet(final BaseActivity ctx) {
		this.context = ctx;
		ContextThemeWrapper ctw = new ContextThemeWrapper( ctx, R.style.MogAlertDialogTheme );

		AlertDialog.Builder alert = new AlertDialog.Builder( ctw );

		ListView listView = new ListView( ctx );
		// A transparent cache colour hint keeps the list background from turning solid while
		// the list scrolls over the themed dialog.
		listView.setCacheColorHint( Color.TRANSPARENT );
		PopupListAdapter adapter = new PopupListAdapter(ctx, 0, new ArrayList<String>());
		
		adapter.add( context.getString( R.string.action_remove_song_queue) );
		
		// Row 1 is a toggle: a track already stored offline or waiting in the download queue
		// offers removal, any other track offers download.
		if (DBManager.isOfflineOrQueued(this.track.getTrackId())) 
		{
			adapter.add(context.getString( R.string.action_remove_from_downloads ));
		} else 
		{
			adapter.add(context.getString( R.string.action_download));
		}
		
		
		adapter.add( context.getString( R.string.action_add_to_library) );
		adapter.add( context.getString( R.string.action_goto_album) );
		
		adapter.add( context.getString( R.string.action_share ) );
		adapter.add( context.getString( R.string.action_share_to_facebook ) );

		listView.setAdapter( adapter );

		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, View view, int pos,
					long id ) {
				// Positions follow the order of the adapter.add calls above, so reordering or
				// inserting a row there means renumbering these cases.
				switch ( pos ) {
				case 0:
					removeTrackFromQueue();
					break;
				case 1:
					// Download state is queried again at click time, so the action follows the
					// current state even if it changed after the label was chosen.
					if (DBManager.isOfflineOrQueued(PlayQueueActionSheet.this.track.getTrackId())) 
					{
						removeFromDownloads();
						
						// In offline mode a track that is no longer downloaded is also taken out
						// of the queue.
						if (playQueueService.inOfflineMode()) {
							removeTrackFromQueue();
						}
						
					} else 
					{
						addToDownloads();
					}
					
					break;
				case 2:
					addToLibrary();
					break;
				case 3:
					goToAlbum();
					break;
				case 4:
					// The share text ends with a link built from the track id, so the recipient
					// can open the same track.
					String text = "I'm listening to " + track.getTrackName() + " by " + track.getArtistName() + " on ExampleMusic. @examplemusic http://music.example/m/track/"+track.getTrackId();
					String subject = "Share track";
					context.share(subject,text);
					break;
				case 5:
					FacebookUtils facebook = new FacebookUtils(context);
					String message = track.getTrackName() +" - "+track.getArtistName();
					String link = "http://music.example/m/track/"+track.getTrackId();
					facebook.shareToFacebook(message, link);
			}
				// Runs after every case, so the sheet closes whichever row was tapped.
				if (alertDialog != null)
					alertDialog.dismiss();
			}
		} );

		alert.setView( listView );
		alert.setNegativeButton( context.getString( R.string.action_close_menu ), null );
		
		alertDialog = alert.show();
	}

	protected void removeTrackFromQueue() {
		Toast.makeText(context, context.getString(R.string.toast_remove_from_queue, track.getTrackName()), Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The removal itself is posted to handler, so the queue and player calls run on
				// that handler's thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (playQueueService.getCurrentTrack() != null) {
							String trackId = track.getTrackId();
							
							if (playQueueService.getCurrentTrack().getTrackId().equals(trackId)) {
								// The index is read before advancing, because goToNextTrack
								// changes the current index; with three tracks and this one at
								// index 1, position is 1, playback moves to index 2, and index 1
								// is then deleted.
								int position = playQueueService.getCurrentTrackIndex();
								
								if (playQueueService.getTracks().size()>1) {
									playQueue.goToNextTrack();
								} else {
									// With this as the only track there is nothing to advance to,
									// so a playing track is paused instead.
									MogMediaPlayer player = playQueue.getMogMediaPlayer();
									if (player != null) {
										if (player.getIsPlaying()) {
											playQueue.pauseCurrentTrack();
										}
									}
								}
								
								playQueueService.deleteTrackByIndexFromQueue(position);
								// Returning here skips the delete-by-track call below, so the
								// track is removed once, by its index.
								return;
							}
						}
						// Reached when nothing is current or another track is current; the track
						// is then deleted by value rather than by index.
						playQueueService.deleteTrackFromQueue(track);
					}
					
				});
			}
		}).start();
		
	}
	
	/**
	 * Asks for confirmation; only the positive button stops playback and empties the queue, the
	 * negative one just closes the dialog.
	 */
	protected void clearQueue() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		DialogInterface.OnClickListener clearQueueListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int wich) {
				Toast.makeText(context, context.getString(R.string.toast_queue_cleared), Toast.LENGTH_SHORT).show();
				playQueue.stopAndClearPlayQueue();
			}
		};
		DialogInterface.OnClickListener noClearQueueListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int wich) {
				// nothing, just leave
			}
		};
		builder.setTitle(context.getString(R.string.title_clear_queue))
				.setMessage(context.getString(R.string.text_clear_queue))
				.setPositiveButton(context.getString(R.string.command_yes),
						clearQueueListener)
				.setNegativeButton(context.getString(R.string.command_no),
						noClearQueueListener);
		AlertDialog clearQueueConfirmation = builder.create();
		clearQueueConfirmation.show();
	}

	protected void addToLibrary(){
		Log.d("PlayableItemActionSheet", "addToLibrary" );
		// Bookmarking needs the network, so without a connection an alert is shown and no thread
		// is started.
		if (!ConnectivityUtils.isConnected(context)) {
			context.showAlert(context.getString(R.string.title_connection_required),
					context.getString(R.string.text_add_to_library_when_connected));
		} else {
			// Created on the calling thread, so the worker's posts run there; a list click arrives
			// on the UI thread, which makes the toasts and alerts safe to show.
			final Handler uiHandler = new Handler();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The network call runs off the UI thread; its result picks whether an error
					// alert or a success toast is posted back.
					final Boolean success = RestAdapterProxy.addBookmark(track);

					if (!success) {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								context.showAlert(
										context.getString(R.string.title_error),
										context.getString(R.string.text_problem_adding_to_library)
										);
							}
						});
					} else {
						final String title = track.getTrackName();

						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(
										context,
										String.format(
												context.getString(R.string.toast_favorited),
												title
												),
												Toast.LENGTH_SHORT
										).show();
							}
						});
					}

				}
			}).start();
		}
	}

	protected void goToAlbum() {
		
		// Requests the album with its tracks on a background thread; the album screen is started
		// at once without waiting for that request.
		new Thread(new Runnable() {
			public void run() {
				RestAdapterProxy.getAlbumWithTracks(track.getAlbumId());
			}
		}).start();
		
		Intent intent = new Intent(context, AlbumPage.class);
		// The album id travels to the album screen as the albumId extra.
		intent.putExtra("albumId", track.getAlbumId());
		context.startActivity(intent);
		
	}

	protected void buy() {

		Log.d("PlayableItemActionSheet", "buy" );
		// Targets one store app's search screen by package and class; resolveActivityInfo returns
		// null when no such activity is installed, and a web search link is opened instead.
		Intent i = new Intent();
		i.setAction("android.intent.action.SEARCH");
		i.setClassName("com.amazon.mp3", "com.amazon.mp3.android.client.SearchActivity");
		i.putExtra("actionSearchType", 0);
		i.putExtra("actionSearchString", track.getTrackName());
		PackageManager pm=context.getPackageManager();
		if (i.resolveActivityInfo(pm,0)!=null) {
			context.startActivity(i);
		} else {
			String buyURL = "http://www.amazon.com/s/ref=nb_ss_dmusic/?tag=YOUR_ASSOCIATE_TAG&index=digital-music&field-keywords=";
			// Only the appended name goes through urlEncode, so the base part stays a valid link.
			buyURL = buyURL + HttpConnectionUtils.urlEncode(track.getTrackName());

			Intent viewIntent =
				new Intent(
						"android.intent.action.VIEW",
						Uri.parse( buyURL )
						);
			context.startActivity(viewIntent);
		}

	}
	
	protected void viewOnMOG() {
		
		Log.d("PlayableItemActionSheet", "viewOnMOG" );
		
	}
	
	protected void removeFromDownloads(){
		Log.d("PlayableItemActionSheet", "removeFromDownloads" );
		// The removal runs off the UI thread; the toast, the hidden indicator and the list refresh
		// follow on the handler thread once it returns.
		new Thread (new Runnable() {
			public void run() {
				DownloadQueueManager.getInstance().removeDownload(track);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								context,
								String.format(
										context.getString(R.string.toast_ejected),
										track.getTrackName()
										),
										Toast.LENGTH_SHORT
								).show();
						if (downloadIndicator != null) {
							downloadIndicator.setVisibility(View.INVISIBLE);
						}
						// Refreshes the queue list so its rows reflect the changed download state.
						playQueue.notifyListAdapterChanged();
					}
				});
			}
		}).start();
	}
	
	protected void addToDownloads(){
		Log.d("PlayableItemActionSheet", "addToDownloads" );
		// Mirrors removeFromDownloads: the queue add runs in the background, then the handler
		// shows a toast and switches the indicator to the downloading image.
		new Thread(new Runnable(){

			@Override
			public void run() {
				downloadQueueManager.addDownload(track);
				handler.post(new Runnable(){

					@Override
					public void run() {
						Toast.makeText(
								context,
								String.format(
										context.getString(R.string.toast_downloading),
										track.getTrackName()
										),
										Toast.LENGTH_SHORT
								).show();
						if (downloadIndicator != null) {
							Log.v("PlayQueueActionSheet", "ADD TO DOWNLOADS, setting download queue indicator for track.title=" + track.getTrackName());
							// Made visible before the image is set, since removeFromDownloads
							// leaves the same indicator invisible.
							downloadIndicator.setVisibility(View.VISIBLE);
							downloadIndicator.setImageResource(R.drawable.downloading_indication);
						}
						
					}});
			}
		}).start();
	}
}
