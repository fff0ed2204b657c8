/*
 * Holds one track row's views: the title, artist and album text, a DoubleTapImageButton menu
 * button, the album image and a download indicator. It has no behaviour of its own.
 */
package com.belretro.android.lists;

import android.widget.ImageView;
import android.widget.TextView;

import com.belretro.android.util.view.DoubleTapImageButton;

/**
 * Simple "struct" holding references to views.
 */
class ViewHolder {
  protected TextView trackTitleTextView;
  protected TextView artistNameTextView;
  protected TextView albumNameTextView;
  protected DoubleTapImageButton rowMenuButton;
  protected ImageView albumImage;
  protected ImageView downloadIndicator;
}
