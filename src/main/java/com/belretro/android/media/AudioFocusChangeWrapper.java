/*
 * Supplies one shared audio focus handler, built lazily on the first call from the given queue
 * service and player, and yields null on SDK levels below 8. Subclasses implement the focus
 * callback plus the request and abandon calls.
 */
package com.belretro.android.media;

import com.belretro.android.service.PlayQueueService;
import com.belretro.android.util.PhoneUtils;

abstract class AudioFocusChangeWrapper {
	
	public static AudioFocusChangeWrapper INSTANCE;

	public static AudioFocusChangeWrapper getInstance(PlayQueueService pqs, MogMediaPlayer mmp) {
		if (INSTANCE == null) {
			INSTANCE = buildAudioFocusListener(pqs, mmp);
		}
		// Once the instance exists, later calls get it back and the arguments they pass are not
		// used.
		return PhoneUtils.SDK_LEVEL < 8 ? null : INSTANCE;
	}

	private static AudioFocusChangeWrapper buildAudioFocusListener(PlayQueueService pqs, MogMediaPlayer mmp) {
		return PhoneUtils.SDK_LEVEL < 8 ? null : new WrapOnAudioFocusChangeListener(pqs, mmp);
	}
	
	abstract void onAudioFocusChange(int focusChange);
	abstract void requestAudioFocus();
	abstract void abandonAudioFocus(); 
	
}
