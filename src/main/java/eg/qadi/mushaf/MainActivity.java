/*
 * Hosts the app's web interface in a full-screen WebView and gives its scripts native features
 * through the "Native" JavaScript interface. Navigation stays on the app's own host: other hosts
 * open externally, a lessons path opens LessonsActivity, and iframe loads get an empty reply.
 * After every page load, MediaBridge and OfflineSpeech are reconnected to the new page. Bridge
 * methods mostly read or write the shared Alarms preferences, start or stop services, and pass
 * JSON settings to scheduling helpers. Calls that touch views or helpers are posted to the UI
 * thread, because JavaScript interface methods run on a WebView background thread.
 */
package eg.qadi.mushaf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends Activity {
    WebView webView; AppUpdater updater; DhikrRecorder dhikrRecorder; OfflineSpeech speech;

    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    public void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(Color.parseColor("#0a1730"));
        getWindow().setNavigationBarColor(Color.parseColor("#050c1a"));
        // From Android 13, apps must ask at runtime before posting notifications, and both
        // services here rely on one.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        updater = new AppUpdater(this);
        dhikrRecorder = new DhikrRecorder(this);

        webView = new WebView(this);
        setContentView(webView);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Lets page scripts start audio without a user tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {
            // This runs on every load, so each new page gets a fresh message channel and a fresh
            // speech connection.
            @Override public void onPageFinished(WebView view, String url) { MediaBridge.connect(MainActivity.this, view, url); if (speech != null) speech.connect(url); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Sub-frame requests marked with Sec-Fetch-Dest "iframe" get an empty text reply,
                // so embedded frames load nothing; returning null lets the WebView fetch
                // everything else normally.
                if (!request.isForMainFrame() && request.getRequestHeaders().containsKey("Sec-Fetch-Dest")
                    && "iframe".equals(request.getRequestHeaders().get("Sec-Fetch-Dest")))
                    return new WebResourceResponse("text/plain", "UTF-8", new java.io.ByteArrayInputStream(new byte[0]));
                return null;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String h = req.getUrl().getHost();
                // A main-frame move to the lessons path pauses the page's media and opens the
                // native LessonsActivity; returning true cancels the WebView load.
                if (req.isForMainFrame() && "mushaf.example".equals(h)
                    && req.getUrl().getPath().startsWith("/lessons")) {
                    webView.evaluateJavascript("window.QadiMedia&&QadiMedia.command(\"pause\")", null);
                    startActivity(new Intent(MainActivity.this, LessonsActivity.class)); return true;
                }
                // Pages on the own host load in the WebView; any other URL, including one with no
                // host, is offered to ACTION_VIEW, errors such as no matching app are ignored, and
                // true keeps it out of the WebView.
                if (h != null && h.equals("mushaf.example")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); } catch (Exception e) {}
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new Bridge(), "Native");
        // Ties MediaControlService to this WebView before any page message arrives; MediaBridge
        // binds it again on each message.
        MediaControlService.bind(webView);
        speech = new OfflineSpeech(this, webView);
        webView.loadUrl("https://mushaf.example/");
    }
    public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        // Pressing either volume key anywhere in this screen stops a running adhan. Checking only
        // ACTION_DOWN sends one stop per press, and super still changes the volume.
        if ((k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN) && e.getAction() == KeyEvent.ACTION_DOWN)
            stopService(new Intent(this, AdhanService.class));
        return super.dispatchKeyEvent(e);
    }
    protected void onResume() { super.onResume(); if (updater!=null) updater.resume(); }
    protected void onPause() {
        // Leaving the screen cancels any recording in progress and stops speech.
        if (dhikrRecorder!=null) dhikrRecorder.cancel();
        if (speech!=null) speech.stop();
        super.onPause();
    }
    protected void onDestroy() {
        if (speech != null) speech.stop();
        // The media service is stopped only while this WebView still owns it, so a newer owner is
        // not interrupted; clearing owner drops the reference to a WebView about to be destroyed.
        if (MediaControlService.owner == webView) { stopService(new Intent(this, MediaControlService.class)); MediaControlService.owner = null; }
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
    // زر الرجوع: داخل التطبيق أولاً، وعند الجذر يسأل قبل الخروج.
    public void onBackPressed() {
        // The callback receives the script's result as JSON text, so only a boolean true from
        // qadiBack, meaning the page handled the step, skips the exit dialog; a missing function
        // gives "false".
        webView.evaluateJavascript("window.qadiBack ? window.qadiBack() : false", result -> {
            if (!"true".equals(result))
                new android.app.AlertDialog.Builder(this)
                    .setTitle("خروج من التطبيق؟")
                    .setMessage("هل تريد إغلاق مصحف العائلة؟")
                    .setPositiveButton("خروج", (d, w) -> finish())
                    .setNegativeButton("البقاء", null).show();
        });
    }

    /**
     * Every method here is callable from page script. Results come from preferences, files or
     * resources, and work on views or helpers is posted to the UI thread.
     */
    class Bridge {
        @JavascriptInterface public void recordDhikr() {
            runOnUiThread(() -> {
                // Before recording, page media and all audio elements are paused and any playing
                // reminder is stopped, so the recording does not pick them up.
                webView.evaluateJavascript("window.QadiMedia&&QadiMedia.command('pause');document.querySelectorAll('audio').forEach(a=>a.pause())", null);
                stopService(new Intent(MainActivity.this, DhikrVoiceService.class));
                dhikrRecorder.start();
            });
        }
        @JavascriptInterface public void saveDhikrRecording() { runOnUiThread(() -> dhikrRecorder.stop()); }
        @JavascriptInterface public String dhikrRecordingStatus() { return Alarms.sp(MainActivity.this).getString("dhikrRecordStatus", "لم تسجل صوتك بعد"); }
        /**
         * True when either a recorded file or the bundled clip exists; these are the two sources
         * DhikrVoiceService tries when dhikrOwn is set.
         */
        @JavascriptInterface public boolean hasDhikrRecording() { return new File(getFilesDir(), "dhikr-own.m4a").exists() || getResources().getIdentifier("dhikr_qadi", "raw", getPackageName()) != 0; }
        /**
         * DhikrVoiceService reads this flag each time it plays.
         */
        @JavascriptInterface public void useDhikrRecording(boolean own) { Alarms.sp(MainActivity.this).edit().putBoolean("dhikrOwn", own).apply(); }
        @JavascriptInterface public boolean usingDhikrRecording() { return Alarms.sp(MainActivity.this).getBoolean("dhikrOwn", true); }
        @JavascriptInterface public void audioStreams(String json) {
            try {
                JSONObject o = new JSONObject(json); SharedPreferences.Editor ed = Alarms.sp(MainActivity.this).edit();
                String[] keys = {"adhan","pre","dhikr"};
                // Each key is stored as stream_<key> after AudioStreams.valid, and missing keys
                // default to "alarm". For example, {"dhikr":"media"} stores valid("media") under
                // stream_dhikr and valid("alarm") for adhan and pre. Bad JSON throws before apply,
                // so nothing is saved.
                for (String k : keys) ed.putString("stream_" + k, AudioStreams.valid(o.optString(k, "alarm")));
                ed.apply();
            } catch (Exception e) {}
        }
        @JavascriptInterface public void prayerNotice(String json) { runOnUiThread(() -> PrayerNotice.configure(MainActivity.this, json)); }
        @JavascriptInterface public void dhikrReminder(String json) { runOnUiThread(() -> DhikrReminder.configure(MainActivity.this, json)); }
        @JavascriptInterface public void stopDhikr() { stopService(new Intent(MainActivity.this, DhikrVoiceService.class)); }
        @JavascriptInterface public void testDhikr() { runOnUiThread(() -> DhikrReminder.play(MainActivity.this)); }
        @JavascriptInterface public String dhikrStatus() { return Alarms.sp(MainActivity.this).getString("dhikrStatus", "لم يُشغّل تذكير بعد"); }
        @JavascriptInterface public String alarmHistory() { return Alarms.sp(MainActivity.this).getString("history", "[]"); }

        @JavascriptInterface public void openUpdate() { runOnUiThread(() -> updater.start()); }
        @JavascriptInterface public void stopAdhan() { stopService(new Intent(MainActivity.this, AdhanService.class)); }

        // إعدادات الأذان القابلة للتخصيص (الصوت، نوع الأذان، الإيقاف)
        @JavascriptInterface public void configure(String json) {
            try {
                JSONObject c = new JSONObject(json);
                String v = c.optString("volume", "alarm");
                // Unknown volume names fall back to "alarm" and unknown voices to "qadi"; mode is
                // stored unchecked. A parse error skips apply, leaving every setting unchanged.
                if (!(v.equals("alarm") || v.equals("media") || v.equals("ring") || v.equals("notification"))) v = "alarm";
                String vo = c.optString("voice", "qadi");
                if (!(vo.equals("qadi") || vo.equals("makkah") || vo.equals("madinah"))) vo = "qadi";
                Alarms.sp(MainActivity.this).edit()
                    .putString("voice", vo)
                    .putString("mode", c.optString("mode", "adhan"))
                    .putString("volume", v)
                    .putBoolean("screenStop", c.optBoolean("screenStop", false))
                    .putBoolean("flipStop", c.optBoolean("flipStop", true))
                    .apply();
            } catch (Exception e) {}
        }

        @JavascriptInterface
        public void schedule(String json) { Alarms.save(MainActivity.this, json); Alarms.scheduleNext(MainActivity.this); }

        @JavascriptInterface
        public void test(int seconds) {
            // Multiplying by 1000L works in long, so large values do not overflow int; test(30)
            // fires 30000 ms from now, using the saved mode and id 9999.
            Alarms.setOne(MainActivity.this, System.currentTimeMillis() + seconds * 1000L, "اختبار",
                Alarms.sp(MainActivity.this).getString("mode", "adhan"), 9999);
        }

        @JavascriptInterface
        public String status() {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Before Android 12 exact alarms need no grant, so they are reported as allowed.
            boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean batteryOff = pm.isIgnoringBatteryOptimizations(getPackageName());
            // The JSON is built by hand, and the value of Alarms.next goes in as-is, giving for
            // example {"exact":true,"battery":false,"next":...}.
            return "{\"exact\":" + exact + ",\"battery\":" + batteryOff + ",\"next\":" + Alarms.next(MainActivity.this) + "}";
        }

        @JavascriptInterface
        public void openExactSettings() {
            // This request screen exists only from Android 12; on older versions the call does
            // nothing.
            if (Build.VERSION.SDK_INT >= 31) {
                Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName()));
                startActivity(i);
            }
        }

        @JavascriptInterface
        public void openBatterySettings() {
            // If the direct per-app request cannot be opened, the general battery optimization
            // list is shown instead.
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        }

        @JavascriptInterface
        public void openAppSettings() {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        }

        @JavascriptInterface
        public int appVersion() { return 17; }
    }
}
