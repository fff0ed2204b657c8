package com.belretro.android.util;

import com.belretro.api.model.Artist;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortUtils {

    public static void sortArtists(List<Artist> artists) {
        if (artists != null) {
            // Entries that are null or have a null name sort after the named ones.
            Collections.sort(artists, new Comparator<Artist>() {
                @Override
                public int compare(Artist a1, Artist a2) {
                    int result = 0;
                    if (a1 != null && a1.getArtistName() != null && a2 != null && a2.getArtistName() != null) {
                        result = a1.getArtistName().compareTo(a2.getArtistName());
                    } else {
                        result = (a1 == null || a1.getArtistName() == null ? 1 : 0) - (a2 == null || a2.getArtistName() == null ? 1 : 0);
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Sorts by disc number and then track number. Tracks without a disc number come before those
     * with one, and tracks without a track number come last within their disc.
     */
    public static void sortTracksByItemAndDiscNumber(List<Track> tracks) {
        if (tracks != null) {
            Collections.sort(tracks, new Comparator<Track>() {
                @Override
                public int compare(Track t1, Track t2) {
                    int result = 0;
                    // sort on album track number (i.e. 1,2,3,4,....
                    // 1,2,3,4,....)

                    // a missing disc (a single CD) sorts before any disc, and a
                    // missing item after any item, so every pair compares alike
                    if (t1.getDiscNumber() != null && t2.getDiscNumber() != null) {
                        result = t1.getDiscNumber().compareTo(t2.getDiscNumber());
                    } else if (t1.getDiscNumber() != null || t2.getDiscNumber() != null) {
                        result = t1.getDiscNumber() == null ? -1 : 1;
                    }
                    // disc is equal
                    if (result == 0) {
                        if (t1.getTrackNumber() != null && t2.getTrackNumber() != null) {
                            result = t1.getTrackNumber().compareTo(
                                    t2.getTrackNumber());
                        } else if (t1.getTrackNumber() != null || t2.getTrackNumber() != null) {
                            result = t1.getTrackNumber() == null ? 1 : -1;
                        }
                    }
                    return result;
                }
            });
        }
    }

    public static void sortPlaylists(List<Playlist> playlists) {
        if (playlists != null) {
            Collections.sort(playlists, new Comparator<Playlist>() {
                @Override
                public int compare(Playlist p1, Playlist p2) {
                    int result = 0;
                    // Uses String.compareTo, so the order is case-sensitive, with uppercase before
                    // lowercase.
                    if (p1 != null && p1.getName() != null && p2 != null && p2.getName() != null) {
                        result = p1.getName().compareTo(p2.getName());
                    }
                    return result;
                }
            });
        }
    }
}
