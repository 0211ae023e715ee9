/*
 * Downloads an update package in the background, checks it against the installed app, then hands
 * it to the Android installer. start asks the user to confirm, and download streams the file on a
 * worker thread into a part file while posting progress to the UI thread. Only a package with the
 * same name, a higher versionCode and equal signatures is renamed to the final cache file. install
 * needs the install-unknown-apps permission on API 26 and later, and resume retries install once
 * after the settings screen was opened for that permission.
 */
package eg.qadi.mushaf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class AppUpdater {
    MainActivity activity;
    java.io.File apk;
    /**
     * Set when a download begins and cleared on the UI thread on either outcome, so start ignores
     * taps while a download is running.
     */
    boolean busy = false;
    AppUpdater(MainActivity activity) {
        this.activity = activity;
        // Final location of a validated package; the download goes to a separate part file first,
        // so a rejected or partial file never takes this name.
        apk = new java.io.File(activity.getCacheDir(), "update.apk");
    }
    void start() {
        if (busy) return;
        new AlertDialog.Builder(activity)
            .setTitle("تحديث التطبيق")
            .setMessage("سيتم تنزيل النسخة الجديدة داخل التطبيق ثم ستظهر شاشة أندرويد لتأكيد التحديث. لا تحذف التطبيق.")
            .setPositiveButton("تحديث", (d,w)-> download())
            .setNegativeButton("لاحقًا", null)
            .show();
    }
    void download() {
        busy = true;
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("تنزيل التحديث");
        progress.setMessage("اترك التطبيق مفتوحًا");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
        // Network and file work run off the UI thread, and progress values come back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                java.io.File temporary = new java.io.File(activity.getCacheDir(), "update.part");
                Downloader.download("https://downloads.example/update.apk", temporary, value -> activity.runOnUiThread(() -> progress.setProgress(value)));
                PackageManager packages = activity.getPackageManager();
                // Returns null when the downloaded file cannot be parsed as a package, which the
                // check below rejects.
                PackageInfo incoming = packages.getPackageArchiveInfo(temporary.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                // Accept only a newer version of this same app signed with the same certificate.
                if (incoming == null || !activity.getPackageName().equals(incoming.packageName) || incoming.versionCode <= installed.versionCode || !java.util.Arrays.equals(incoming.signatures, installed.signatures)) throw new java.io.IOException("package validation");
                // Clears any earlier package so the rename below leaves only the newly validated
                // file.
                if (apk.exists()) apk.delete();
                if (!temporary.renameTo(apk)) throw new java.io.IOException("file");
                // Runs on the UI thread because install shows dialogs and starts activities.
                activity.runOnUiThread(() -> { progress.dismiss(); busy = false; install(); });
            } catch (Exception failure) {
                // Every failure in the worker, from the connection to the rename, is reported the
                // same way after clearing busy.
                activity.runOnUiThread(() -> { progress.dismiss(); busy = false; new AlertDialog.Builder(activity).setTitle("لم يتم التحديث").setMessage("تعذر تنزيل أو التحقق من نسخة أحدث. التطبيق الحالي لم يتغير. تأكد من الإنترنت وحاول مرة أخرى.").setPositiveButton("حسنًا", null).show(); });
            }
        }).start();
    }
    /**
     * Receives whole percentages computed by Downloader.
     */
    interface Progress { void value(int value); }
    static class Downloader {
        // Downloads at most 32 MiB without following redirects, reporting percentage progress.
        static void download(String address, java.io.File target, Progress progress) throws Exception {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
            // Timeouts are in milliseconds; with redirects off, a 3xx reply fails the 200 check
            // below.
            connection.setConnectTimeout(20000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != 200) { connection.disconnect(); throw new java.io.IOException("status"); }
            // Is -1 when the server sends no length; percent then stays 0 and the final length
            // check is skipped.
            long expected = connection.getContentLengthLong();
            if (expected > 33_554_432L) { connection.disconnect(); throw new java.io.IOException("size"); }
            try (java.io.InputStream input = connection.getInputStream();
                 java.io.FileOutputStream output = new java.io.FileOutputStream(target)) {
                // Example: with 20,000,000 expected bytes, the first 65,536-byte chunk gives
                // 6,553,600 / 20,000,000 = 0, reported once because lastProgress starts at -1.
                byte[] buffer = new byte[65536]; long total = 0; int read; int lastProgress = -1;
                while ((read = input.read(buffer)) != -1) {
                    // The 32 MiB cap is also enforced while reading, since the length header may
                    // be missing.
                    total += read; if (total > 33_554_432L) throw new java.io.IOException("size");
                    output.write(buffer, 0, read);
                    int percent = expected > 0 ? (int) ((total * 100) / expected) : 0;
                    if (percent != lastProgress) { lastProgress = percent; progress.value(percent); }
                }
                // A body shorter or longer than the announced length counts as a failed transfer.
                if (expected > 0 && total != expected) throw new java.io.IOException("length");
            } finally { connection.disconnect(); }
        }
    }
    void install() {
        // On API 26 and later the app needs per-app permission to request installs; the user is
        // sent to settings, and pendingPermission lets resume try again.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                .setTitle("سماح أندرويد مرة واحدة")
                .setMessage("اسمح لهذا التطبيق بتثبيت التحديثات في الشاشة التالية ثم ارجع. بعدها تظهر شاشة تأكيد التحديث.")
                .setPositiveButton("فتح السماح", (d,w) -> { pendingPermission = true; activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); })
                .setNegativeButton("لاحقًا", null).show();
            return;
        }
        try {
            Intent view = new Intent(Intent.ACTION_VIEW);
            // The installer reads the package through this content URI, and the read-grant flag
            // gives it temporary access.
            view.setDataAndType(Uri.parse("content://eg.qadi.mushaf.updates/update.apk"), "application/vnd.android.package-archive");
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(view);
        } catch (Exception failure) {
            new AlertDialog.Builder(activity)
                .setMessage("تعذر فتح مثبّت أندرويد على هذا الجهاز.")
                .setPositiveButton("حسنًا", null).show();
        }
    }
    boolean pendingPermission = false;
    void resume() {
        if (pendingPermission) {
            // Cleared first so only one retry follows each trip to settings; if permission is
            // still missing, nothing is shown.
            pendingPermission = false;
            if (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()) install();
        }
    }
}
