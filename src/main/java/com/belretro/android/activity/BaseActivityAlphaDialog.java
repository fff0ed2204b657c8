/*
 * Adds a floating letter overlay to a list activity that shows the first character of the top
 * visible item while the list scrolls. initAlphaDialog inflates a TextView, adds it as a
 * non-touchable, non-focusable window on a posted runnable, and installs a scroll listener. That
 * listener shows the overlay when the letter changes and schedules RemoveWindow to hide it 3000 ms
 * after the last scroll. mReady limits scroll handling to the resumed period, onPause hides the
 * overlay, and onDestroy detaches it. Subclasses must set listView and listAdapter before calling
 * initAlphaDialog.
 */
package com.belretro.android.activity;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.android.R;
import com.belretro.android.lists.GenericResultListAdapter;

public class BaseActivityAlphaDialog extends MemoryReducingListActivity
{
	/**
	 * Whether the overlay is currently visible; removeWindow clears it when hiding.
	 */
	private boolean mShowing;
	private boolean mReady;
	private TextView mDialogText;
	private WindowManager mWindowManager;
	/**
	 * A single reused runnable, so removeCallbacks can cancel a pending hide before a new one is
	 * scheduled.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	Handler mHandler = new Handler();
	protected GenericResultListAdapter listAdapter;
	protected ListView listView;
	/**
	 * MIN_VALUE means no letter has been seen yet, so the first scroll only records a letter
	 * without showing the overlay.
	 */
	private char mPrevLetter = Character.MIN_VALUE;
	private boolean disableLetterIndex = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mReady = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		removeWindow();
		mReady = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// mDialogText stays null when initAlphaDialog returned early or never ran, and then there
		// is nothing to remove.
		if (mDialogText != null) {
			mWindowManager.removeView(mDialogText);
		}
		mReady = false;
	}
	
	protected void initAlphaDialog() {

		// Custom lists don't get the letter overlay.
		int resultType = getIntent().getIntExtra("resultType", 0);
        // These result types get no overlay: no view is inflated, no window is added and no scroll
        // listener is set.
        if( resultType == 5 ||
		    resultType == 25 ||
			resultType == 24 ||
			resultType == 21 || 
			resultType == 22 ||
			resultType == 23 ||
			resultType == 20 ||
			resultType == 32 ||
			resultType == 27) {
        	return;
        }
        
	    LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mDialogText = (TextView) inflate.inflate(R.layout.alpha_list_dialog, null);
	    
	    mDialogText.setVisibility(View.INVISIBLE);
	    // Adding the window is posted to mHandler instead of done inline, and that runnable also
	    // sets mReady.
	    mHandler.post(new Runnable() {
	        public void run() {
	            mReady = true;
	            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
	                    WindowManager.LayoutParams.WRAP_CONTENT,
	                    WindowManager.LayoutParams.WRAP_CONTENT,
	                    WindowManager.LayoutParams.TYPE_APPLICATION,
	                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
	                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	                    PixelFormat.TRANSLUCENT);
	            mWindowManager.addView(mDialogText, lp);
	        }
	    });
	    
	    // disableLetterIndex must be called before initAlphaDialog to take effect.
	    if (!disableLetterIndex) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {				
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
				{
					if (mReady) {
						char firstLetter = listAdapter.getFirstCharacterForPosition(firstVisibleItem);
						

						// Example: if the previous letter was A and the top item now starts with
						// B, the overlay becomes visible. The text is updated on every scroll,
						// even while it is hidden.
						if (!mShowing && firstLetter != mPrevLetter &&
								firstLetter != Character.MIN_VALUE &&
								mPrevLetter != Character.MIN_VALUE) {
							mShowing = true;
							mDialogText.setVisibility(View.VISIBLE);
						}

						mDialogText.setText(((Character)firstLetter).toString());
						// Restarting the timer means the overlay hides 3000 ms after the most
						// recent scroll event, not the first one.
						mHandler.removeCallbacks(mRemoveWindow);
						mHandler.postDelayed(mRemoveWindow, 3000);
						mPrevLetter = firstLetter;
					}
					
				}
				
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
	    	});
	    }
	}

    public void disableLetterIndex(boolean disable) {
 	   this.disableLetterIndex = disable;
    }
	

	/**
	 * Only hides the overlay; the view stays attached to the window manager until onDestroy.
	 */
	private void removeWindow() {
	    if (mShowing) {
	        mShowing = false;
	        mDialogText.setVisibility(View.INVISIBLE);
	    }
	}

	private final class RemoveWindow implements Runnable {
	    public void run() {
	        removeWindow();
	    }
	}
}
