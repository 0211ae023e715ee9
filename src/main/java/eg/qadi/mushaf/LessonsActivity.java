/*
 * Hosts a WebView with JavaScript and DOM storage turned on, pointed at the lessons page, and
 * hands it to MediaControlService. MediaBridge is connected again each time a page finishes
 * loading. Teardown stops the media service only while this view is still recorded as its owner.
 */
package eg.qadi.mushaf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the site's lessons in a WebView of its own, whose page audio gets the media controls. */
public class LessonsActivity extends Activity {
    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle s) {
        super.onCreate(s);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Runs after every finished load, later navigations included, so each new page is
            // connected again.
            @Override public void onPageFinished(WebView view, String url) { MediaBridge.connect(LessonsActivity.this, view, url); }
        });
        MediaControlService.bind(webView);
        webView.loadUrl("https://mushaf.example/lessons");
    }
    protected void onDestroy() {
        // Only stop the media service if this WebView is still its owner.
        if (MediaControlService.owner == webView) { stopService(new Intent(this, MediaControlService.class)); MediaControlService.owner = null; }
        // Destroyed after the ownership check, which compares against this same view.
        webView.destroy();
        super.onDestroy();
    }
}
