/*
 * Runs the BackgroundGeolocation plugin and LiveLocationService end to end on a Device, with a
 * local HttpServer recording every post the service sends. Each test adds a watcher, feeds fixes
 * through Device.fix and moves the clock with advance, then checks the replies to the web layer,
 * the recorded posts, the stored config and whether the service still runs. The tests cover
 * permissions, provider checks, streaming fixes, removal, post headers and body, throttling,
 * heartbeat resends, a server telling the service to stop, and a sticky restart.
 */
package app.fendania.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class LiveLocationTest {

    /**
     * Bound to port 0 on loopback so any free port works; addWatcher reads the real port back from
     * getAddress.
     */
    private HttpServer server;
    /** Each post: its apikey header, its Authorization header and its body. */
    private final List<String[]> posts = new CopyOnWriteArrayList<>();
    /**
     * Read on the server's handler thread while tests write it, so the volatile write is seen
     * there; any test may change what the server answers.
     */
    private volatile String answer = "true";
    private Device phone;

    @Before
    public void startServerAndPhone() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records both headers and the body of each request, then replies 200 with the current
        // answer.
        server.createContext("/rpc", exchange -> {
            posts.add(new String[]{exchange.getRequestHeaders().getFirst("apikey"),
                exchange.getRequestHeaders().getFirst("Authorization"), new String(exchange.getRequestBody().readAllBytes())});
            // The length passed is the character count, which equals the byte count for the ASCII
            // answers these tests use.
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        phone = new Device();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Grants location only, then adds a watcher whose postUrl points at this server; k1 and trip1
     * come back in the headers and body checked below.
     */
    private String addWatcher() {
        // Notifications stay refused: the service starts all the same.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return phone.call("BackgroundGeolocation", "addWatcher", "{\"backgroundTitle\":\"Sharing\",\"postUrl\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/rpc\",\"apiKey\":\"k1\",\"locationKey\":\"trip1\"}");
    }

    /**
     * Builds a fix at longitude 2.35 dated ageMs before Robolectric's current time; Device.fix
     * sets the elapsed-realtime stamp.
     */
    private static Location fix(String provider, double latitude, long ageMs) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.35);
        location.setTime(ShadowSystem.currentTimeMillis() - ageMs);
        return location;
    }

    /**
     * The service keeps its settings in this file, which the restart test reads again through a
     * new service.
     */
    private static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("live_location", Context.MODE_PRIVATE);
    }

    private static CharSequence title(ServiceController<LiveLocationService> service) {
        return shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void addWatcherIsRefusedWithoutLocationPermission() {
        // With requestPermissions false the call is refused without a dialog being started.
        String reply = phone.call("BackgroundGeolocation", "addWatcher", "{\"requestPermissions\":false}");
        assertTrue(reply, reply.contains("\"code\":\"NOT_AUTHORIZED\""));
        assertNull(shadowOf(phone.activity).getLastRequestedPermission());

        // This time a dialog opens; Device answers it from the granted permissions, none here, so
        // the second call, callback 2, is refused too.
        reply = phone.call("BackgroundGeolocation", "addWatcher", "{}");
        assertTrue(reply, reply.contains("\"callbackId\":\"2\"") && reply.contains("\"code\":\"NOT_AUTHORIZED\""));
        assertNotNull(shadowOf(phone.activity).getLastRequestedPermission());
        assertNull(phone.service);
    }

    @Test
    public void addWatcherNeedsOneProviderOn() {
        LocationManager lm = (LocationManager) phone.activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers off is refused with LOCATION_OFF; the network provider alone is then
        // enough to start the service.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(addWatcher().contains("\"code\":\"LOCATION_OFF\""));
        assertNull(phone.service);

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        addWatcher();
        assertNotNull(phone.service);
    }

    @Test
    public void addWatcherStartsTheServiceAndStreamsEachFixBackOnTheSameCall() {
        addWatcher();
        assertEquals("Sharing", title(phone.service));
        // Options not given are stored as defaults: an empty message and a distance of 0.
        assertEquals("", config().getString("message", null));
        assertEquals(0f, config().getFloat("distance", -1f), 0f);

        phone.fix(fix("gps", 48.85, 0));
        // The fix comes back on callback 1, the addWatcher call kept open, with absent altitude,
        // bearing and speed sent as null.
        assertTrue(phone.reply(), phone.reply().contains("\"callbackId\":\"1\""));
        assertTrue(phone.reply(), phone.reply().contains("\"altitude\":null,\"bearing\":null,\"speed\":null"));
        phone.advance(Duration.ofSeconds(3));
        Location moving = fix("gps", 48.86, 0);
        moving.setSpeed(4f);
        phone.fix(moving);
        assertTrue(phone.reply(), phone.reply().contains("\"callbackId\":\"1\"") && phone.reply().contains("\"speed\":4"));
    }

    @Test
    public void removeWatcherForgetsTheConfigStopsTheServiceAndReleasesTheWatcher() {
        addWatcher();
        phone.fix(fix("gps", 48.85, 0));
        // After removal no service runs and the config file is empty.
        assertTrue(phone.call("BackgroundGeolocation", "removeWatcher", "{}").contains("\"success\":true"));
        assertNull(phone.service);
        assertTrue(config().getAll().isEmpty());

        String before = phone.reply();
        // A fix delivered straight to the plugin after removal changes no reply, so no watcher
        // call is left open.
        LiveLocationPlugin.deliver(fix("gps", 48.9, 0));
        phone.settle();
        assertEquals(before, phone.reply());
    }

    @Test
    public void theServicePostsEachFixWithTheKeyInBothHeaders() throws Exception {
        addWatcher();
        phone.fix(fix("gps", 48.85, 0));
        // One fix gives one post, carrying the key as apikey and as a Bearer Authorization header.
        assertEquals(1, posts.size());
        assertEquals("k1", posts.get(0)[0]);
        assertEquals("Bearer k1", posts.get(0)[1]);
        JSONObject body = new JSONObject(posts.get(0)[2]);
        assertEquals("trip1", body.getString("p_key"));
        assertEquals(48.85, body.getDouble("p_lat"), 0);
        assertEquals(2.35, body.getDouble("p_lng"), 0);
        // Heading and speed that the fix lacks are posted as JSON null.
        assertTrue(body.isNull("p_heading") && body.isNull("p_speed"));
    }

    @Test
    public void postsAreThrottledAndANetworkFixSoonAfterAGpsFixIsIgnored() {
        addWatcher();
        phone.fix(fix("gps", 48.85, 0));
        phone.advance(Duration.ofSeconds(10));
        // A network fix 10 seconds after a gps fix is not passed to the web layer.
        phone.fix(fix("network", 50.5, 0));
        assertFalse(phone.reply(), phone.reply().contains("50.5"));
        // A gps fix at the same moment is passed on but not posted, since only 10 seconds have
        // gone by since the last post.
        phone.fix(fix("gps", 48.86, 0));
        assertTrue(phone.reply(), phone.reply().contains("48.86"));
        assertEquals(1, posts.size());

        phone.advance(Duration.ofSeconds(5));
        // At 15 seconds after the first post the next gps fix is posted, so the post gap lies
        // between 10 and 15 seconds.
        phone.fix(fix("gps", 48.87, 0));
        assertEquals(2, posts.size());
        assertTrue(posts.get(1)[2].contains("48.87"));
    }

    @Test
    public void aStillPhoneIsResentByTheHeartbeat() {
        addWatcher();
        phone.fix(fix("gps", 48.85, 0));
        // With no new fix nothing is sent for 29 seconds; the 30th second brings a second post of
        // the same position 48.85.
        phone.advance(Duration.ofSeconds(29));
        assertEquals(1, posts.size());
        phone.advance(Duration.ofSeconds(1));
        assertEquals(2, posts.size());
        assertTrue(posts.get(1)[2].contains("48.85"));
    }

    @Test
    public void aFalseAnswerStopsTheServiceAndForgetsItsConfig() {
        // The trailing newline and upper case still count as a false answer that stops the
        // service.
        answer = "FALSE\n";
        addWatcher();
        phone.fix(fix("gps", 48.85, 0));
        assertNull(phone.service);
        assertTrue(config().getAll().isEmpty());
    }

    @Test
    public void aStickyRestartResumesFromTheStoredConfigSeededOnlyByARecentFix() throws Exception {
        addWatcher();
        // Each restart gets a null intent, as a sticky restart does; the latitude holds the fix's
        // age in seconds (180, then 90) so the post shows which fix was used.
        for (long ageMs : new long[]{3 * 60_000L, 90_000L}) {
            ServiceController<LiveLocationService> restarted = Robolectric.buildService(LiveLocationService.class, null).create();
            LocationManager lm = (LocationManager) restarted.get().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", ageMs / 1000.0, ageMs));
            assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1));
            assertEquals("Sharing", title(restarted));
            // An empty task queued on the post thread waits for any post in flight before the
            // service is destroyed.
            Device.posts(restarted.get()).submit(() -> { }).get();
            restarted.destroy();
        }
        // Only the 90-second-old fix was posted; the 3-minute-old one did not seed the restart.
        assertEquals(1, posts.size());
        assertTrue(posts.get(0)[2].contains("\"p_lat\":90"));

        // Once removal has cleared the config, a restart returns START_NOT_STICKY and stops
        // itself.
        phone.call("BackgroundGeolocation", "removeWatcher", "{}");
        ServiceController<LiveLocationService> empty = Robolectric.buildService(LiveLocationService.class, null).create();
        assertEquals(Service.START_NOT_STICKY, empty.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(empty.get()).isStoppedBySelf());
    }
}
