/*
 * Runs the in-app update end to end against a local HTTPS server that serves a random 200 000-byte
 * file. Robolectric's package manager is told what that file parses as. Each test opens the update
 * from the page bridge, confirms it, polls until the updater is no longer busy, and reads the
 * result dialog. The accepted case then follows the install-permission screen, the installer
 * intent and UpdateProvider.
 */
package eg.qadi.mushaf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import downloads.UpdateServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** In-app update from the update server stub at downloads.example (pointed at this machine). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    static final Uri UPDATE = Uri.parse("content://eg.qadi.mushaf.updates/update.apk");
    File served;
    /**
     * Random content seeded with 17, so every run serves the same bytes.
     */
    byte[] build = new byte[200_000];
    UpdateServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void start() throws Exception {
        new Random(17).nextBytes(build);
        served = File.createTempFile("served", ".apk");
        Files.write(served.toPath(), build);
        // Makes HttpsURLConnection trust the local server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(UpdateServer.context().getSocketFactory());
        server = new UpdateServer(served, 443);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }
    @After public void stop() { server.close(); served.delete(); }

    /** The device's package parser, played by Robolectric's: what the downloaded file holds. */
    PackageInfo downloadHolds(String packageName, int versionCode) throws Exception {
        PackageInfo incoming = new PackageInfo();
        incoming.packageName = packageName;
        incoming.versionCode = versionCode;
        // Copies the installed app's signatures, so only the fields a test changes differ.
        incoming.signatures = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        // Keyed to the path of update.part in the cache, the file whose contents the updater
        // inspects.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(activity.getCacheDir(), "update.part").getAbsolutePath(), incoming);
        return incoming;
    }
    /** Asks for the update as the page does, confirms it, and waits for the download to end. */
    AlertDialog update() throws Exception {
        ((MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("Native")).openUpdate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download runs off the main thread, so this waits up to 500 rounds of idling and 20
        // ms sleeps, about ten seconds, before giving up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.updater.busy) break;
            Thread.sleep(20);
        }
        // Still busy here means the download never ended.
        assertFalse(activity.updater.busy);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
    String title(AlertDialog dialog) { return shadowOf(dialog).getTitle().toString(); }

    @Test public void aNewerBuildIsDownloadedAndHandedToTheInstaller() throws Exception {
        // No install permission yet, so the result dialog asks for it first.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // A newer version of this package, signed alike.
        downloadHolds("eg.qadi.mushaf", 18);
        AlertDialog ask = update();
        assertEquals("سماح أندرويد مرة واحدة", title(ask));
        assertArrayEquals(build, Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));
        // Cleared so that the next started activity is the one the dialog opens.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent allow = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertEquals("package:eg.qadi.mushaf", allow.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning to the activity with permission granted goes on to the installer without
        // another tap.
        controller.pause().resume();
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UPDATE, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is granted read access to the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(install.getType(), activity.getContentResolver().getType(UPDATE));
        // The provider serves exactly the downloaded bytes; any other path is refused.
        try (InputStream in = activity.getContentResolver().openInputStream(UPDATE)) { assertArrayEquals(build, in.readAllBytes()); }
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openInputStream(Uri.parse("content://eg.qadi.mushaf.updates/other.apk")));
    }

    @Test public void anythingButANewerBuildOfThisAppLeavesItAsItIs() throws Exception {
        // Each case breaks one condition: the same version 17, another package, another signature,
        // and finally a failed download.
        downloadHolds("eg.qadi.mushaf", 17);
        assertEquals("لم يتم التحديث", title(update()));
        downloadHolds("eg.qadi.other", 18);
        assertEquals("لم يتم التحديث", title(update()));
        downloadHolds("eg.qadi.mushaf", 18).signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("0badc0de")};
        assertEquals("لم يتم التحديث", title(update()));
        downloadHolds("eg.qadi.mushaf", 18);
        // The server's file is removed, so the download itself fails.
        served.delete();
        assertEquals("لم يتم التحديث", title(update()));
        // A refused or failed update leaves no update.apk behind.
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
    }
}
