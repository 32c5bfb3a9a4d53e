// Stand-in for the chat SDK's thread helpers, written for this project from its callers.
package com.peldavik.sdk.chat.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work on the main thread (through a main-looper Handler) or on a pool of background threads.
 */
public final class PeldavikAndroidUtil {
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    private static final ScheduledExecutorService BACKGROUND = Executors.newScheduledThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), runnable -> {
                Thread thread = new Thread(runnable, "peldavik-background-" + THREAD_COUNT.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
    private static Handler uiHandler;

    private PeldavikAndroidUtil() {
    }

    /**
     * One handler for the main looper, so that cancelRunOnUIThread finds what runOnUIThread posted.
     */
    private static synchronized Handler uiHandler() {
        if (uiHandler == null || uiHandler.getLooper() != Looper.getMainLooper()) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay <= 0) {
            uiHandler().post(runnable);
        } else {
            uiHandler().postDelayed(runnable, delay);
        }
    }

    /**
     * Drops a runnable posted with runOnUIThread that has not run yet.
     */
    public static void cancelRunOnUIThread(Runnable runnable) {
        uiHandler().removeCallbacks(runnable);
    }

    public static ScheduledFuture<?> runOnBackgroundThread(Runnable runnable) {
        return runOnBackgroundThread(runnable, 0);
    }

    /**
     * Runs the task on a background thread after the delay in milliseconds. A task that throws is
     * logged instead of vanishing into its future.
     */
    public static ScheduledFuture<?> runOnBackgroundThread(Runnable runnable, long delay) {
        return BACKGROUND.schedule(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                PeldavikErrorLogger.print(e);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Same order as {@link Long#compare(long, long)}.
     */
    public static int compare(long x, long y) {
        return Long.compare(x, y);
    }
}
