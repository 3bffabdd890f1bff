package com.zalrebex.replyall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Test support: the backend stand-in, started once in-process on a free loopback port, with the
 * app's one server setting pointed at it; and a wait that runs the main looper while the app's
 * requests come back; and a fresh start for each test's app.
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

    /** One `method=` call to the stand-in, made as another client of the server. */
    public static JSONObject call(String... params) throws Exception {
        StringBuilder query = new StringBuilder("/api?v=1.2");
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return new JSONObject(new Scanner(new URL(server.url() + query).openStream(), "UTF-8")
                .useDelimiter("\\A").next());
    }

    /** Another user of the app, with a group of their own; returns their token. */
    public static String friend(String phone, String group) throws Exception {
        call("method", "client.register", "phone", phone);
        String token = call("method", "client.verify", "phone", phone, "code", server.accounts.byPhone(phone).code)
                .getJSONObject("response").getJSONObject("success").getJSONObject("token").getString("token");
        call("method", "user.updateProfile", "token", token, "grpName", group, "profileName", group + " owner");
        return token;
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

    /**
     * Run by Robolectric before it sets up each test's app (registered in
     * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin, so for every test
     * class). The HTTP worker threads outlive the last test's app in this JVM: a request they still had
     * in flight would post its answer to the main looper of the next test's app, which would store
     * it as its own (another user's activity stream, say). Waiting for them here lets Robolectric's
     * looper reset, which follows, drop those answers, as a new process would never get them.
     */
    public static final class FreshApp implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            try {
                Field field = com.loopj.android.http.AsyncHttpClient.class.getDeclaredField("POOL");
                field.setAccessible(true);
                ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
                long end = System.currentTimeMillis() + 30000;
                while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
