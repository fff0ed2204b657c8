package com.belretro.android.util;

import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges lists, keeping the first list's order and appending only entries from the second whose id
 * is not already in the first.
 */
public class ListUtils {

    /**
     * Merge two lists of artists into one and remove duplicates.
     * @param artists first list of artists
     * @param augmentingArtists second list
     * @return the merged artists
     */
    public static List<Artist> mergeArtists(List<Artist> artists,
            List<Artist> augmentingArtists) {
        // The first list is copied in full, so its own duplicates are kept. A null first list
        // throws here, before the null check below.
        List<Artist> result = new ArrayList<Artist>();
        for (Artist art : artists) {
            result.add(art);
        }
        
        // When the second list is null, the result is just a copy of the first.
        if (augmentingArtists == null || artists == null) return result;
        
        for (Artist a : augmentingArtists) {
            boolean found = false;
            // Only ids from the original first list are checked, not ones already appended.
            // Duplicates inside the second list are all added. The cost is O(n*m).
            for (Artist curA : artists) {
                if (curA.getArtistId().equals(a.getArtistId())) {
                    found = true;
                    break;
                }
            }
            if (found) continue;
            result.add(a);
        }
        
        return result;
    }

    /**
     * Merge two lists of albums into one and remove duplicates.
     * @param albums first list of albums
     * @param augmentingAlbums second list
     * @return the merged albums
     */
    public static List<Album> mergeAlbums(List<Album> albums,
            List<Album> augmentingAlbums) {
        // Same rules as mergeArtists, keyed on album id.
        List<Album> result = new ArrayList<Album>();
        for (Album album : albums) {
            result.add(album);
        }
        
        if (augmentingAlbums == null || albums == null) return result;

        for (Album a : augmentingAlbums) {
            boolean found = false;
            for (Album curA : albums) {
                if (curA.getAlbumId().equals(a.getAlbumId())) {
                    found = true;
                    break;
                }
            }
            if (found) continue;
            result.add(a);
        }        
        
        return result;
    }
    
    /**
     * Merge two lists of tracks into one and remove duplicates.
     * @param tracks first list of tracks
     * @param augmentingTracks second list
     * @return the merged tracks
     */
    public static List<Track> mergeTracks(List<Track> tracks,
            List<Track> augmentingTracks) {
        // Same rules as mergeArtists, keyed on track id.
        List<Track> result = new ArrayList<Track>();
        for (Track track : tracks) {
            result.add(track);
        }

        if (augmentingTracks == null || tracks == null) return result;

        for (Track t : augmentingTracks) {
            boolean found = false;
            for (Track curT: tracks) {
                if (curT.getTrackId().equals(t.getTrackId())) {
                    found = true;
                    break;
                }
            }
            if (found) continue;
            result.add(t);
        }        
        
        return result;
    }
    
    /**
     * Merge two lists of playlists into one and remove duplicates.
     * @param playlists first list of playlists
     * @param augmentingPlaylists second list
     * @return the merged playlists
     */
    public static List<Playlist> mergePlaylists(List<Playlist> playlists,
            List<Playlist> augmentingPlaylists) {
        // Same rules as mergeArtists, keyed on playlist id.
        List<Playlist> result = new ArrayList<Playlist>();
        for (Playlist playlist : playlists) {
            result.add(playlist);
        }

        if (augmentingPlaylists == null || playlists == null) return result;
        
        for (Playlist p : augmentingPlaylists) {
            boolean found = false;
            for (Playlist curP: playlists) {
                if (curP.getPlaylistId().equals(p.getPlaylistId())) {
                    found = true;
                    break;
                }
            }
            if (found) continue;
            result.add(p);
        }        
        
        return result;
    }

    /**
     * Shuffles the given list in place and returns that same list.
     */
    public static List<Track> shuffleTracks(List<Track> trackList) {
        Collections.shuffle(trackList);
        return trackList;
    }   
    
}
