/*
 * Flattens a list of TopRadio entries into one map keyed by row position. Each category name is a
 * String row, followed by that category's artists as Artist rows. View type, enablement and the
 * item at each row all follow from the runtime type stored at that position. The map is built once
 * in the constructor, so later changes to topRadios appear only if initPositionedObjects runs
 * again.
 */
package com.belretro.android.lists;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.model.TopRadio;
import com.belretro.api.model.Artist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MogArtistRadioListAdapter extends BaseAdapter implements ListAdapter {

  private static final int VIEW_TYPE_CATEGORY = 0;
  private static final int VIEW_TYPE_ARTIST = 1;

  protected Activity context;
  protected Map<Integer, Object> positionedObjects;
  protected Handler handler;

  protected List<TopRadio> topRadios;

  public MogArtistRadioListAdapter(Activity context, List<TopRadio> topRadios) {
    this.context = context;
    this.topRadios = topRadios;
    initPositionedObjects();
  }

  /**
   * Example: two radios, the first with 2 artists and the second with none. The keys are 0 for
   * category A, 1 and 2 for the artists, and 3 for category B, so getCount returns 4. A null
   * artist list adds only its category row.
   */
  protected void initPositionedObjects() {
    int pos = 0;
    positionedObjects = new HashMap<Integer, Object>();
    for (TopRadio r : topRadios) {
      positionedObjects.put(pos++, r.getCategory());
      List<Artist> artists = r.getArtists();
      if (artists != null) {
        for (Artist a : artists) {
          positionedObjects.put(pos++, a);
        }
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    Object objAtPosition = positionedObjects.get(position);
    // Any non-String value counts as an artist row, including the null returned for a position
    // with no entry.
    if (objAtPosition instanceof String) {
      return VIEW_TYPE_CATEGORY;
    }
    else {
      return VIEW_TYPE_ARTIST;
    }
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    int viewType = getItemViewType(position);

    View v = convertView;

    // A recycled view keeps the layout of its type, because ListView reuses only views of the same
    // type as reported by getItemViewType and getViewTypeCount.
    if (v == null) {

      switch (viewType) {
      case VIEW_TYPE_CATEGORY:
        v = context.getLayoutInflater().inflate(R.layout.browse_mog_artist_radio_category_row, null);
        break;

      default:
        v = context.getLayoutInflater().inflate(R.layout.simple_text_row_black_with_disclosure, null);
        break;
      }
    }

    switch (viewType) {
    case VIEW_TYPE_CATEGORY:
      String categoryName = (String) positionedObjects.get(position);
      TextView categoryTextView = (TextView) v.findViewById(R.id.mog_artist_radio_category_textview);
      categoryTextView.setText(categoryName);
      break;
    case VIEW_TYPE_ARTIST:
      TextView artistNameTextView = (TextView) v.findViewById(R.id.simple_text_view);
      Artist artist = (Artist) positionedObjects.get(position);
      artistNameTextView.setText(artist.getArtistName());
      break;
    }

    return v;
  }

  @Override
  public int getCount() {
    return positionedObjects.size();
  }

  @Override
  public Object getItem(int position) {
    return positionedObjects.get(position);
  }

  @Override
  public long getItemId(int position) {
    Object objAtPosition = positionedObjects.get(position);
    // Ids come from hashCode, so they need not be unique. For example, two equal category strings
    // get the same id.
    return objAtPosition.hashCode();
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Returning false makes ListView ask isEnabled for each row. That accepts only Artist entries,
    // so category rows act as headers that cannot be clicked.
    return false;
  }

  @Override
  public boolean isEnabled(int position) {

    Object objAtPosition = positionedObjects.get(position);
    if (objAtPosition instanceof Artist) {
      return true;
    }
    return false;
  }

  /**
   * Returns the adapter's own map, keyed by row position, which addMogArtistRadioClickListener
   * reads on each click.
   */
  public Map<Integer, Object> getPositionedObjects() {
    return positionedObjects;
  }
}
