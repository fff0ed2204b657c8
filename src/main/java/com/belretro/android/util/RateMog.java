/*
 * Shows a dialog asking the user to rate the app, gated by two values kept in Preferences: the
 * RATE_MOG_SHOW flag and the play count. showRateMogDialog checks the flag and count and calls
 * showRateDialog at set counts; once the count passes the last threshold, or the user taps the
 * rate button, the flag is cleared and no later call shows the dialog. The dialog is built in code
 * from nested LinearLayouts, and the shown instance is kept in a static field so the button
 * handlers can dismiss it.
 */
package com.belretro.android.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateMog {

    private static final String APP_PNAME = "com.belretro.android";// Package
    // Name

    private static final String APP_TITLE = "MOG";// App Name

    /**
     * Holds the most recently shown dialog; each showRateDialog call overwrites it, and both
     * buttons dismiss whichever dialog it refers to.
     */
    static AlertDialog alertDialog = null;

    public static void showRateMogDialog(final Context mContext) {
        // Check rate dialogbox preference is true or false
        // If it is true then only display this Dialog box else dont
        if (Preferences.getShowRateMogDialog(mContext)) {
            // Only exact counts of 10, 30, 60 or 90 show the dialog; for example 31 shows nothing,
            // and 91 clears the flag for good.
            int count = Preferences.getRateMogPlayCount(mContext);
            if (count == 10 || count == 30 || count == 60 || count == 90) {
                showRateDialog(mContext);
            } else if (count > 90) {
                Log.d("Rating", "Never display dialog again");
                Preferences.setShowRateMogDialog(mContext, false);
            }
        }
    }

    /**
     * Shows the dialog unconditionally, without checking the flag or the count.
     */
    public static void showRateDialog(final Context mContext) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("Please Rate " + APP_TITLE + "!");

        // lp is applied only to the horizontal button row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText("If you enjoy " + APP_TITLE
                + ", please take a moment to rate it. \n\n Thanks for your support!\n");
        tv.setPadding(15, 0, 10, 10);
        ll.addView(tv);

        LinearLayout lh = new LinearLayout(mContext);
        lh.setLayoutParams(lp);
        lh.setOrientation(LinearLayout.HORIZONTAL);
        lh.setGravity(Gravity.CENTER_HORIZONTAL);

        Button b1 = new Button(mContext);
        b1.setText("Rate " + APP_TITLE);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable Rate This App Dialog box
                Preferences.setShowRateMogDialog(mContext, false);
                Intent rateMogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                + RateMog.APP_PNAME));
                rateMogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // With no app registered for market: URIs, ActivityNotFoundException is caught and
                // printed, and the dialog is still dismissed below.
                try {
                    mContext.startActivity(rateMogIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                if (alertDialog != null)
                    alertDialog.dismiss();
            }
        });
        lh.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText("Cancel");
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses; the flag stays set, so the dialog shows again at the next
                // threshold count.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
        lh.addView(b2);
        ll.addView(lh);
        dialog.setView(ll);
        // show() builds and displays the dialog and returns it; storing it is what lets the
        // handlers above dismiss it.
        alertDialog = dialog.show();
    }
}
