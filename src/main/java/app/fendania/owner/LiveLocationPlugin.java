/*
 * Starts and stops background location sharing for the web layer and streams each fix back to it.
 * addWatcher keeps its call alive, passes through the location and then the notification
 * permission steps, checks that a provider is on, and starts the foreground service with the
 * sharing config. The service later pushes fixes through the static deliver, which reaches the
 * plugin via the static instance. One pending watcher call is held at a time; removeWatcher wipes
 * the stored config, stops the service and releases that call.
 */
package app.fendania.owner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

@CapacitorPlugin(
        name = "BackgroundGeolocation",
        permissions = {
                @Permission(
                        strings = {
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        alias = "location"
                ),
                @Permission(
                        strings = {Manifest.permission.POST_NOTIFICATIONS},
                        alias = "notifications"
                )
        }
)
public class LiveLocationPlugin extends Plugin {

    private PluginCall watchCall;
    // Static so the service, which holds no plugin reference, can reach the live plugin. It is set
    // on load and cleared on destroy only by the same instance.
    private static LiveLocationPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void addWatcher(PluginCall call) {
        // Kept alive so deliver can resolve this same call for every fix instead of only once.
        call.setKeepAlive(true);
        if (getPermissionState("location") != PermissionState.GRANTED) {
            if (call.getBoolean("requestPermissions", true)) {
                // The callback name must match the annotated method afterLocationPermission, which
                // the bridge invokes by that name once the dialog closes.
                requestPermissionForAlias("location", call, "afterLocationPermission");
            } else {
                call.release(getBridge());
                call.reject("Location permission is off.", "NOT_AUTHORIZED");
            }
            return;
        }
        afterLocationGranted(call);
    }

    @PermissionCallback
    private void afterLocationPermission(PluginCall call) {
        // Checked again because the user may have refused the request; both refusal paths reject
        // with the same NOT_AUTHORIZED code.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.release(getBridge());
            call.reject("Location permission is off.", "NOT_AUTHORIZED");
            return;
        }
        afterLocationGranted(call);
    }

    private void afterLocationGranted(PluginCall call) {
        // Android 13+ asks before posting the sharing notification; the
        // service is started whatever the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "afterNotificationPermission");
            return;
        }
        start(call);
    }

    @PermissionCallback
    private void afterNotificationPermission(PluginCall call) {
        start(call);
    }

    private void start(PluginCall call) {
        Context context = getContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Rejects with LOCATION_OFF only when both the GPS and the network providers are off;
        // either one alone is enough to go on.
        if (lm == null || (!isEnabled(lm, LocationManager.GPS_PROVIDER)
                && !isEnabled(lm, LocationManager.NETWORK_PROVIDER))) {
            call.release(getBridge());
            call.reject("Location is turned off on this phone.", "LOCATION_OFF");
            return;
        }

        // Only the newest watcher is served; the previous one is released.
        if (watchCall != null && watchCall != call) {
            // Release lets the bridge drop the earlier kept-alive call. A repeated addWatcher with
            // the same call object keeps that call.
            watchCall.release(getBridge());
        }
        watchCall = call;

        Intent intent = new Intent(context, LiveLocationService.class);
        // Defaults are the title text shown here, an empty message and a distance filter of 0,
        // which means updates are not held back by distance moved.
        intent.putExtra(LiveLocationService.EXTRA_TITLE, call.getString("backgroundTitle", "Scholar'Go is sharing your location"));
        intent.putExtra(LiveLocationService.EXTRA_MESSAGE, call.getString("backgroundMessage", ""));
        intent.putExtra(LiveLocationService.EXTRA_DISTANCE, call.getFloat("distanceFilter", 0f));

        // The service posts the fixes itself; nothing is sent when it is
        // started without these.
        intent.putExtra(LiveLocationService.EXTRA_POST_URL, call.getString("postUrl"));
        intent.putExtra(LiveLocationService.EXTRA_API_KEY, call.getString("apiKey"));
        intent.putExtra(LiveLocationService.EXTRA_LOCATION_KEY, call.getString("locationKey"));

        try {
            // startForegroundService requires the service to call startForeground promptly, which
            // LiveLocationService does in onStartCommand.
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            // There's no pending watcher without a service behind it.
            watchCall = null;
            call.release(getBridge());
            call.reject("Couldn't start location sharing: " + e.getMessage(), "START_FAILED");
        }
    }

    @SuppressWarnings("MissingPermission")
    private static boolean isEnabled(LocationManager lm, String provider) {
        try {
            // Any exception from the provider check counts as disabled rather than failing the
            // call.
            return lm.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    /** Tells the JS side that the service sends every fix itself. */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject result = new JSObject();
        // Always true; it does not check whether a post URL, key and location key were actually
        // given.
        result.put("sendsItself", true);
        call.resolve(result);
    }

    @PluginMethod
    public void removeWatcher(PluginCall call) {
        // Forget the config before the service can restart from it.
        LiveLocationService.forget(getContext());
        stopService();
        // Released after the service stop; from then on deliver returns early because watchCall is
        // null.
        if (watchCall != null) {
            watchCall.release(getBridge());
            watchCall = null;
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the static reference only while it still points here, so a newer plugin instance
        // loaded in the meantime is not cut off.
        if (instance == this) instance = null;
    }

    private void stopService() {
        Context context = getContext();
        context.stopService(new Intent(context, LiveLocationService.class));
    }

    /** Called by the service; resolves the pending addWatcher callback. */
    static void deliver(Location l) {
        LiveLocationPlugin plugin = instance;
        // Fixes are dropped here when no plugin is loaded or no watcher is pending; the service
        // keeps posting regardless.
        if (plugin == null || plugin.watchCall == null) return;
        JSObject out = new JSObject();
        out.put("latitude", l.getLatitude());
        out.put("longitude", l.getLongitude());
        out.put("accuracy", l.getAccuracy());
        // Altitude, bearing and speed go out as null when the fix lacks them, so the JS side can
        // tell a missing value from zero.
        out.put("altitude", l.hasAltitude() ? l.getAltitude() : JSONObject.NULL);
        out.put("bearing", l.hasBearing() ? l.getBearing() : JSONObject.NULL);
        out.put("speed", l.hasSpeed() ? l.getSpeed() : JSONObject.NULL);
        out.put("time", l.getTime());
        out.put("provider", l.getProvider());
        plugin.watchCall.resolve(out);
    }
}
