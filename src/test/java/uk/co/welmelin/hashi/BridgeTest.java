/*
 * Starts MainActivity under Robolectric and plays the web page's side of the bridge. send posts a
 * message the way the page would, settle drains the loopers, and answer reads the reply that the
 * bridge evaluated back into the WebView. Each message takes the next callback id from calls, so
 * answer can check that the last evaluated script belongs to the last call sent. Subclasses use
 * send and then answer, or call for both, and rely on start having run first.
 */
package uk.co.welmelin.hashi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity with its bridge and sends calls to HashiNative as the web side sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ShadowServiceWorkerController.class)
public abstract class BridgeTest {

    /** Plays the device's service worker controller, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Hands back a controller that returns null settings and ignores any client, so
            // service worker setup during activity creation has no effect.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    protected MainActivity activity;
    /**
     * Counts the messages sent. Its value after the increment becomes the callbackId, so the first
     * call is "1".
     */
    private int calls;

    @Before
    public void start() {
        // A current WebView package is set before the activity is built and taken through setup,
        // because the bridge and its WebView are created during that setup.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected void send(String method, JSObject options) throws Exception {
        JSObject msg = new JSObject().put("callbackId", String.valueOf(++calls)).put("pluginId", "HashiNative")
                .put("methodName", method).put("options", options).put("type", "message");
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        settle();
    }

    protected JSObject call(String method, JSObject options) throws Exception {
        send(method, options);
        return answer();
    }

    /** The answer that reached window.Capacitor.fromNative, which must be the last call's. */
    protected JSObject answer() throws Exception {
        settle();
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        // The evaluated script wraps the reply JSON in a function call, so the text between the
        // first '(' and the last ')' is the reply object.
        JSObject answer = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals(String.valueOf(calls), answer.getString("callbackId"));
        return answer;
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Runs the work queued on the plugin thread and the main thread. */
    private static void settle() {
        // Three passes let work that one looper posts to another run before this returns, such as
        // a plugin thread replying onto the main thread. Loopers whose threads have ended are
        // skipped.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }
}
