/*
 * Drives a whole session for the plugin tests. launch starts the PlatformServer, empties the
 * static UnityPlayer.messages list, creates the manifest's content providers and then builds
 * MainActivity; launchAndInitialize adds the plugin's initialize call. Results arrive
 * asynchronously, so every wait pumps the main looper in a loop until a condition holds or 20
 * seconds pass. Messages to Unity are matched by an "object / method / " prefix and removed when
 * taken, so each wait consumes one message and repeated waits read successive answers in arrival
 * order.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.PlatformServer;

/**
 * Test helper: runs the game's side of a session — the launched MainActivity, the platform stand-in
 * server, MocaaUnityPlugin calls — and waits for what reaches Unity.
 */
public final class GameRun {
    public static final String SERVICE_CODE = "MT4";
    /**
     * InitializeTest removes the SERVER_MODE pair by exact text replacement, trailing comma
     * included, so that substring must keep this exact form.
     */
    public static final String CONFIG = "{\"CLIENT_ID\":\"mt4-client\",\"CLIENT_SECRET\":\"mt4-secret\","
            + "\"SERVICE_CODE\":\"MT4\",\"SERVER_MODE\":\"SERVER_ALPHA\",\"STORE_TYPE\":\"playstore\"}";

    private GameRun() {
    }

    /** Starts the stand-in server with its initial state and launches the app. */
    public static MainActivity launch() throws Exception {
        // The server starts before the activity is built, so requests made during start-up reach
        // it; the messages are cleared so a leftover from an earlier test cannot satisfy a wait.
        PlatformServer.start();
        UnityPlayer.messages.clear();
        installProviders();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A device starts the manifest's content providers (Firebase's init provider among them) when
     * the process starts; Robolectric creates them only on first use, so the run reaches each one.
     */
    public static void installProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            // Acquiring a client makes Robolectric create the provider; only the creation is
            // needed, so the client is closed at once.
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    /** Launches the app and initializes the SDK as the game does; returns Unity's initialize result. */
    public static MainActivity launchAndInitialize() throws Exception {
        MainActivity activity = launch();
        MocaaUnityPlugin.initialize(CONFIG);
        JSONObject result = await("ReceivedCallBackInitialize");
        // Any ResultCode other than 1 fails the test here, with the whole result in the message,
        // instead of leaving later steps to fail for an unclear reason.
        if (result.getInt("ResultCode") != 1) {
            fail("initialize: " + result);
        }
        return activity;
    }

    /** Lets the main looper run what is posted to it now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails with the description after 20 s. */
    public static void idleUntil(Callable<Boolean> condition, Callable<String> failure) throws Exception {
        // 20_000_000_000 ns is 20 s; System.nanoTime gives a deadline that changes to the wall
        // clock cannot move.
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            // The condition is checked after each idle, so work posted in the previous round has
            // run. The 5 ms sleep gives other threads time to post their answers to the looper.
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        // The failure text is built only on timeout, so it shows the state at that moment, such as
        // the messages Unity had received.
        throw new AssertionError(failure.call());
    }

    /** Runs the main looper until the stand-in server has got a request to the path; returns the last. */
    public static PlatformServer.Request awaitRequest(final String path) throws Exception {
        // Returns the newest request to the path, so when several went there the latest one is
        // checked.
        idleUntil(() -> PlatformServer.last(path) != null, () -> "the stand-in server got nothing at " + path);
        return PlatformServer.last(path);
    }

    /** Runs the main looper until a MocaaGameObject message for the method arrives; returns its JSON. */
    public static JSONObject await(String method) throws Exception {
        String message = awaitMessage("MocaaGameObject / " + method + " / ");
        return new JSONObject(message);
    }

    /** Runs the main looper until a message starting with the prefix reaches Unity; returns the rest. */
    public static String awaitMessage(final String prefix) throws Exception {
        // A one-element array carries the taken message out of the lambda, which can only capture
        // effectively final locals.
        final String[] found = new String[1];
        idleUntil(() -> (found[0] = take(prefix)) != null,
                () -> "nothing reached Unity for " + prefix + " in " + UnityPlayer.messages);
        return found[0];
    }

    /** Removes the first message to Unity that starts with the prefix; returns the rest, or null. */
    private static String take(String prefix) {
        // The scan and removal run under the list's monitor, so the index found is the one
        // removed, provided writers lock the same list.
        synchronized (UnityPlayer.messages) {
            for (int i = 0; i < UnityPlayer.messages.size(); i++) {
                String message = UnityPlayer.messages.get(i);
                if (message.startsWith(prefix)) {
                    // Only the first match is removed, so two waits for the same prefix take two
                    // messages in arrival order.
                    UnityPlayer.messages.remove(i);
                    return message.substring(prefix.length());
                }
            }
        }
        return null;
    }
}
