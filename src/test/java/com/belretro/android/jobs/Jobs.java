package com.belretro.android.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.crypto.MogEncrypter;
import com.belretro.android.host.AppHost;
import com.belretro.android.lists.SearchResultsListAdapter;
import com.belretro.android.service.DBManager;
import com.belretro.android.service.DownloadQueueManager;
import com.belretro.android.util.Preferences;
import com.belretro.api.model.Album;
import com.belretro.api.model.Artist;
import com.belretro.api.model.Playlist;
import com.belretro.api.model.Track;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the library, download and offline job tests share: a person's taps, and what happens outside the app. */
final class Jobs {
    /**
     * Whether the http side is up. mediaHost compares against this to skip repeated calls, and
     * tearDown resets it.
     */
    private static boolean mediaHostUp = true;

    private Jobs() {
    }

    /** Adds a favourite on the server for the signed-in user, as the user's other devices do. */
    static void bookmark(Activity app, String kind, String id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/v2/bookmarks/" + kind + "/" + id
                + ".json?api_token=" + Preferences.getApiToken(app)).openConnection();
        c.setRequestMethod("POST");
        c.getInputStream().readAllBytes();
    }

    /** The phone's network goes down or comes back, with the broadcast Android sends then. */
    static void network(boolean up) {
        HomeSettingsSteps.network(up ? ConnectivityManager.TYPE_WIFI : HomeSettingsSteps.OFFLINE, 0);
        AppHost.settle(300);
    }

    /** The link to the server's http side (port 80: media, catalogue, art) drops or comes back. */
    static void mediaHost(boolean up) throws Exception {
        // Already in that state: stopping twice or binding the port twice is avoided.
        if (up == mediaHostUp) {
            return;
        }
        mediaHostUp = up;
        Field http = field("http");
        if (!up) {
            ((HttpServer) http.get(null)).stop(0);
            return;
        }
        // Binds the same loopback port again, with the stub server's own handler and executor, so
        // requests are answered as before. The new server is stored back into the field so a later
        // stop reaches it.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.HTTP_PORT), 50);
        s.createContext("/", (HttpHandler) field("instance").get(null));
        s.setExecutor((Executor) field("pool").get(null));
        s.start();
        http.set(null, s);
    }

    private static Field field(String name) throws Exception {
        Field f = StubServer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static boolean notified(String text) {
        Application app = RuntimeEnvironment.getApplication();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", which then compares false instead
            // of throwing.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    /** The song's file in the MOG folder holds the server's audio at the bitrate, scrambled with the app's key. */
    static void assertStored(String trackId, int bitrate) throws Exception {
        File file = new File(DBManager.getOfflineTrack(trackId).getFilename());
        assertEquals(DownloadQueueManager.getInstance().getDownloadStorageDirectory(), file.getParentFile());
        byte[] bytes = Files.readAllBytes(file.toPath());
        byte[] key = MogEncrypter.getCryptoKey(RuntimeEnvironment.getApplication()).getBytes("UTF-8");
        // The size is bitrate * 32: 128 gives 4096 bytes, 320 gives 10240.
        assertEquals(bitrate * 32, bytes.length);
        int plain = 0;
        for (int i = 0; i < bytes.length; i++) {
            // The server's audio byte at i is i * 31 + id, cut to a byte. For track 110 at i = 1
            // that is 141, stored as -115.
            byte audio = (byte) (i * 31 + Integer.parseInt(trackId));
            // The stored byte XOR the key byte, with the key repeated over the file, must give
            // back the audio byte.
            assertEquals(audio, (byte) (bytes[i] ^ key[i % key.length]));
            plain += bytes[i] == audio ? 1 : 0;
        }
        // Fewer than half the bytes may match the plain audio, which shows the file was not stored
        // plain.
        assertTrue(plain < bytes.length / 2);
    }

    static SearchResultsListAdapter adapter(Activity a, int listId) {
        // Lets the list load before its adapter is read.
        AppHost.settle(1500);
        ListAdapter list = ((ListView) a.findViewById(listId)).getAdapter();
        // A list with headers or footers wraps its adapter; the wrapped one is returned.
        return (SearchResultsListAdapter) (list instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list).getWrappedAdapter() : list);
    }

    /** The names of the songs, albums, artists or playlists that the list shows. */
    static List<String> names(SearchResultsListAdapter a) {
        List<String> names = new ArrayList<>();
        for (List<?> list : Arrays.asList(a.getTracks(), a.getAlbums(), a.getArtists(), a.getPlaylists())) {
            // A null list of any kind is skipped.
            for (Object o : list == null ? List.of() : list) {
                // Anything that is not a song, album or artist is taken as a playlist.
                names.add(o instanceof Track ? ((Track) o).getTrackName() : o instanceof Album ? ((Album) o).getAlbumName()
                        : o instanceof Artist ? ((Artist) o).getArtistName() : ((Playlist) o).getName());
            }
        }
        return names;
    }

    /** The row the list shows at the position, laid out as on a screen. */
    static View row(ListView list, int position) {
        // Rows exist only once the list is laid out. 4000 px is tall enough that the rows used
        // here have views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Child views count from the first visible position, not from 0.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        AppHost.settle(300);
    }

    /** A single tap on a row's menu button opens its menu; a double tap downloads. */
    static void tapMenu(ListView list, int position, int taps) {
        touch(row(list, position).findViewById(R.id.row_menu_button), taps);
    }

    /** Quick taps on a view, then the wait after which a lone tap counts. */
    static void touch(View v, int taps) {
        for (int i = 0; i < taps; i++) {
            // Each tap has its own time; 100 ms between taps keeps them a double tap.
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // 400 ms after the last tap lets a lone tap be confirmed as one.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        AppHost.settle(300);
    }

    /** Picks the entry with the text in the menu on screen. */
    static void choose(String entry) {
        // Looks for the list in the dialog shown last; the entry must be in that dialog.
        ListView items = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
                AppHost.settle(300);
                return;
            }
        }
        throw new AssertionError("no \"" + entry + "\" in the menu");
    }

    /** The alert on screen that was shown last, or null. */
    static AlertDialog shownAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first. A ProgressDialog is also an AlertDialog, so it is skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The message of the alert on screen, or null when none shows. */
    static String alert() {
        AlertDialog d = shownAlert();
        if (d == null) {
            return null;
        }
        TextView message = d.findViewById(android.R.id.message);
        if (message != null && message.getText().length() > 0) {
            return message.getText().toString();
        }
        // When the message is empty, the text comes from the first TextView of the custom view.
        return AppHost.find(d.findViewById(android.R.id.custom), TextView.class).getText().toString();
    }

    static void press(int button) {
        // Presses on the alert shown last; with no alert on screen this throws.
        shownAlert().getButton(button).performClick();
        AppHost.settle(300);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Checked before settling again, so the condition gets one last chance once the time
            // has passed.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            AppHost.settle(100);
        }
    }
}
