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
            // Entries that are null or have a null name compare as equal to everything, which can
            // break the comparator's contract when mixed with named entries.
            Collections.sort(artists, new Comparator<Artist>() {
                @Override
                public int compare(Artist a1, Artist a2) {
                    int result = 0;
                    if (a1 != null && a1.getArtistName() != null && a2 != null && a2.getArtistName() != null) {
                        result = a1.getArtistName().compareTo(a2.getArtistName());
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Sorts by disc number and then track number, but only when both tracks have a track number.
     * Disc is used only when both tracks have one.
     */
    public static void sortTracksByItemAndDiscNumber(List<Track> tracks) {
        if (tracks != null) {
            Collections.sort(tracks, new Comparator<Track>() {
                @Override
                public int compare(Track t1, Track t2) {
                    int result = 0;
                    // sort on album track number (i.e. 1,2,3,4,....
                    // 1,2,3,4,....)

                    // item is non-null
                    if (t1.getTrackNumber() != null && t2.getTrackNumber() != null) {
                        // disc never displayed on a single CD so don't
                        // sort on it
                        if (t1.getDiscNumber() != null && t2.getDiscNumber() != null) {
                            // disc is not equal
                            if (t1.getDiscNumber().compareTo(t2.getDiscNumber()) != 0) {
                                result = t1.getDiscNumber()
                                        .compareTo(t2.getDiscNumber());
                            } else {
                                // disc is equal
                                result = t1.getTrackNumber().compareTo(
                                        t2.getTrackNumber());
                            }
                        } else {
                            result = t1.getTrackNumber().compareTo(
                                    t2.getTrackNumber());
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
