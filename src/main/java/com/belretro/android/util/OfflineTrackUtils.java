package com.belretro.android.util;

import android.content.Context;

import com.belretro.android.model.OfflineTrack;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.RestAdapterProxy;
import com.belretro.api.model.Album;
import com.belretro.api.model.Track;

import java.util.List;

/**
 * The fetches run on a new background thread so network calls stay off the caller's thread.
 * Results are written to the database and nothing is returned.
 */
public class OfflineTrackUtils {
	
	/**
	 * Populates the offline track number if missing.
	 * @param context
	 * @param offlineTrack
	 */
	public static void populateOfflineTrackNumberIfMissing(final Context context,final OfflineTrack offlineTrack) {
		try {
			if (ConnectivityUtils.isConnected(context)) {
				// A number of null, zero or negative counts as missing; otherwise nothing is
				// fetched.
				if (offlineTrack.getTrack().getTrackNumber() == null || offlineTrack.getTrack().getTrackNumber() < 1) {
					// Let's try to grab the album data
					new Thread(new Runnable() {
						@Override
						public void run() {
							Album album = RestAdapterProxy.getAlbumWithTracks(offlineTrack.getTrack().getAlbumId());
							// The online number is copied and stored only when the album lists the
							// same track id. Exceptions on the worker thread are not covered by the
							// outer catch.
							if (album != null && album.getTracks() != null && album.getTracksAsList().size() != 0) {
								for (Track track : album.getTracks()) {
									if (track.getTrackId().equals(offlineTrack.getTrack().getTrackId())) {
										offlineTrack.setTrack(withTrackNumber(offlineTrack.getTrack(), track.getTrackNumber()));
										DBManager.updateOfflineTrack(offlineTrack);
										break;
									}
								}
							}
						}
					}).start();
				}
			}
		} catch (Throwable t) {
			ExceptionUtils.caughtThrowable(t, "AlbumPage.populateOfflineTrackNumberIfMissing");
		}
	}
	
	/**
	 * Populates the offline track numbers if missing, fetching the album
	 * of the first track without a number only.
	 * @param context
	 * @param offlineTracks
	 */
	public static void populateOfflineTrackNumbersIfMissing(final Context context,final List<Track> offlineTracks) {
		try {
			if (ConnectivityUtils.isConnected(context)) {
				if (offlineTracks != null && offlineTracks.size() > 0) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							for (Track offlineTrack : offlineTracks) {
								// Only the first track missing a number triggers a fetch, and then
								// the loop stops. Tracks from other albums are matched only
								// against that one album.
								if (offlineTrack.getTrackNumber() == null || offlineTrack.getTrackNumber() < 1) {
									// Let's try to grab the album data
									Album album = RestAdapterProxy.getAlbumWithTracks(offlineTrack.getAlbumId());
									// A failed fetch gives no album, and nothing is updated.
									if (album != null) {
										updateOfflineTrackInfoWithOnlineTrackInfo(offlineTracks, album.getTracksAsList());
									}
									break;
								}
							}
						}
					}).start();
				}
			}
		} catch (Throwable t) {
			ExceptionUtils.caughtThrowable(t, "AlbumPage.populateOfflineTrackNumbersIfMissing");
		}
	}

	/**
	 * O(n*m) id comparison. Each offline track found in the online list is reloaded from the
	 * database by id and written back with the online track number.
	 */
	protected static void updateOfflineTrackInfoWithOnlineTrackInfo(List<Track> offlineTracks,List<Track> onlineTracks) {
		try {
			for (Track offlineTrack : offlineTracks) {
				for (Track track : onlineTracks) {
					if (track.getTrackId().equals(offlineTrack.getTrackId())) {
						
						OfflineTrack realOfflineTrack = DBManager.getOfflineTrack(offlineTrack.getTrackId());
						realOfflineTrack.setTrack(withTrackNumber(realOfflineTrack.getTrack(), track.getTrackNumber()));
						DBManager.updateOfflineTrack(realOfflineTrack);
					}
				}
			}
		} catch (Throwable t) {
			ExceptionUtils.caughtThrowable(t, "AlbumPage.populateOfflineTrackNumbersIfMissing");
		}
	}

	/**
	 * A copy of the stored track with the given track number, as Track has no setter for it.
	 */
	private static Track withTrackNumber(Track t, Integer trackNumber) {
		return new Track(t.getTrackId(), t.getTrackName(), t.getArtistId(), t.getArtistName(), t.getAlbumId(), t.getAlbumName(), t.getAlbumImageUrl(), t.getGenre(), t.getDuration(), t.getDiscNumber(), trackNumber, t.getContext());
	}

}
