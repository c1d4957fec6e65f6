/*
 * Drives the CallAudio plugin through bridge calls on a fresh Device and checks the AudioManager
 * and the activity after each call. The tests expect start to switch to communication mode, raise
 * a quiet call stream, route the call and hand the volume keys to the call stream. They expect
 * stop to put back what the first start saved, setSpeaker to reroute, a wired headset to win over
 * the speaker, and the speakerphone switch to be used when no device matches.
 */
package app.fendania.owner;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_VOICE_CALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {

    /**
     * Both fields are rebuilt in launch before every test, so no audio state carries over between
     * tests.
     */
    private Device phone;
    private AudioManager am;

    @Before
    public void launch() {
        phone = new Device();
        am = phone.audio();
    }

    @Test
    public void startSavesOnceAndRaisesQuietStreamsStopRestoresThem() {
        // The mode and a low call volume are set first so that stop has something visible to
        // restore.
        am.setMode(AudioManager.MODE_RINGTONE);
        am.setStreamVolume(STREAM_VOICE_CALL, 2, 0);
        am.setStreamVolume(STREAM_MUSIC, 14, 0);

        assertTrue(phone.call("CallAudio", "start", "{\"speaker\":true}").contains("\"success\":true"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        // Expected call volume is 85% of the stream's maximum, rounded; a maximum of 7, for
        // example, gives round(5.95) = 6.
        assertEquals(Math.round(am.getStreamMaxVolume(STREAM_VOICE_CALL) * 0.85f), am.getStreamVolume(STREAM_VOICE_CALL));
        // Music is not a call stream, so start leaves it alone.
        assertEquals(14, am.getStreamVolume(STREAM_MUSIC));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
        assertEquals(STREAM_VOICE_CALL, phone.activity.getVolumeControlStream());

        // A second start keeps what the first one saved.
        phone.call("CallAudio", "start", "{\"speaker\":true}");
        // Stop brings back the ringtone mode and volume 2 from before the first start, not the
        // raised values the second start found.
        phone.call("CallAudio", "stop", "{}");
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertEquals(2, am.getStreamVolume(STREAM_VOICE_CALL));
        assertEquals(14, am.getStreamVolume(STREAM_MUSIC));
        assertNull(am.getCommunicationDevice());
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, phone.activity.getVolumeControlStream());
    }

    @Test
    public void stopLeavesCommunicationModeAndTouchesVolumesOnlyAfterAStart() {
        // With no start before it, stop still leaves communication mode for normal but keeps call
        // volume 3.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setStreamVolume(STREAM_VOICE_CALL, 3, 0);
        phone.call("CallAudio", "stop", "{}");
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertEquals(3, am.getStreamVolume(STREAM_VOICE_CALL));

        // Start saves communication mode here, yet stop lands in normal rather than back in
        // communication.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        phone.call("CallAudio", "start", "{}");
        phone.call("CallAudio", "stop", "{}");
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void setSpeakerReroutesAndAHeadsetBeatsTheSpeaker() {
        phone.call("CallAudio", "start", "{\"speaker\":false}");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
        phone.call("CallAudio", "setSpeaker", "{\"speaker\":true}");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());

        // The headset joins the available communication devices and is preferred even when the
        // speaker is asked for.
        phone.plugHeadset();
        // setSpeaker reports success although the headset takes the route.
        assertTrue(phone.call("CallAudio", "setSpeaker", "{\"speaker\":true}").contains("\"success\":true"));
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, am.getCommunicationDevice().getType());
        phone.call("CallAudio", "start", "{\"speaker\":true}");
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, am.getCommunicationDevice().getType());
    }

    @Test
    public void withoutAMatchingDeviceTheSpeakerphoneSwitchRoutes() {
        // With an empty list the route can only come from the speakerphone switch, which the next
        // asserts read.
        shadowOf(am).setAvailableCommunicationDevices(List.of());
        phone.call("CallAudio", "start", "{\"speaker\":true}");
        assertTrue(am.isSpeakerphoneOn());
        phone.call("CallAudio", "setSpeaker", "{\"speaker\":false}");
        assertFalse(am.isSpeakerphoneOn());
    }
}
