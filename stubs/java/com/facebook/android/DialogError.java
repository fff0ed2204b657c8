// Stand-in for the Facebook Android SDK class com.facebook.android.DialogError: a plain local
// stand-in, not the real library.
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    /**
     * Message only. The SDK's DialogError also takes an error code and a failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
