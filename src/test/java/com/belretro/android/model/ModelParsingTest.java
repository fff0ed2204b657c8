/*
 * Parses literal JSON bodies into Gson objects and feeds them to the model classes' fromJSON
 * methods. The tests cover pagination copied into a caller's object, album tracks read as an array
 * and as a list, token dates, and bodies that lack their list key. This is a plain JUnit test with
 * no Robolectric runner.
 */
package com.belretro.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.PaginationResultInfo;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Token;
import com.belretro.api.model.Track;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Test;

/**
 * The parsing rules the jobs rest on, fed the bodies RestAdapter hands over (same wrapper keys).
 */
public class ModelParsingTest {

    /**
     * getAsJsonObject throws IllegalStateException if the text is valid JSON but not an object.
     */
    private static JsonObject body(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void listBodyGivesItemsAndFillsCallersPagination() {
        // The items and the pagination fields share one body, as they do in a list response.
        JsonObject response = body("{\"artists\":[{\"artist_id\":\"7\",\"artist_name\":\"A\"},"
                + "{\"artist_id\":\"8\",\"artist_name\":\"B\"}],\"index\":20,\"count\":2,\"total\":41}");
        PaginationResultInfo info = new PaginationResultInfo();
        // fromJSON builds a new info, and copy puts its index 20, count 2 and total 41 into the
        // object the caller already holds.
        info.copy(PaginationResultInfo.fromJSON(response));
        Artist[] artists = Artist.fromJSON(response.getAsJsonArray("artists"));

        assertEquals(20, info.index);
        assertEquals(2, info.count);
        assertEquals(41, info.total);
        assertEquals(2, artists.length);
        assertEquals("B", artists[1].getArtistName());
    }

    @Test
    public void albumTracksAgreeAsArrayAndList() {
        Album album = Album.fromJSON(body("{\"album_id\":\"5\",\"album_name\":\"X\",\"track_count\":2,"
                + "\"year\":1999,\"tracks\":[{\"track_id\":\"51\",\"seconds\":215,\"disc_number\":1,"
                + "\"item_number\":1},{\"track_id\":\"52\",\"seconds\":180,\"disc_number\":1,\"item_number\":2}]}"));

        assertEquals(2, album.getTrackCount());
        // List.equals compares the two forms element by element, so the array and the list must
        // hold the same tracks in the same order.
        assertEquals(album.getTracksAsList(), Arrays.asList(album.getTracks()));
        // "seconds" 215 becomes the duration, and the next line shows "item_number" 2 becoming the
        // track number.
        assertEquals(Integer.valueOf(215), album.getTracks()[0].getDuration());
        assertEquals(Integer.valueOf(2), album.getTracksAsList().get(1).getTrackNumber());

        // AlbumPage sets the downloaded tracks and then reads both forms.
        Track only = album.getTracks()[1];
        // After setTracks with one track, both forms must reflect the change: the array length is
        // 1 and the list holds that same object.
        album.setTracks(Arrays.asList(only));
        assertEquals(1, album.getTracks().length);
        assertSame(only, album.getTracksAsList().get(0));
    }

    @Test
    public void tokenDatesAreEpochMilliseconds() {
        Token token = Token.fromJSON(body("{\"api_token\":\"t\",\"login\":\"u\",\"expiration_date\":1700000000000,"
                + "\"subscription_status\":\"trial\",\"subscription_expiration_date\":1700600000000}"));

        // 1700000000000 comes back unchanged from getTimeInMillis, so the value is read as
        // milliseconds, not seconds.
        assertEquals(1700000000000L, token.getExpirationDate().getTimeInMillis());
        assertEquals(1700600000000L, token.getSubscriptionExpirationDate().getTimeInMillis());
    }

    @Test
    public void missingListGivesEmptyArrayAndUnknownTotal() {
        // With no keys, Gson's getAsJsonArray returns null for "tracks", "albums" and "playlists",
        // so each fromJSON below is given null and must return an empty array.
        JsonObject response = body("{}");
        PaginationResultInfo info = new PaginationResultInfo();
        info.copy(PaginationResultInfo.fromJSON(response));

        assertEquals(0, Track.fromJSON(response.getAsJsonArray("tracks")).length);
        assertEquals(0, Album.fromJSON(response.getAsJsonArray("albums")).length);
        assertEquals(0, Playlist.fromJSON(response.getAsJsonArray("playlists")).length);
        assertEquals(0, info.total);
    }
}
