package com.belretro.android.util;

import android.content.Context;

import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.util.Date;
import java.util.List;

/**
 * Utilities to create a playlist out of a mix of tracks.
 * 
 *
 */
public class PlaylistUtils {

	/**
	 * Must be set through init before generatePlaylistFromTracks is called, since the preferences
	 * are read through it.
	 */
	private static Context context;

	public static void init(Context context) {
		PlaylistUtils.context = context;
	}

	/**
	 * Generates a playlist out of the passed in set of tracks i.e creates a client
	 * generated playlist. The playlist is not added to the server, it is just created
	 * on the client.
	 * 
	 * @param tracks
	 * @param playlistName
	 * @return
	 */
	public static Playlist generatePlaylistFromTracks(List<Track> tracks,String playlistName) {
		
		Date currentDate = new Date();
		// We poll the shared preferences to get a unique playlist id for
		// client generated playlists
		String clientGeneratedPlaylistIteratorString = Preferences.get(context,"clientGeneratedPlaylistIterator");
		if (clientGeneratedPlaylistIteratorString == null || "".equals(clientGeneratedPlaylistIteratorString)) {
			clientGeneratedPlaylistIteratorString = "0";
		}
		// Client-made ids count down from -1 (stored "0" becomes -1, then -2, and so on), so a
		// negative id marks a local playlist. The new value is stored before use, so ids are not
		// reused. This is not safe when two threads call it at once.
		Integer clientGeneratedPlaylistIterator =  Integer.parseInt(clientGeneratedPlaylistIteratorString) - 1;
		
		Preferences.put(context,"clientGeneratedPlaylistIterator", clientGeneratedPlaylistIterator.toString());

		// Take the cover art from the first track
		Track firstTrack = tracks.get(0);
		Playlist playlist = new Playlist(clientGeneratedPlaylistIterator.toString(), tracks, currentDate,firstTrack.getAlbumImageUrl(),playlistName, playlistName);
		return playlist;
	}

}
