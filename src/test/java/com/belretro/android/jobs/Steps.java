package com.belretro.android.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.activity.PlayQueue;
import com.belretro.android.activity.Search;

import com.belretro.android.host.AppHost;
import com.belretro.android.media.MogMediaPlayer;
import com.belretro.android.service.bindings.MogService;
import com.belretro.api.model.Track;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A person's steps on the app's screens: typing, tapping list rows and buttons, choosing action sheet entries. */
final class Steps {
    /** The home page of the last sign-in. */
    static Activity home;

    private Steps() {
    }

    /** Signs in, opens search from the home page, picks the tab and types the phrase (when given). */
    static Search search(String phrase, int tab) throws Exception {
        // Kept in the static home field for later steps that go back to the home page.
        home = AppHost.launchSignedIn("demo", "demo123");
        home.findViewById(R.id.home_search_button).performClick();
        Search search = AppHost.follow(Search.class, 10000);
        // Lets the search screen finish setting up before a tab is tapped.
        AppHost.settle(300);
        search.findViewById(tab).performClick();
        if (phrase != null) {
            type(search.findViewById(R.id.search_edit_text), phrase);
        }
        return search;
    }

    static void type(EditText box, String text) {
        box.setText(text);
        // The wait gives the app time to act on the new text before the next step reads results.
        AppHost.settle(1500);
    }

    /** The row view the list's adapter shows at the position. */
    static View row(ListView list, int position) {
        // Builds a fresh row view with no recycled view. It is not the view on screen, so changes
        // to it never reach the screen.
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        AppHost.settle(300);
    }

    /** The text of the view with the id in each row of the list (below its header rows). */
    static List<String> rows(ListView list, int id) {
        List<String> rows = new ArrayList<>();
        // getAdapter() also counts the header rows, so the loop starts after them.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return rows;
    }

    static List<String> queue() {
        List<String> names = new ArrayList<>();
        for (Track t : MogService.getInstance().getPlayQueueService().getTracks()) {
            names.add(t.getTrackName());
        }
        return names;
    }

    /** Waits for the play queue the app opens and returns the song that plays. */
    static String playing() {
        AppHost.follow(PlayQueue.class, 10000);
        AppHost.settle(1500);
        MogMediaPlayer player = MogService.getInstance().getMogMediaPlayer();
        assertTrue(player.getIsPlaying());
        return player.getCurrentlyPlayingTrack().getTrackName();
    }

    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(String.valueOf(adapter.getItem(i)));
        }
        return texts;
    }

    private static void touch(View v, long down) {
        // A down and an up 60 ms apart at (5, 5): one short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static void singleTap(View v) {
        touch(v, SystemClock.uptimeMillis());
        // Advancing past the 300 ms double-tap window lets a gesture detector settle on a single
        // tap.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, t);
        // The second tap comes 150 ms after the first, well inside the double-tap window.
        touch(v, t + 150);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** The entries of the action sheet on screen. */
    static ListView sheet() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return AppHost.find(dialog.getWindow().getDecorView(), ListView.class);
    }

    static void choose(String entry) {
        ListView sheet = sheet();
        // Matches the exact String.valueOf text of each item. The failure message lists every
        // entry on offer.
        int position = texts(sheet).indexOf(entry);
        if (position < 0) {
            throw new AssertionError(entry + " not in " + texts(sheet));
        }
        // The entry's position is also passed as its id.
        sheet.performItemClick(row(sheet, position), position, position);
        AppHost.settle(1000);
    }

    /** The text of the ACTION_SEND that the app handed to the chooser last. */
    static String sharedText() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser carries the real ACTION_SEND in EXTRA_INTENT. The result reads "<action>
        // <type> <text>".
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
