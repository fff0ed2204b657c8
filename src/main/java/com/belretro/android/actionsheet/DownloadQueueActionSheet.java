/*
 * Shows a themed popup menu for one track in the download queue and runs the chosen action: remove
 * it from the queue, add it to the library, or open its album page. showActionSheet stores the
 * activity, track and queue in fields that the action methods read later, so it must run before
 * any of them. Queue and network work runs on new threads. Results that touch the UI are posted
 * back through a Handler created on the calling thread.
 */
package com.belretro.android.actionsheet;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.DownloadQueue;
import com.belretro.android.lists.GenericResultListAdapter;
import com.belretro.android.lists.PopupListAdapter;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.api.model.Album;
import com.belretro.api.model.Track;

import java.util.ArrayList;

public class DownloadQueueActionSheet {
	protected GenericResultListAdapter listAdapter;
	protected BaseActivity context;
	/**
	 * Assigned from alert.show() at the end of showActionSheet; the click listener dismisses it
	 * after running an action.
	 */
	protected AlertDialog alertDialog;
	protected Track track;
	protected DownloadQueue downloadQueue;

	public void showActionSheet(BaseActivity context, Track track, DownloadQueue downloadQueue) {
		this.context = context;
		this.track = track;
		this.downloadQueue = downloadQueue;

		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.MogAlertDialogTheme);
		AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);

		ListView listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		// Row order must match the switch positions below: 0 removes from the queue, 1 adds to the
		// library, 2 opens the album.
		PopupListAdapter adapter = new PopupListAdapter(context, 0, new ArrayList<String>());
		adapter.add(context.getString(R.string.action_remove_from_download_queue));
		adapter.add(this.context.getString(R.string.action_add_to_library));
		adapter.add(context.getString(R.string.action_goto_album));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						removeTrackFromDownloadQueue();
						break;
					case 1:
						addToLibrary();
						break;
					case 2:
						gotoAlbum();
						break;
				}

				// Reached after every click, including any position the switch does not handle, so
				// the menu always closes once a row is tapped.
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
			}
		});

		alert.setView(listView);
		// A null listener means the close button only dismisses the dialog.
		alert.setNegativeButton(context.getString(R.string.action_close_menu), null);
		alertDialog = alert.show();
	}

	protected void removeTrackFromDownloadQueue() {
		// The toast appears before the deletion thread starts, so it does not wait for the
		// deletion to finish; the track name fills the format placeholder.
		Toast.makeText(context, String.format(context.getString(R.string.toast_remove_from_download_queue), track.getTrackName()), Toast.LENGTH_SHORT).show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				downloadQueue.deleteTrackFromDownloadQueue(track);
			}
		});
		thread.start();
	}

	protected void addToLibrary() {
		Log.d("PlayableItemActionSheet", "addToLibrary");
		if (!ConnectivityUtils.isConnected(context)) {
			context.showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_add_to_library_when_connected));
		} else {
			// The Handler is bound to the calling thread, the UI thread for click callbacks, so
			// the worker can post the alert or toast back to it.
			final Handler handler = new Handler();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					Boolean success = RestAdapterProxy.addBookmark(track);
					if (!success) {
						handler.post(new Runnable() {
							public void run() {
								context.showAlert(context.getString(R.string.title_error), context.getString(R.string.text_problem_adding_to_library));
							}
						});
					} else {
						// The track name is read on the worker and captured as a final value for
						// the posted runnable.
						final String title = track.getTrackName();
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(context, String.format(context.getString(R.string.toast_favorited), title), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
			thread.start();
		}
	}

	protected void gotoAlbum() {
		Album album = track.getAlbum();
		// When the track carries no Album object but has an album id, the album with its tracks is
		// fetched and cached in the background. AlbumPage is started right away without waiting
		// for that fetch.
		if (album == null && track.getAlbumId() != null) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					CachedContentService.addAlbumToCache(RestAdapterProxy.getAlbumWithTracks(track.getAlbumId()));
				}
			});
			thread.start();
		}

		Intent intent = new Intent(context, AlbumPage.class);
		// AlbumPage receives only the album id, under the "albumId" extra.
		intent.putExtra("albumId", track.getAlbumId());
		context.startActivity(intent);
	}

}
