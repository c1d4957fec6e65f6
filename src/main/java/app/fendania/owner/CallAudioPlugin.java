/*
 * Switches the phone into call audio for the web layer and back out again. The first start saves
 * the current mode and stream volumes, raises quiet streams, enters communication mode and routes
 * output. setSpeaker only re-routes, and stop clears the route and restores what start saved. The
 * active flag links the two ends: repeated start calls never overwrite the saved levels with
 * boosted ones, and stop writes volumes back only after a start. Every method swallows audio
 * errors and always resolves the call.
 */
package app.fendania.owner;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Routes call audio to the speaker or the earpiece. Uses the communication-device
 *  API on Android S+ and falls back to the speakerphone switch otherwise, or when
 *  no matching device is available. */
@CapacitorPlugin(name = "CallAudio")
public class CallAudioPlugin extends Plugin {

    // Streams boosted while a call is active: voice call and music.
    private static final int[] STREAMS = {AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_MUSIC};
    // Boosting to ~85% of max, never lowering a louder user setting.
    private static final float MIN_VOLUME = 0.85f;

    /**
     * True from the first start until the next stop; it guards both the saving of the user's
     * levels and their restore.
     */
    private boolean active = false;
    /**
     * Captured only by the first start. stop never restores communication mode from it and maps
     * that value to normal instead.
     */
    private int savedMode = AudioManager.MODE_NORMAL;
    private final int[] savedVolumes = new int[STREAMS.length];

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Puts audio in communication mode, boosts the call streams to at least
     *  ~85% of their maximum — remembering every level so stop() can hand back
     *  the user's own volumes — and routes the audio immediately. */
    @PluginMethod
    public void start(PluginCall call) {
        AudioManager am = audio();
        boolean speaker = call.getBoolean("speaker", true);
        try {
            if (!active) {
                savedMode = am.getMode();
                for (int i = 0; i < STREAMS.length; i++) {
                    savedVolumes[i] = am.getStreamVolume(STREAMS[i]);
                    // Example: a stream whose maximum is 15 gives round(12.75) = 13, so a saved
                    // level of 10 is raised to 13 and a level of 14 is left alone.
                    int target = Math.round(am.getStreamMaxVolume(STREAMS[i]) * MIN_VOLUME);
                    if (savedVolumes[i] < target) {
                        am.setStreamVolume(STREAMS[i], target, 0);
                    }
                }
                active = true;
            }
            // Runs on every start, not only the first, so a second start re-applies mode and route
            // without touching the saved volumes.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Wired/Bluetooth beats the speaker regardless of the chosen route.
            route(am, speaker && !hasHeadset(am));

            // Volume keys on this screen steer the call stream.
            getActivity().runOnUiThread(() ->
                getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL));
        } catch (Exception e) { /* best effort */ }
        call.resolve();
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        try {
            AudioManager am = audio();
            // Same headset rule as start: the speaker is never requested while a headset-type
            // output is present.
            route(am, call.getBoolean("speaker", true) && !hasHeadset(am));
        } catch (Exception e) { /* best effort */ }
        call.resolve();
    }

    /** Hand every piece of audio state back: clear the call route, drop out of
     *  the communication mode, restore the exact volumes start() boosted, and
     *  hand the volume keys back to the standard mapping. */
    @PluginMethod
    public void stop(PluginCall call) {
        try {
            AudioManager am = audio();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice();
            }
            am.setSpeakerphoneOn(false);
            // Falls back to normal when the saved mode was communication, so stop always leaves
            // communication mode even if start found the phone already in it.
            am.setMode(savedMode == AudioManager.MODE_IN_COMMUNICATION ? AudioManager.MODE_NORMAL : savedMode);
            if (active) {
                for (int i = 0; i < STREAMS.length; i++) {
                    am.setStreamVolume(STREAMS[i], savedVolumes[i], 0);
                }
            }
            active = false;
            getActivity().runOnUiThread(() ->
                getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE));
        } catch (Exception e) { /* best effort */ }
        call.resolve();
    }

    /**
     * On Android S+ it picks the first available communication device of the wanted built-in type,
     * but without the speaker a connected headset comes before the earpiece. If none matches, or on
     * older versions, it falls back to the speakerphone switch, where false means the earpiece.
     */
    private void route(AudioManager am, boolean speaker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int wanted = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            // Without the speaker, a connected headset takes the call before the earpiece.
            if (!speaker) {
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    switch (d.getType()) {
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        case AudioDeviceInfo.TYPE_USB_HEADSET:
                        case AudioDeviceInfo.TYPE_BLE_HEADSET:
                            am.setCommunicationDevice(d);
                            return;
                    }
                }
            }
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (d.getType() == wanted) {
                    am.setCommunicationDevice(d);
                    return;
                }
            }
        }
        am.setSpeakerphoneOn(speaker);
    }

    /**
     * A wired, USB or classic Bluetooth output counts as a headset. On S+ a BLE headset is looked
     * for only among the communication devices.
     */
    private boolean hasHeadset(AudioManager am) {
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (d.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return true;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
            }
        }
        return false;
    }
}
