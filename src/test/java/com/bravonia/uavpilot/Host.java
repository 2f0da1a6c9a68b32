package com.bravonia.uavpilot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.bravonia.uavpilot.activity.UploadActivity;
import com.bravonia.uavpilot.util.OkHttpClientManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import server.LocalServers;

/**
 * Plays the uni-app host in tests: the stand-in servers, a host activity, and the module loaded
 * into it.
 */
public class Host {
    public final Activity activity;
    public final UploadModule module = new UploadModule();

    public Host() throws Exception {
        LocalServers.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The module is bound to this activity, so the intents it starts are read with
        // shadowOf(activity).
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /** Calls a module method as a page does, with the given option pairs (none: null options). */
    public JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, String... pairs) {
        // With no pairs the options stay null, which reaches the module's no-options answer.
        JSONObject options = null;
        if (pairs.length > 0) {
            options = new JSONObject();
            // Pairs are key, value in turn. An odd count throws on the last key.
            for (int i = 0; i < pairs.length; i += 2) {
                options.put(pairs[i], pairs[i + 1]);
            }
        }
        // The array lets the callback lambda keep the answer. It stays null if the method does not
        // call back before accept returns.
        JSONObject[] result = new JSONObject[1];
        method.accept(options, data -> result[0] = (JSONObject) data);
        return result[0];
    }

    /** initModule with the token, then waits until its STS request has been answered. */
    public JSONObject init(String token) {
        JSONObject result = call(module::initModule, "token", token);
        // The STS request runs on OkHttp's dispatcher, so zero running calls means it has been
        // answered.
        waitFor(() -> OkHttpClientManager.getInstance().dispatcher().runningCallsCount() == 0);
        return result;
    }

    /** Opens the upload screen for the order through gotoNativePage, as the host would. */
    public UploadActivity open(String orderNo) {
        call(module::gotoNativePage, "name", "A0001", "orderNo", orderNo);
        Intent started = shadowOf(activity).getNextStartedActivity();
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, started).setup().get();
        // The same wait covers the requests the new screen sends while it loads.
        waitFor(() -> OkHttpClientManager.getInstance().dispatcher().runningCallsCount() == 0);
        return screen;
    }

    /** Lets the main looper run until the condition holds; fails after 30 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // idleFor moves the main looper's clock on by 20 ms and runs what falls due. The real
            // sleep below lets worker threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle(); // what the last step posted
                return;
            }
            // The 30 seconds are real time, counted from the call.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
