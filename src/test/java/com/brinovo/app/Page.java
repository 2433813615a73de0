package com.brinovo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part: sends calls through the bridge's androidBridge interface exactly as
 * the page does, and reads what the bridge sends back (window.Capacitor.fromNative).
 */
final class Page {
    /**
     * Every message to the page is a script of this form wrapped around one JSON object.
     */
    private static final String PREFIX = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private final List<JSONObject> unread = new ArrayList<>();
    private final Map<String, String> listeners = new HashMap<>();
    private final Consumer<JSONObject> onMessage;
    private String lastScript;
    /**
     * Starts at 0, so the first callbackId is "1"; ids are unique within one Page.
     */
    private int nextCallback;

    private Page(ActivityController<MainActivity> controller, Consumer<JSONObject> onMessage) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
        this.onMessage = onMessage;
    }

    /** Starts the app with this intent, after the host setup Robolectric lacks: the WebView package and WorkManager. */
    static Page launch(Intent intent, Consumer<JSONObject> onMessage) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The app's InitializationProvider starts WorkManager on a device; Robolectric starts no
        // provider, so the host does it, with WorkManager's own executors.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist once this returns.
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup(), onMessage);
    }

    static Page launch(Intent intent) {
        return launch(intent, message -> {});
    }

    /** Sends one plugin call; returns its callbackId. */
    String call(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallback);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    void listen(String plugin, String... events) throws Exception {
        for (String event : events) {
            // Each addListener callbackId is remembered with its event name; later messages on
            // that id are events.
            listeners.put(call(plugin, "addListener", new JSONObject().put("eventName", event)), event);
        }
    }

    /** The answer to a call, or null when none came in time. */
    JSONObject result(String callbackId, long millis) throws Exception {
        // Messages on a listener's callbackId are events, so they are never taken as the call's
        // answer.
        return await(m -> callbackId.equals(m.optString("callbackId")) && !listeners.containsKey(callbackId), millis);
    }

    /** The payload of the next event of that name, or null when none came in time. */
    JSONObject event(String name, long millis) throws Exception {
        JSONObject message = await(m -> name.equals(eventOf(m)), millis);
        return message == null ? null : message.getJSONObject("data");
    }

    String eventOf(JSONObject message) {
        return listeners.get(message.optString("callbackId"));
    }

    /**
     * Removes and returns the first buffered message that matches; the rest stay buffered in
     * order. The buffer is searched before the deadline is checked, so a message already read is
     * found even after the time is up.
     */
    JSONObject await(Predicate<JSONObject> wanted, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            for (Iterator<JSONObject> it = unread.iterator(); it.hasNext(); ) {
                JSONObject message = it.next();
                if (wanted.test(message)) {
                    it.remove();
                    return message;
                }
            }
            if (System.currentTimeMillis() > deadline) return null;
            pump();
        }
    }

    /** Runs the app until the condition holds; false when it did not within the time. */
    boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) return false;
            pump();
        }
        return true;
    }

    /** Runs the main looper one task at a time, so that no message the bridge sends is missed. */
    private void pump() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Nothing is queued, so this sleeps briefly to let background threads such as
        // WorkManager's executors post work instead of spinning.
        if (main.getNextScheduledTaskTime().isZero()) {
            Thread.sleep(5);
            return;
        }
        // Only the latest evaluated script is visible, so running more than one task between
        // checks could lose a message.
        main.runOneTask();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Compared by identity: an unchanged last script is the same object and is skipped, while
        // equals would also drop two identical messages sent in a row.
        if (script != null && script != lastScript && script.startsWith(PREFIX)) {
            lastScript = script;
            // Strips the prefix and the closing parenthesis: "window.Capacitor.fromNative({...})"
            // gives "{...}".
            JSONObject message = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
            unread.add(message);
            onMessage.accept(message);
        }
    }

    /** The user's answer to the permission question that the app asks. */
    void answerPermissions(boolean allow) throws Exception {
        ShadowActivity activityShadow = shadowOf(activity);
        if (!waitFor(() -> activityShadow.getLastRequestedPermission() != null, 5000)) {
            throw new AssertionError("no permission was requested");
        }
        ShadowActivity.PermissionsRequest request = activityShadow.getLastRequestedPermission();
        // One result per requested permission, all with the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Also granted on the application, so later permission checks see the answer, not only the
        // callback.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The system's part for an upload waiting on its network constraint: the network is there. */
    void networkAvailable(String projectId) throws Exception {
        WorkManager manager = WorkManager.getInstance(activity);
        String name = "upload-" + projectId;
        // WorkManager runs on its own threads, so the work may appear only after some pumping.
        if (!waitFor(() -> !manager.getWorkInfosForUniqueWork(name).get().isEmpty(), 5000)) {
            throw new AssertionError("no work " + name);
        }
        // Only the first work under the project's unique name has its constraints met.
        WorkManagerTestInitHelper.getTestDriver(activity).setAllConstraintsMet(manager.getWorkInfosForUniqueWork(name).get().get(0).getId());
    }
}
