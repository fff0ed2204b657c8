// Stand-in for the Facebook Android SDK class com.facebook.android.AsyncFacebookRunner: a plain
// local stand-in, not the real library. No network: a wall post ("<user>/feed" with POST) made with
// a valid session is numbered and answered with its post id; any other request is answered with a
// Graph-style error body.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncFacebookRunner {
    private static final AtomicInteger postCount = new AtomicInteger();

    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    /**
     * Answers from a worker thread through listener.onComplete(response, state).
     */
    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                String response;
                // The parameters are ignored and the error callbacks never run. The SDK's runner
                // sends the parameters and reports network failures through those callbacks.
                if (!fb.isSessionValid()) {
                    response = "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used\"}}";
                } else if ("POST".equals(httpMethod) && graphPath.endsWith("/feed")) {
                    String user = Integer.toHexString(fb.getAccessToken().hashCode());
                    response = "{\"id\":\"" + user + "_" + postCount.incrementAndGet() + "\"}";
                } else {
                    response = "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request\"}}";
                }
                listener.onComplete(response, state);
            }
        }.start();
    }

    public static interface RequestListener {
        public void onComplete(String response, Object state);
        public void onIOException(IOException e, Object state);
        public void onFileNotFoundException(FileNotFoundException e, Object state);
        public void onMalformedURLException(MalformedURLException e, Object state);
        public void onFacebookError(FacebookError e, Object state);
    }
}
