package com.belretro.android.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An image button that tells a single tap from a double tap. The single-tap runnable runs only once
 * the tap is confirmed (no second tap followed in time); a double tap runs the double-tap runnable
 * instead. Both run on the UI thread.
 */
public class DoubleTapImageButton extends ImageButton {
    private GestureDetector gestureDetector;
    private Runnable onSingleTapRunnable;
    private Runnable onDoubleTapRunnable;

    public DoubleTapImageButton(Context context) {
        super(context);
        init(context);
    }

    public DoubleTapImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DoubleTapImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The listener reads the runnable fields at tap time, so a runnable set later takes effect at
     * once; a null runnable makes that tap do nothing.
     */
    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Waits out the double-tap timeout, so a single tap acts with a short delay and
                // never fires for a tap that became a double tap.
                if (onSingleTapRunnable != null) {
                    onSingleTapRunnable.run();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Fires on the second touch down, before the finger lifts.
                if (onDoubleTapRunnable != null) {
                    onDoubleTapRunnable.run();
                }
                return true;
            }
        });
    }

    public void setOnSingleTapRunnable(Runnable runnable) {
        onSingleTapRunnable = runnable;
    }

    public void setOnDoubleTapRunnable(Runnable runnable) {
        onDoubleTapRunnable = runnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, whatever the button then does with it.
        boolean handled = gestureDetector.onTouchEvent(event);
        // The button's own handling keeps its pressed look.
        return super.onTouchEvent(event) || handled;
    }
}
