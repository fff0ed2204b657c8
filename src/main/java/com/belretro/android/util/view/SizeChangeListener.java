package com.belretro.android.util.view;

import android.view.View;

/**
 * Told of the size changes and layouts of a SizeObservingLinearLayout.
 */
public interface SizeChangeListener {
    /**
     * The new size w by h and the previous one; the old values are 0 the first time.
     */
    public void onSizeChanged(View view, int w, int h, int oldw, int oldh);

    /**
     * After a layout of the view: its top, width and height.
     */
    public void onLayout(View view, boolean changed, int top, int width, int height);
}
