package app.fendania.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchBringsUpTheBridgeWithThePluginsOnTheAppUrl() {
        Device phone = new Device();
        for (String plugin : new String[]{"CallAudio", "BackgroundGeolocation", "SaveFile"}) {
            // Each plugin name is also the failure message, so a missing one is reported by name.
            assertNotNull(plugin, phone.bridge.getPlugin(plugin));
        }
        assertEquals("https://localhost", phone.bridge.getAppUrl());
        assertTrue(phone.webView.getUrl(), phone.webView.getUrl().startsWith("https://localhost"));

        String reply = phone.call("BackgroundGeolocation", "info", "{}");
        assertTrue(reply, reply.contains("\"data\":{\"sendsItself\":true}"));
    }
}
