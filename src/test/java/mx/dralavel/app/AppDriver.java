/*
 * Launches MainActivity under Robolectric and plays the page's side of the Capacitor bridge. Calls
 * post JSON to the androidBridge handler, and replies and events come back as fromNative scripts
 * that RecordingWebView appends to the static scripts list. Lookups poll that list in
 * ten-millisecond steps of real sleep and looper time. Build a new driver for each test, because
 * the constructor resets the app's singleton and the list that the cursors index.
 */
package mx.dralavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidkeystore.AndroidKeyStoreProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity under Robolectric as Android does, with the host's stand-ins (keystore
 * provider, WebView package, service worker controller), and talks to the bridge's "androidBridge"
 * interface as the page's JavaScript does. Every script the bridge hands to the WebView is kept.
 */
public class AppDriver {
    /**
     * Static so the shadow, which Robolectric creates itself, can reach it; copy-on-write so it
     * can be scanned while it grows.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    private static final String PREFIX = "window.Capacitor.fromNative(";
    private final MessageHandler bridge;
    /**
     * nextId makes the call ids call0, call1 and so on; seen is where news() resumes, and
     * eventCursor is where event() does.
     */
    private int nextId, seen, eventCursor;

    AppDriver() throws Exception {
        // Drops PAccessSipManager's static instance by reflection, so this activity gets a new
        // manager rather than one left by an earlier test in the same process.
        Field singleton = PAccessSipManager.class.getDeclaredField("instance");
        singleton.setAccessible(true);
        singleton.set(null, null);
        scripts.clear();
        AndroidKeyStoreProvider.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The object the app registered as the androidBridge JavaScript interface; its postMessage
        // is what page scripts call.
        bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // Fixed callback ids, so event() finds every later event by the listener's name.
        send("registrationState", "addListener", "{\"eventName\":\"registrationState\"}");
        send("callState", "addListener", "{\"eventName\":\"callState\"}");
    }

    private void send(String callbackId, String method, String options) throws Exception {
        bridge.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", "PAccessVoIP")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
    }

    /** Calls a PAccessVoIP method as the page does and gives its reply. */
    JSONObject call(String method, String options) throws Exception {
        String id = "call" + nextId++;
        send(id, method, options);
        // Searches from index 0: the id is unique to this call, so the first match is its reply
        // even if events came earlier.
        return json(scripts.get(find(0, id, null)));
    }

    /** The next event of that listener, after the last one taken, whose status is the given one. */
    JSONObject event(String listener, String status) throws Exception {
        // Moving past the match means no event is returned twice, and events skipped on the way
        // stay skipped. With calling at index 3 and connected at 5, asking for connected leaves
        // the cursor at 6, so a later request for calling waits for a new one.
        eventCursor = find(eventCursor, listener, status) + 1;
        return json(scripts.get(eventCursor - 1));
    }

    private int find(int from, String callbackId, String status) throws Exception {
        for (int waited = 0; ; waited += 10) {
            for (int i = from; i < scripts.size(); i++) {
                JSONObject message = json(scripts.get(i));
                if (callbackId.equals(message.optString("callbackId"))
                        && (status == null || status.equals(message.optJSONObject("data").optString("status")))) return i;
            }
            // The wait counts ten milliseconds per step, so this gives up after about a thousand
            // steps.
            if (waited > 10_000) throw new AssertionError("Nothing came in time; the bridge handed back " + scripts);
            step();
        }
    }

    static JSONObject json(String script) throws Exception {
        // window.Capacitor.fromNative({...}) gives {...}: the prefix and the final character are
        // cut.
        return new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
    }

    /** What the bridge handed back since the last time this was asked. */
    List<String> news() {
        List<String> news = scripts.subList(seen, scripts.size());
        seen = scripts.size();
        return news;
    }

    void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Lets the main looper run in step with real time, so SIP answers and delayed tasks arrive. */
    void pause(long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 10) step();
    }

    /** Runs until the condition holds; fails after ten seconds. */
    void until(BooleanSupplier condition) throws Exception {
        for (long waited = 0; !condition.getAsBoolean(); waited += 10) {
            if (waited > 10_000) throw new AssertionError("Nothing came in time");
            step();
        }
    }

    private static void step() throws Exception {
        // The sleep lets socket threads work; idleFor then moves the paused main looper's clock by
        // the same ten milliseconds and runs what fell due, postDelayed tasks included.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Keeps every script the bridge evaluates, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Other scripts are not kept, so json() can parse every entry.
            if (script.startsWith(PREFIX)) scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no service worker controller; Capacitor's Bridge asks for one. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
