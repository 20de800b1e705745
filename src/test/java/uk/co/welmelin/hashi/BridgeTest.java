package uk.co.welmelin.hashi;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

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

/**
 * Starts MainActivity with its Capacitor bridge and sends calls as the web side sends them. The
 * device parts that Robolectric lacks are played here: the WebView package and the service
 * worker controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ShadowServiceWorkerController.class)
public abstract class BridgeTest {

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    protected MainActivity activity;
    private int callbacks;

    @Before
    public void start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one call to HashiNative and returns what reaches window.Capacitor.fromNative. */
    protected JSObject call(String method, JSObject options) throws Exception {
        String id = String.valueOf(++callbacks);
        JSObject msg = new JSObject().put("callbackId", id).put("pluginId", "HashiNative")
                .put("methodName", method).put("options", options).put("type", "message");
        bridge().postMessage(msg.toString());
        settle();
        return lastAnswer(id);
    }

    /** The answer to callback id, or null while none has come. */
    protected JSObject lastAnswer(String id) throws Exception {
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        JSObject answer = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        return id.equals(answer.getString("callbackId")) ? answer : null;
    }

    protected String lastCallbackId() {
        return String.valueOf(callbacks);
    }

    private MessageHandler bridge() {
        return (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Runs the plugin thread's and the main thread's queued work. */
    protected static void settle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }
}
