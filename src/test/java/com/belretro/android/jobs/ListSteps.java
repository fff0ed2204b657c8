package com.belretro.android.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** A person's steps on the app's lists and buttons, for the browse and list job tests. */
final class ListSteps {
    private ListSteps() {
    }

    /** The text each row of the list shows, as its adapter draws it (the row's visible texts joined by " | "). */
    static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(text(adapter.getView(i, null, list)));
        }
        return rows;
    }

    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = text(group.getChildAt(i));
                if (!child.isEmpty() && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    all.append(all.length() == 0 ? "" : " | ").append(child);
                }
            }
        }
        return all.toString();
    }

    /** Taps the list's row at the position, as a finger does. */
    static void tapRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** One tap on a double-tap button, confirmed once the double-tap time has passed. */
    static void tap(View button) {
        long t = SystemClock.uptimeMillis();
        touch(button, t, t, MotionEvent.ACTION_DOWN);
        touch(button, t, t + 50, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    static void doubleTap(View button) {
        long t = SystemClock.uptimeMillis();
        touch(button, t, t, MotionEvent.ACTION_DOWN);
        touch(button, t, t + 50, MotionEvent.ACTION_UP);
        touch(button, t + 150, t + 150, MotionEvent.ACTION_DOWN);
        touch(button, t + 150, t + 200, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static void touch(View view, long down, long at, int action) {
        MotionEvent e = MotionEvent.obtain(down, at, action, 5, 5, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Cuts the phone off the network. */
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The title of the alert on screen, or null. */
    static String alertTitle() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getTitle().toString();
    }
}
