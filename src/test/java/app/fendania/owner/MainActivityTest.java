/*
 * Checks how MainActivity handles the back key and incoming https links, on a Device whose settle
 * records every loaded url in the WebView history.
 */
package app.fendania.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void backGoesBackInWebHistoryThenMovesTheTaskToTheBackground() {
        Device phone = new Device();
        // The link's page is pushed onto history during settle, so the first back has an entry to
        // return to.
        open(phone, "https://localhost/trips");

        phone.activity.onBackPressed();
        phone.settle();
        assertEquals("https://localhost", phone.webView.getUrl());
        assertFalse(shadowOf(phone.activity).isTaskMovedToBack());

        // With no history left, back moves the task to the background and the activity stays
        // alive.
        phone.activity.onBackPressed();
        assertTrue(shadowOf(phone.activity).isTaskMovedToBack());
        assertFalse(phone.activity.isFinishing());
    }

    @Test
    public void httpsLinksToTheAppHostLoadAtLaunchAndWhileRunningOthersAreIgnored() {
        // A link in the launch intent is loaded at start.
        Device phone = new Device(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/invite?code=7")));
        assertEquals("https://localhost/invite?code=7", phone.webView.getUrl());

        open(phone, "https://localhost/trips/3");
        assertEquals("https://localhost/trips/3", phone.webView.getUrl());
        // Another host and plain http are both ignored, so the page stays on trips/3.
        open(phone, "https://example.com/trips/4");
        open(phone, "http://localhost/trips/5");
        assertEquals("https://localhost/trips/3", phone.webView.getUrl());
    }

    private static void open(Device phone, String link) {
        phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        phone.settle();
    }
}
