/*
 * Decides whether an artist counts as a various-artists entry, by one of two fixed ids or one of
 * two exact names.
 */
package com.belretro.android.util;

import com.belretro.api.model.Artist;

public class VariousArtistUtils {

    /**
     * The id is checked first, and the name only when the id does not match. Both compare
     * case-sensitively, so "various" returns false.
     */
    public static boolean isVariousArtist(String artistId, String artistName) {
        boolean result = false;
        if (artistId != null && (artistId.equals("35081") || artistId.equals("883263"))) {
            result = true;
        } else if (artistName != null && (artistName.equals("Various") || artistName.equals("Various Artists"))) {
            result = true;
        }

        return result;
    }

    /**
     * a must not be null.
     */
    public static boolean isVariousArtist(Artist a) {
        return isVariousArtist(a.getArtistId(), a.getArtistName());
    }
}
