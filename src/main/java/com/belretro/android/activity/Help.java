/*
 * Help screen that steps through the pages of a ViewFlipper with previous and next buttons and
 * closes on the exit button. The views are found in initControls during onCreate, and the click
 * listeners are attached after binding in postBindInitControls.
 */
package com.belretro.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.belretro.android.R;

public class Help extends BaseActivity {
	/**
	 * Kept so the exit listener can finish this activity from inside the anonymous class.
	 */
	private BaseActivity _context;
	ViewFlipper helpFlipper;
	ImageButton prevButton;
	ImageButton nextButton;
	ImageButton exitHelpButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this._context = this;
		setContentView(R.layout.help);

		super.initControls();
		initControls();
	}
	
	@Override
	protected void onPostBind() {
		super.onPostBind();
		postBindInitControls();
	}

	@Override
	protected void initControls() {
		this.helpFlipper = (ViewFlipper) this.findViewById(R.id.help_flipper_view);
		this.prevButton = (ImageButton) this.findViewById(R.id.help_prev_button);
		this.nextButton = (ImageButton) this.findViewById(R.id.help_next_button);
		this.exitHelpButton = (ImageButton) this.findViewById(R.id.help_exit_button);
	}
	
	protected void postBindInitControls() {
		this.exitHelpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_context.finish();
			}
		});
		
		this.prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// showPrevious and showNext move one page of the flipper at a time.
				helpFlipper.showPrevious();
			}
		});
		
		this.nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helpFlipper.showNext();
			}
		});
	}
}
