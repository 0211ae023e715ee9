/*
 * Opens a private WebMessage channel to each page loaded from the app's own HTTPS host and passes
 * each message's text to MediaControlService. The native side keeps one port, and the other is
 * posted to the page under the name "qadi-native-media".
 */
package eg.qadi.mushaf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

// قناة رسائل منفردة: يتحقق من أصل الصفحة، ويقبل حالة صغيرة فقط.
public final class MediaBridge {
    public static void connect(Activity activity, WebView web, String url) {
        Uri uri = Uri.parse(url);
        // Pages with any other scheme or host get no port.
        if (!"https".equals(uri.getScheme()) || !"mushaf.example".equals(uri.getHost())) return;
        WebMessagePort[] ports = web.createWebMessageChannel();
        ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                String data = message.getData();
                // Null or over-long messages (more than 4096 characters) are dropped before they
                // reach the service.
                if (data == null || data.length() > 4096) return;
                MediaControlService.bind(web);
                MediaControlService.state(activity, data);
            }
        });
        // Setting the target origin means the port is delivered only if the page's origin matches.
        web.postWebMessage(new WebMessage("qadi-native-media", new WebMessagePort[]{ports[1]}),
            Uri.parse("https://mushaf.example"));
    }
}
