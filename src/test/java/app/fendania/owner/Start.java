/*
 * The start: launches the app on Robolectric as the phone launches it, then reads standard input a
 * line at a time and plays the parts that are not in this repo: the web layer (a JSON bridge
 * message) and the phone and its user (allow, deny, fix, wait, open, back, pick, cancel, headset,
 * state). After every line the newest reply that the bridge evaluated in the WebView is printed
 * when it differs from the last one printed. The README shows an example session.
 */
package app.fendania.owner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

/**
 * Runs as a Robolectric test so that the Android classes work; main starts it through JUnitCore
 * instead of a test runner.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * allow and deny act on all three at once, notifications included.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Failure traces go to standard error and the exit code is 0 only when run passed, so a script
     * can tell a crash from a clean end of input.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // One Device serves the whole session, so state carries from line to line until standard
        // input ends.
        Device phone = new Device();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String printed = null;
        for (String line; (line = in.readLine()) != null; ) {
            // Trim first so leading spaces don't give an empty first word; a blank line then
            // yields "", which the empty case skips.
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "allow":
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
                    break;
                case "deny":
                    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
                    break;
                // fix takes a provider, a latitude and a longitude, for example "fix gps 48.85
                // 2.35", dated at the current clock; Device.fix drops it when no service runs.
                case "fix":
                    Location fix = new Location(words[1]);
                    fix.setLatitude(Double.parseDouble(words[2]));
                    fix.setLongitude(Double.parseDouble(words[3]));
                    fix.setTime(ShadowSystem.currentTimeMillis());
                    phone.fix(fix);
                    break;
                case "wait":
                    // The count is seconds and may be fractional: "wait 1.5" advances 1500 ms.
                    phone.advance(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
                    break;
                case "open":
                    // The link is handed to the running activity like a tapped link; the settle
                    // below lets it load.
                    phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                    break;
                case "back":
                    phone.activity.onBackPressed();
                    break;
                case "pick":
                    // Answers the open picker with a file uri for the given path, so a save writes
                    // there.
                    phone.answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(words[1]))));
                    break;
                case "cancel":
                    phone.answerPicker(Activity.RESULT_CANCELED, null);
                    break;
                case "headset":
                    phone.plugHeadset();
                    break;
                case "state":
                    printState(phone);
                    break;
                case "":
                    break;
                default:
                    // Any other first word means the whole line is a bridge message from the web
                    // layer.
                    phone.send(line);
            }
            // reply keeps the last evaluated script even when nothing new ran, so it is printed
            // only when it differs from the last one printed.
            phone.settle();
            String reply = phone.reply();
            if (reply != null && !reply.equals(printed)) {
                System.out.println(reply);
                printed = reply;
            }
        }
    }

    /**
     * Known audio modes and device types print as words; any other value prints as its number.
     */
    private static void printState(Device phone) {
        AudioManager am = phone.audio();
        AudioDeviceInfo device = am.getCommunicationDevice();
        System.out.println("audio mode: " + (am.getMode() == AudioManager.MODE_IN_COMMUNICATION
                ? "communication" : am.getMode() == AudioManager.MODE_NORMAL ? "normal" : am.getMode()));
        System.out.println("speakerphone: " + am.isSpeakerphoneOn() + ", communication device: "
                + (device == null ? "none" : device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                ? "speaker" : device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ? "earpiece"
                : device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ? "headset" : device.getType()));
        System.out.println("volumes: call " + am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                + ", music " + am.getStreamVolume(AudioManager.STREAM_MUSIC));
        System.out.println("volume-control stream: " + phone.activity.getVolumeControlStream());
        System.out.println("url: " + phone.webView.getUrl());
        System.out.println("task in background: " + shadowOf(phone.activity).isTaskMovedToBack());
        // The notification is read only while the service runs, and shows its title and text.
        Notification shown = phone.service == null ? null : shadowOf(phone.service.get()).getLastForegroundNotification();
        System.out.println("notification: " + (shown == null ? "none"
                : shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        System.out.println("LiveLocationService running: " + (phone.service != null));
    }
}
