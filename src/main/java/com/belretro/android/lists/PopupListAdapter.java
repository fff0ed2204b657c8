/*
 * Shows a list of strings as bold, white, centred, single-line rows built in code rather than from
 * a layout. Each row is a padded LinearLayout that holds one TextView, found again by its tag when
 * the row is reused.
 */
package com.belretro.android.lists;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PopupListAdapter extends ArrayAdapter<String> {

  private ArrayList<String> items;
  static int i = 0;
  Activity ctx;

  public PopupListAdapter(Activity context, int textViewResourceId, ArrayList<String> items) {
    super(context, textViewResourceId, items);
    ctx = context;
    this.items = items;

  }

  /**
   * Appends to the same list that was passed to the superclass. No observers are notified, so a
   * list showing this adapter refreshes only when something else triggers it.
   */
  public void addItem(String item) {
    items.add(item);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View v = convertView;

    if (v == null) {
      
      ViewGroup ll = new LinearLayout(ctx);
      // Converts dp to pixels and rounds to the nearest pixel. For example, 20 at density 2.0
      // gives 40.5, which truncates to 40. The vertical 10 gives 20.5, which truncates to 20.
      float scale = ctx.getResources().getDisplayMetrics().density;
      ll.setPadding((int)((20 * scale) + 0.5f), (int)((10 * scale) + 0.5f), (int)((20 * scale) + 0.5f), 
          (int)((10 * scale) + 0.5f));    
      
      TextView tv = new TextView(ctx);
      // The "text" tag lets later getView calls find this TextView in a reused row with
      // findViewWithTag.
      tv.setTag("text");
      tv.setTextSize(18);
      tv.setTextColor(Color.WHITE);
      tv.setSingleLine();
      tv.setGravity(Gravity.CENTER_HORIZONTAL);
      tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
      ll.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));  
      v = ll;
    }
    
    // A row built above has no layout params yet. AbsListView params make it span the list's
    // width.
    if(v.getLayoutParams() == null) {
      v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    }

    String item = items.get(position);

    // A null item leaves a reused row showing the text of whatever item it showed before.
    if (item != null) {
      TextView tvText = (TextView)v.findViewWithTag("text");
      tvText.setText(item);
    }

    return v;

  }

}
