/*
 * Attaches click and long-click handlers for tracks, artists, albums and playlists to ListViews,
 * and a click handler to a playlist's download button. A click handler takes the item from the
 * caller's list or map, puts it into CachedContentService and starts a page activity with the
 * item's id and an optional "filterType" extra. A track click instead queues the track and opens
 * PlayQueue. Long-click handlers open a PlayableItemActionSheet. When the host is a BaseActivity
 * and there is no connection, ConnectivityUtils and DBManager checks either block the action with
 * an alert or let downloaded content through.
 */
package com.belretro.android.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.belretro.android.R;
import com.belretro.android.actionsheet.PlayableItemActionSheet;
import com.belretro.android.activity.AlbumPage;
import com.belretro.android.activity.ArtistPage;
import com.belretro.android.activity.BaseActivity;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.activity.PlaylistPage;
import com.belretro.android.service.CachedContentService;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.service.PlayQueueService;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.android.util.AnalyticsUtils;
import com.belretro.android.util.ConnectivityUtils;
import com.belretro.android.util.ExceptionUtils;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericResultEventListenerUtils {

  /**
   * Passed on as the "filterType" intent extra. Here only MY_DOWNLOADS changes behaviour, by
   * loading offline tracks into albums on click.
   */
  public static final String FILTER_TYPE_MY_LIBRARY = "MY_LIBRARY";
  public static final String FILTER_TYPE_MY_DOWNLOADS = "MY_DOWNLOADS";

  /**
   * Overload for lists with no leading rows: an offset of 0 makes the ListView position index
   * tracksList directly.
   */
  public static void addTrackClickListener(ListView tracksListView, final Handler handler, final List<Track> tracksList,
      final Context hostContext, final PlayQueueService playQueueService, final DownloadQueueManager downloadQueueManager) {
    addTrackClickListener(tracksListView, handler, tracksList, hostContext, playQueueService, downloadQueueManager, 0);
  }

  /**
   * positionOffset is subtracted from the clicked position to skip rows placed ahead of the data.
   * For example, with one header row and offset 1, position 3 reads tracksList.get(2). A click on
   * a row below the offset gives a negative index, and List.get throws.
   */
  public static void addTrackClickListener(ListView tracksListView, final Handler handler, final List<Track> tracksList,
      final Context hostContext, final PlayQueueService playQueueService, final DownloadQueueManager downloadQueueManager,
      final int positionOffset) {
    if (tracksListView != null) {
      tracksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Track track = tracksList.get(position - positionOffset);
          
          // The offline check runs only for a BaseActivity host, because only that type can show
          // the alert. With any other context the track is queued even when offline.
          if (!ConnectivityUtils.isConnected(hostContext) && hostContext instanceof BaseActivity) {
            // If the user tries to stream when not connected, only allow if offline and downloaded
            boolean isDownloaded = DBManager.isOfflineAndDownloaded(track.getTrackId());
            if(!isDownloaded) {
              ((BaseActivity)hostContext).showAlert(hostContext.getString(R.string.title_connection_required), hostContext.getString(R.string.text_stream_when_connected));
              return;
            }
          }
          
          // The track is cached and added to the play queue before PlayQueue is started with
          // startPlayback set to true. The analytics event is logged only for clicks that pass the
          // offline check.
          CachedContentService.addTrackToCache(track);
          playQueueService.addTrackToQueue(track);
          Intent intent = new Intent(hostContext, PlayQueue.class);
          intent.putExtra("startPlayback", true);
          hostContext.startActivity(intent);

          HashMap<String, String> eventAttributes = new HashMap<String, String>();
  	      eventAttributes.put("Type", "Track");
  	      AnalyticsUtils.logEvent("Added To Queue", eventAttributes);
        }
      });
    }
  }

  /**
   * The long-press listener indexes the list by the raw position, with no offset. Returning true
   * consumes the event, so no item click follows the action sheet.
   */
  public static void addTrackLongClickListener(ListView tracksListView, final List<Track> tracksList, final BaseActivity hostActivity,
      final BaseAdapter listAdapter, final DownloadQueueManager downloadQueueManager, final PlayQueueService playQueueService) {
    if (tracksListView != null) {
      tracksListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          Track track = tracksList.get(position);
          CachedContentService.addTrackToCache(track);
          PlayableItemActionSheet actionSheet = new PlayableItemActionSheet();
          actionSheet.showActionSheet(hostActivity, track, listAdapter, downloadQueueManager, playQueueService);
          return true;
        }
      });
    }
  }

  /**
   * Same as the overload below with positionOffset 0.
   */
  public static void addArtistClickListener(ListView artistListView, final Handler handler, final List<Artist> artistsList, final Context hostContext, final String filterType) {
    addArtistClickListener(artistListView, handler, artistsList, hostContext, filterType, 0);
  }

  /**
   * Artist clicks have no connectivity check, so artist pages open offline as well.
   */
  public static void addArtistClickListener(ListView artistListView, final Handler handler, final List<Artist> artistsList, final Context hostContext, 
      final String filterType, final int positionOffset) {
    if (artistListView != null) {
      artistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Artist artist = artistsList.get(position - positionOffset);
          CachedContentService.addArtistToCache(artist);

          Intent intent = new Intent(hostContext, ArtistPage.class);
          intent.putExtra("artistId", artist.getArtistId());
          // The extra is added only for a non-null filterType, so the started activity sees no
          // extra at all rather than a null one.
          if (filterType != null)
            intent.putExtra("filterType", filterType);
          hostContext.startActivity(intent);
        }
      });
    }
  }

  /**
   * Expects the map from MogArtistRadioListAdapter.getPositionedObjects, keyed by raw ListView
   * position with no offset. That adapter enables only Artist rows, so clicks reach only positions
   * whose cast to Artist succeeds.
   */
  public static void addMogArtistRadioClickListener(ListView artistListView, final Handler handler, final Map<Integer, Object> positionedArtists, 
      final Context hostContext, final String filterType) {
    if (artistListView != null) {
      artistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // There is no downloaded fallback here: any offline click on a BaseActivity host shows
          // the alert and stops.
          if (!ConnectivityUtils.isConnected(hostContext) && hostContext instanceof BaseActivity) {
            // Artist radio needs a connection
            ((BaseActivity)hostContext).showAlert(hostContext.getString(R.string.title_connection_required), hostContext.getString(R.string.text_artist_radio_when_connected));
            return;
          }
          Artist artist = (Artist) positionedArtists.get(position);
          CachedContentService.addArtistToCache(artist);

          Intent intent = new Intent(hostContext, ArtistPage.class);
          intent.putExtra("artistId", artist.getArtistId());
          if (filterType != null)
            intent.putExtra("filterType", filterType);
          hostContext.startActivity(intent);
        }
      });
    }
  }

  /**
   * Replaces the album's tracks with its offline tracks from DBManager only when there is at least
   * one. An empty result leaves the album's current tracks as they were.
   */
  public static void addOfflineTracksToAlbum(Album album) {
    List<Track> downloadedTracks = DBManager.getOfflineTracksForAlbum(album);
    if(!downloadedTracks.isEmpty()) {
      album.setTracks(downloadedTracks);
    }
  }
  
  public static void addAlbumClickListener(ListView albumListView, final Handler handler, final List<Album> albumsList, final Context hostContext, 
      final String filterType) {
    addAlbumClickListener(albumListView, handler, albumsList, hostContext, filterType, 0);
  }  
  
  public static void addAlbumClickListener(ListView albumListView, final Handler handler, final List<Album> albumsList, final Context hostContext, 
      final String filterType, final int positionOffset) {
    if (albumListView != null) {
      albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Album album = albumsList.get(position - positionOffset);
          // In the downloads view, an album with no loaded tracks gets its offline tracks before
          // it is cached. The album placed in the cache therefore already holds them when
          // AlbumPage starts.
          if (FILTER_TYPE_MY_DOWNLOADS.equals(filterType) && album.getTracks() == null) {
            addOfflineTracksToAlbum(album);
          }
          CachedContentService.addAlbumToCache(album);
          Intent intent = new Intent(hostContext, AlbumPage.class);
          intent.putExtra("albumId", album.getAlbumId());
          if (filterType != null)
            intent.putExtra("filterType", filterType);
          hostContext.startActivity(intent);
        }
      });
    }
  }

  /**
   * Uses the raw position with no offset, like the track long-click. filterType is given to the
   * action sheet before it is shown. Returning true consumes the event.
   */
  public static void addAlbumLongClickListener(ListView albumListView, final List<Album> albumsList, final BaseActivity hostActivity,
      final BaseAdapter listAdapter, final String filterType, final DownloadQueueManager downloadQueueManager, 
      final PlayQueueService playQueueService) {
    if (albumListView != null) {
      albumListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          Album album = albumsList.get(position);
          CachedContentService.addAlbumToCache(album);
          PlayableItemActionSheet actionSheet = new PlayableItemActionSheet();
          actionSheet.setFilterType(filterType);
          actionSheet.showActionSheet(hostActivity, album, listAdapter, downloadQueueManager, playQueueService);
          return true;
        }
      });
    }
  }

  /**
   * Same as the overload below with positionOffset 0.
   */
  public static void addPlaylistClickListener(ListView playlistListView, final Handler handler, final List<Playlist> playlistsList, 
      final Context hostContext, final String filterType, final DownloadQueueManager downloadQueueManager) {
    addPlaylistClickListener(playlistListView, handler, playlistsList, hostContext, filterType, downloadQueueManager, 0);
  }    
  
  public static void addPlaylistClickListener(ListView playlistListView, final Handler handler, final List<Playlist> playlistsList, final Context hostContext, 
      final String filterType, final DownloadQueueManager downloadQueueManager, final int positionOffset) {
    if (playlistListView != null) {
      playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Playlist playlist = playlistsList.get(position - positionOffset);
          // Offline, a BaseActivity host may open only playlists that DBManager reports as offline
          // and downloaded. All other playlists get the remote-playlists alert.
          if (!ConnectivityUtils.isConnected(hostContext) && hostContext instanceof BaseActivity) {
            // If the user tries to stream when not connected, only allow if offline and downloaded
            boolean isDownloaded = DBManager.isPlaylistOfflineAndDownloaded(playlist.getPlaylistId());
            if(!isDownloaded) {
              ((BaseActivity)hostContext).showAlert(hostContext.getString(R.string.title_connection_required), hostContext.getString(R.string.text_remote_playlists_when_connected));
              return;
            }
          }
          CachedContentService.addPlaylistToCache(playlist);
          Intent intent = new Intent(hostContext, PlaylistPage.class);
          intent.putExtra("playlistId", playlist.getPlaylistId());
          if (filterType != null)
            intent.putExtra("filterType", filterType);
          hostContext.startActivity(intent);
        }
      });
    }
  }

  /**
   * Unlike the click listener, this one indexes playlistsList by raw position and does no
   * connectivity check before opening the action sheet.
   */
  public static void addPlaylistLongClickListener(ListView playlistListView, final List<Playlist> playlistsList, final BaseActivity hostActivity,
      final BaseAdapter listAdapter, final String filterType, final DownloadQueueManager downloadQueueManager, final PlayQueueService playQueueService) {
    if (playlistListView != null) {
      playlistListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          Playlist playlist = playlistsList.get(position);
          // A playlist with no tracks falls back to its downloaded tracks. If there are none of
          // those either, they are fetched in the background while the action sheet opens.
          if (playlist.getTracksAsList() == null || playlist.getTracksAsList().isEmpty()) {
  
            List<Track> _tracks = DBManager.getOfflinePlaylistTracks(playlist.getPlaylistId());
            if (!_tracks.isEmpty()) {
              playlist.setTracks(_tracks);
            }
            else {
              // The fetched tracks are set on the same Playlist object that is cached and passed
              // to the action sheet. A null result from RestAdapterProxy.getPlaylist leaves that
              // object without tracks.
              new Thread(new Runnable() {
                public void run() {
                  Playlist playlistWithTracks = RestAdapterProxy.getPlaylist(playlist.getPlaylistId());
                  if (playlistWithTracks != null) {
                    playlist.setTracks(playlistWithTracks.getTracksAsList());
                  }
                }
              }).start();
            }
          }
          CachedContentService.addPlaylistToCache(playlist);
          PlayableItemActionSheet actionSheet = new PlayableItemActionSheet();
          actionSheet.setFilterType(filterType);
          actionSheet.showActionSheet(hostActivity, playlist, listAdapter, downloadQueueManager, playQueueService);
          return true;
        }
      });
    }
  }

  /**
   * Only the listener set here acts on a click. The DBManager lookups before it change nothing.
   * Any Throwable thrown while setting up is passed to ExceptionUtils instead of propagating. The
   * try does not cover onClick, which runs later.
   */
  public static void addPlaylistDownloadImageAndClickListener(final Playlist playlist, ImageView downloadImageView, final BaseActivity context,
      final DownloadQueueManager downloadQueueManager) {
    try {
      if (DBManager.isPlaylistOfflineAndDownloaded(playlist.getPlaylistId())) {
        // Already downloaded
      }
      else if (DBManager.isPlaylistOfflineOrQueued(playlist.getPlaylistId())) {
        // Already in the process of downloading
      }

      downloadImageView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The "Download Pressed" event is logged on every press, including presses that are then
          // blocked or end in an "already" toast.
          HashMap<String, String> eventAttributes = new HashMap<String, String>();
  	      eventAttributes.put("Type", "Playlist");
  	      AnalyticsUtils.logEvent("Download Pressed", eventAttributes);

          // There are three outcomes. A playlist that is neither offline nor queued is downloaded,
          // if connected. A downloaded one gets the already-downloaded toast. One that is queued
          // but not finished gets the already-downloading toast.
          if (!DBManager.isPlaylistOfflineOrQueued(playlist.getPlaylistId())) {
            if (!ConnectivityUtils.isConnected(context) && context instanceof BaseActivity) {
              // If the user tries to download when not connected, do not allow
              ((BaseActivity)context).showAlert(context.getString(R.string.title_connection_required), context.getString(R.string.text_download_when_connected));
              return;
            }
            // The toast appears at once, while addToOfflinePlaylists runs on a new thread so the
            // click handler returns without waiting for it.
            Toast.makeText(context, String.format(context.getString(R.string.toast_downloading), playlist.getName()), Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() {
              public void run() {
                downloadQueueManager.addToOfflinePlaylists(playlist);
              }
            }).start();
          }
          else if (DBManager.isPlaylistOfflineAndDownloaded(playlist.getPlaylistId())) {
            Toast.makeText(context, String.format(context.getString(R.string.toast_already_downloaded), playlist.getName()), Toast.LENGTH_SHORT).show();
          }
          else {
            Toast.makeText(context, String.format(context.getString(R.string.toast_already_downloading), playlist.getName()), Toast.LENGTH_SHORT).show();
          }

        }
      });
    }
    catch (Throwable t) {
      ExceptionUtils.caughtThrowable(t, "GenericResultEventListenerUtils.addPlaylistDownloadImageAndClickListener");
    }
  }
}
