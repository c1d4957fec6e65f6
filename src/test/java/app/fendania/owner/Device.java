/*
 * Test helper: the phone that the app runs on. It launches MainActivity on Robolectric as the
 * launcher does, plays the web layer through the WebView's androidBridge, and does Android's part
 * for LiveLocationService: a started service is created and started, a stopped one destroyed.
 */
package app.fendania.owner;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

class Device {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    final WebView webView;
    /** The running LiveLocationService, or null. */
    ServiceController<LiveLocationService> service;
    private int callbackId;
    private int startId;

    /** Launches the app as the launcher does. */
    Device() {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    Device(Intent launch) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        launch.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
        settle();
    }

    /** Calls a plugin method as the web layer does and answers the newest reply. */
    String call(String pluginId, String methodName, String options) {
        return send("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    }

    /** Hands a bridge message to androidBridge and answers the newest reply. */
    String send(String message) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        settle();
        return reply();
    }

    String reply() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Lets the plugin thread and the main looper run dry, then does Android's part for services. */
    void settle() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            bridge.execute(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
        }
    }

    private void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(LiveLocationService.class, started).create();
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
        boolean stopped = false;
        while (app.getNextStoppedService() != null) stopped = true;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
    }
}
