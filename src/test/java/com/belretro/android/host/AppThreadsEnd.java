package com.belretro.android.host;

import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's part: on a phone the app's threads end with its process. Here each test starts the app anew in one
 * JVM, so around each test the threads that the earlier app left sleeping or waiting (its timers, and threads
 * still in the app's code) are ended, lest they act on the next app. Surefire registers it as a JUnit listener.
 */
public class AppThreadsEnd extends RunListener {
    @Override
    public void testStarted(Description description) {
        // Done both before and after each test, so a test never starts with threads left by the
        // earlier one.
        end();
    }

    @Override
    public void testFinished(Description description) {
        end();
    }

    @SuppressWarnings({"deprecation", "removal"})
    private static void end() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread != Thread.currentThread() && isApps(thread, entry.getValue())) {
                thread.stop();
            }
        }
    }

    /**
     * A thread that the app started (created under Robolectric's class loader, a java.util.Timer or in the app's
     * code) and that now sleeps or waits: one ended in the midst of its work could leave a lock held.
     */
    private static boolean isApps(Thread thread, StackTraceElement[] stack) {
        ClassLoader loader = thread.getContextClassLoader();
        // An empty stack gives "", which matches neither sleep nor wait, so that thread is kept.
        String top = stack.length == 0 ? "" : stack[0].getClassName() + "." + stack[0].getMethodName();
        // Only threads of the Robolectric sandbox that are parked in sleep or wait; threads
        // blocked elsewhere are left running.
        if (loader == null || !loader.getClass().getName().startsWith("org.robolectric.")
                || !(top.equals("java.lang.Thread.sleep") || top.equals("java.lang.Object.wait"))) {
            return false;
        }
        // Timer threads wait inside JDK code only, so they are ended by their class and name
        // rather than by an app frame.
        if (thread.getClass().getName().equals("java.util.TimerThread") && thread.getName().startsWith("Timer-")) {
            return true;
        }
        // Any other thread is ended only when some frame of its stack is app code.
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().startsWith("com.belretro.")) {
                return true;
            }
        }
        return false;
    }
}
