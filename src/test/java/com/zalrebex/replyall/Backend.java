package com.zalrebex.replyall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import java.util.concurrent.Callable;

/**
 * Test support: the backend stand-in, started once in-process on a free loopback port, with the
 * app's one server setting pointed at it; and a wait that runs the main looper while the app's
 * requests come back.
 */
public final class Backend {
    public static BackendServer server;

    /** Call from @BeforeClass, before the application starts. */
    public static synchronized BackendServer start() throws Exception {
        if (server == null) {
            server = new BackendServer(System.out);
            System.setProperty("replyall.server", server.start(0));
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }
}
