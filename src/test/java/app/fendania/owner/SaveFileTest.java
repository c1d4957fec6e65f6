/*
 * Checks the SaveFile plugin from the bridge call through the create-document picker to the
 * written file and the reply. Device.answerPicker plays the user, and file uris inside a
 * TemporaryFolder make the write land on disk where the test can read it back.
 */
package app.fendania.owner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {

    /**
     * A fresh directory per test, so each picked file starts absent.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void saveWritesTheBytesWhereTheUserPicksAndAnswersTheUri() throws Exception {
        Device phone = new Device();
        // The base64 data must arrive on disk as the bytes of hello, as the last asserts check.
        phone.call("SaveFile", "save", "{\"filename\":\"trip.txt\",\"data\":\"aGVsbG8=\",\"mimeType\":\"text/plain\"}");
        File file = new File(folder.getRoot(), "trip.txt");
        Intent picker = phone.answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", picker.getType());
        assertEquals("trip.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(file.toPath()));
        // JSON in the reply escapes each slash as \/, so the expected path is escaped the same
        // way.
        assertTrue(phone.reply(), phone.reply().contains("\"success\":true,\"data\":{\"uri\":\"file:\\/\\/" + file.getPath().replace("/", "\\/") + "\"}"));
    }

    @Test
    public void aDismissedPickerAFailedWriteAndMissingOptionsAreRejected() {
        Device phone = new Device();
        phone.call("SaveFile", "save", "{\"filename\":\"a.bin\",\"data\":\"AAE=\"}");
        // Without a mimeType the picker asks for application/octet-stream.
        assertEquals("application/octet-stream", phone.answerPicker(Activity.RESULT_CANCELED, null).getType());
        assertTrue(phone.reply(), phone.reply().contains("\"code\":\"CANCELLED\""));

        phone.call("SaveFile", "save", "{\"filename\":\"a.bin\",\"data\":\"AAE=\"}");
        // The missing parent folder makes opening the stream fail, which answers SAVE_FAILED.
        Uri nowhere = Uri.fromFile(new File(folder.getRoot(), "missing/a.bin"));
        phone.answerPicker(Activity.RESULT_OK, new Intent().setData(nowhere));
        assertTrue(phone.reply(), phone.reply().contains("\"code\":\"SAVE_FAILED\""));

        // Without data the call fails at once and no picker is started.
        String reply = phone.call("SaveFile", "save", "{\"filename\":\"a.bin\"}");
        assertTrue(reply, reply.contains("\"success\":false"));
        assertNull(shadowOf(phone.activity).peekNextStartedActivityForResult());
    }
}
