/*
 * Saves a file that the web layer hands over as base64. save opens the system's create-document
 * picker so the user chooses where the file goes; once a place is picked, the decoded bytes are
 * written there through the ContentResolver and the call resolves with the document's uri. A
 * dismissed picker rejects with CANCELLED and a failed write with SAVE_FAILED.
 */
package app.fendania.owner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        String filename = call.getString("filename");
        // Checked before the picker opens, so a call without them never asks the user anything.
        if (filename == null || call.getString("data") == null) {
            call.reject("filename and data are required.", "INVALID_ARGUMENTS");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(call.getString("mimeType", "application/octet-stream"));
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        startActivityForResult(call, intent, "afterPick");
    }

    @ActivityCallback
    private void afterPick(PluginCall call, ActivityResult result) {
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            call.reject("No place was picked.", "CANCELLED");
            return;
        }
        // Data that isn't valid base64 fails here too, like a write that fails.
        try (OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException("No stream for " + uri);
            out.write(Base64.decode(call.getString("data"), Base64.DEFAULT));
        } catch (Exception e) {
            call.reject("Couldn't save the file: " + e.getMessage(), "SAVE_FAILED");
            return;
        }
        JSObject answer = new JSObject();
        answer.put("uri", uri.toString());
        call.resolve(answer);
    }
}
