package com.belretro.android.util;

public class ThreadUtils {

    /**
     * Queue up Runnable or just execute it. Each time called will create a new Thread object to execute the Runnable.
     */
    public static void queueThread(Runnable r) {
        // Starts a new unpooled thread on every call; the work is never queued.
        Thread t = new Thread(r);
        t.start();
    }
}
