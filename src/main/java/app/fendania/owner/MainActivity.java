/*
 * Hosts the Capacitor web app: it registers the three native plugins, maps the back key to web
 * history and opens matching view links inside the WebView.
 */
package app.fendania.owner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must run before super.onCreate so Capacitor's bridge picks the plugins up.
    registerPlugin(LiveLocationPlugin.class);
    registerPlugin(CallAudioPlugin.class);
    registerPlugin(SaveFilePlugin.class);
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null && webView.canGoBack()) {
          webView.goBack();
        } else {
          // With no web history left, the task moves to the background instead of the activity
          // finishing, so the page stays loaded.
          moveTaskToBack(true);
        }
      }
    });
    openLink(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored so that later getIntent calls return the newest link.
    setIntent(intent);
    openLink(intent);
  }

  // HTTPS links to the app's own host open inside the WebView.
  private void openLink(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri uri = intent.getData();
    Bridge bridge = getBridge();
    if (uri == null || bridge == null || bridge.getWebView() == null) return;
    Uri appUri = Uri.parse(bridge.getAppUrl());
    // Only https links whose host equals the app URL's host are loaded; everything else is
    // ignored.
    if (!"https".equals(uri.getScheme()) || appUri.getHost() == null || !appUri.getHost().equals(uri.getHost())) return;
    WebView webView = bridge.getWebView();
    // Posted to the WebView so the load runs on its thread after any pending work.
    webView.post(() -> webView.loadUrl(uri.toString()));
  }
}
