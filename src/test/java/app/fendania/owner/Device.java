/*
 * Test helper: the phone that the app runs on. It launches MainActivity on Robolectric as the
 * launcher does and plays the web layer through the WebView's androidBridge. It answers permission
 * dialogs as the granted and denied permissions say, and does Android's part for
 * LiveLocationService: a started service is created and started, a stopped one destroyed.
 */
package app.fendania.owner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowWebView;

class Device {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    final WebView webView;
    /** The running LiveLocationService, or null. */
    ServiceController<LiveLocationService> service;
    private String loaded;
    private int callbackId;
    private int startId;

    /** Launches the app as the launcher does. */
    Device() {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    Device(Intent launch) {
        // A phone's wall clock stands far from the epoch; Robolectric's starts next to it.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-06-01T08:00:00Z").toEpochMilli());
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        launch.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // A built-in earpiece and speaker, so that routing has somewhere to go.
        ShadowAudioManager audio = shadowOf(audio());
        List<AudioDeviceInfo> builtIn = List.of(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER));
        audio.setOutputDevices(builtIn);
        audio.setAvailableCommunicationDevices(builtIn);
        bridge = activity.getBridge();
        webView = bridge.getWebView();
        settle();
    }

    static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /** Plugs in a wired headset, which can also carry a call. */
    void plugHeadset() {
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        shadowOf(audio()).addOutputDevice(headset, true);
        List<AudioDeviceInfo> devices = new ArrayList<>(audio().getAvailableCommunicationDevices());
        devices.add(headset);
        shadowOf(audio()).setAvailableCommunicationDevices(devices);
    }

    /** The AudioManager that the plugins use. */
    AudioManager audio() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Reports a fix to the running service's location manager, as a provider does. */
    void fix(Location location) {
        if (service == null) return; // nothing listens
        LocationManager lm = (LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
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

    /** The user answers the picker that the app opened; returns the picker's intent. */
    Intent answerPicker(int resultCode, Intent data) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, resultCode, data);
        settle();
        return picker;
    }

    /** Moves the phone's clock on, running what falls due. */
    void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /**
     * Lets the plugin thread, the service's post thread and the main looper run dry, then does
     * Android's part for services.
     */
    void settle() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            bridge.execute(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
                if (service != null) posts(service.get()).submit(() -> { }).get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            answerPermissionDialog();
            runServices();
            // The WebView adds each page it loads to its history.
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(loaded)) shadowOf(webView).pushEntryToHistory(loaded = url);
        }
    }

    /** The service's single post thread: a task queued on it runs after every post before it. */
    static ExecutorService posts(LiveLocationService service) throws ReflectiveOperationException {
        Field io = LiveLocationService.class.getDeclaredField("io");
        io.setAccessible(true);
        return (ExecutorService) io.get(service);
    }

    /** The user answers a permission dialog as the granted and denied permissions say. */
    private void answerPermissionDialog() {
        ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
        if (next == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) return;
        shadowOf(activity).getNextStartedActivityForResult();
        String[] names = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) results[i] = activity.checkSelfPermission(names[i]);
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        shadowOf(Looper.getMainLooper()).idle();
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
