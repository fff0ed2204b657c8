/*
 * Runs the normal LinearLayout step first and only then calls the listener, so the listener sees
 * children already measured and placed. With no listener set, it behaves as a plain LinearLayout.
 */
package com.belretro.android.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that passes its size changes and layouts on to a SizeChangeListener.
 */
public class SizeObservingLinearLayout extends LinearLayout {
    /**
     * Null until set. A later call replaces the earlier listener, and passing null stops the
     * calls.
     */
    private SizeChangeListener sizeChangeListener;

    public SizeObservingLinearLayout(Context context) {
        super(context);
    }

    public SizeObservingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSizeChangeListener(SizeChangeListener listener) {
        sizeChangeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (sizeChangeListener != null) {
            // Passes width and height taken from the bounds, not the right and bottom edges: l=10,
            // r=310, t=50, b=150 gives top 50, width 300, height 100.
            sizeChangeListener.onLayout(this, changed, t, r - l, b - t);
        }
    }
}
