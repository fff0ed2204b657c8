// Stand-in for the Facebook Android SDK class com.facebook.android.FacebookError: a plain local
// stand-in, not the real library.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The SDK's FacebookError also takes an error type and a code. This stub keeps only the
     * message.
     */
    public FacebookError(String message) {
        super(message);
    }
}
