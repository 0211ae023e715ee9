/*
 * Exercises MainActivity as the page and the user reach it. This covers the first load and bridge
 * registration, and how its WebViewClient routes navigations and sub-frame requests. It also
 * covers the back key, handed first to the page's script, and the settings shortcuts opened
 * through the bridge.
 */
package eg.qadi.mushaf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, links, back and the settings shortcuts, as the page and the user reach them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    Application app;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        // Setup alone asks for the notification permission.
        assertArrayEquals(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Cleared so each test reads only the activities it starts itself.
        shadowOf(app).clearNextStartedActivities();
    }
    MainActivity.Bridge page() { return (MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("Native"); }

    /**
     * A minimal GET request with a user gesture and no redirect, carrying only the URL, frame kind
     * and headers given.
     */
    static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test public void startLoadsTheSiteAndRegistersTheBridge() {
        assertEquals("https://mushaf.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(page());
        // Startup makes the main WebView the media service's owner, the value LessonsActivity
        // compares on destroy.
        assertSame(activity.webView, MediaControlService.owner);
        assertEquals("مصحف العائلة", activity.getTitle().toString());
    }

    @Test public void linksStayOnTheSiteOpenLessonsOrGoOut() throws Exception {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A same-site page stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://mushaf.example/sura/2", true, Map.of())));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://mushaf.example/lessons/1", true, Map.of())));
        // Before leaving for lessons, the main page's media is paused through its script.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("QadiMedia.command(\"pause\")"));
        assertEquals(LessonsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Another host goes out to whatever app handles ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/x", true, Map.of())));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/x", out.getDataString());
        // With no app to take it, the link does nothing.
        shadowOf(app).checkActivities(true);
        // Here startActivity finds no handler; the navigation is still consumed and nothing is
        // thrown.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/y", true, Map.of())));

        // A same-site iframe gets an empty body instead of the page.
        assertEquals(0, client.shouldInterceptRequest(activity.webView, request("https://mushaf.example/frame", false, Map.of("Sec-Fetch-Dest", "iframe"))).getData().available());
        // Scripts pass through: null lets the WebView load them itself.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://mushaf.example/a.js", false, Map.of("Sec-Fetch-Dest", "script"))));
        // A main-frame load is not intercepted even with an iframe header.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://mushaf.example/", true, Map.of("Sec-Fetch-Dest", "iframe"))));
    }

    @Test public void backGoesToThePageAndElseAsksBeforeExit() {
        activity.onBackPressed();
        // Back first asks the page's qadiBack hook, and the result comes through the callback.
        assertEquals("window.qadiBack ? window.qadiBack() : false", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // A result of true means the page handled it, so no dialog appears.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        // Any other result, here null, shows the exit prompt; its positive button finishes the
        // activity.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The negative button keeps the app open.
        assertEquals("البقاء", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void settingsShortcutsOpenThisPackagesScreens() {
        // Each shortcut targets this package's own settings screen through a package: URI.
        page().openExactSettings();
        Intent exact = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:eg.qadi.mushaf", exact.getDataString());
        page().openAppSettings();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:eg.qadi.mushaf", details.getDataString());
        page().openBatterySettings();
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:eg.qadi.mushaf", battery.getDataString());

        // Where the direct request has no screen, the general list opens.
        shadowOf(app).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new android.content.pm.ActivityInfo();
        list.activityInfo.packageName = "android.settings"; list.activityInfo.name = "BatteryList";
        // Only the general battery list resolves, so that screen opens instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        page().openBatterySettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // appVersion is the 17 that AppUpdaterTest treats as current, with 18 as newer.
        assertEquals(17, page().appVersion());
    }
}
