/*
 * Plays one short saved voice clip in a foreground service and stops itself when the clip ends,
 * fails or is skipped. Each start does one of three things: it handles a STOP action, it is
 * ignored while a clip is already loaded, or it posts the notification, checks for other audio,
 * picks a source and plays. Every outcome writes a readable line to the shared "dhikrStatus"
 * preference, which MainActivity's bridge returns to the page. Every exit goes through stopSelf,
 * so onDestroy is where the player is released and the notification removed.
 */
package eg.qadi.mushaf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;

public class DhikrVoiceService extends Service {
    /**
     * Non-null from the moment playback setup begins until onDestroy, so it also serves as the
     * guard against a second, overlapping start.
     */
    MediaPlayer player;
    public IBinder onBind(Intent intent) { return null; }

    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // The notification's stop button sends this action back to this same service, so stopping
        // follows the normal onDestroy cleanup.
        if ("STOP".equals(action)) { stopSelf(); return START_NOT_STICKY; }
        if (player != null) return START_NOT_STICKY;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance and no channel sound keep the notification itself from making noise
            // over the clip.
            NotificationChannel channel = new NotificationChannel("dhikr_voice", "التذكير بالذكر", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, "dhikr_voice");
        } else builder = new Notification.Builder(this);
        PendingIntent stopIntent = PendingIntent.getService(this, 8403, new Intent(this, DhikrVoiceService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is posted before the checks below, so the skip and failure exits stop a
        // service that is already in the foreground.
        startForeground(8402, builder.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setContentTitle("تذكير بالصلاة على النبي").setContentText("مقطع صوتي محفوظ")
            .addAction(android.R.drawable.ic_media_pause, "إيقاف", stopIntent).build());
        // If another app is playing music, the reminder is skipped instead of mixing with it.
        if (((AudioManager) getSystemService(AUDIO_SERVICE)).isMusicActive()) {
            status("تم تخطي التذكير لأن صوتًا آخر يعمل"); stopSelf(); return START_NOT_STICKY;
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioStreams.usage(Alarms.sp(this).getString("stream_dhikr", "alarm")))
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            File own = new File(getFilesDir(), "dhikr-own.m4a");
            // With dhikrOwn true (the default) a recorded file in app storage wins; otherwise, or
            // when that file is absent, a raw resource chosen by the same flag is looked up by
            // name.
            boolean owned = Alarms.sp(this).getBoolean("dhikrOwn", true);
            if (owned && own.exists()) player.setDataSource(own.getAbsolutePath());
            else {
                int res = getResources().getIdentifier(owned ? "dhikr_qadi" : "dhikr_default", "raw", getPackageName());
                // getIdentifier returns 0 when no resource of that name is bundled, so there is
                // nothing to play.
                if (res == 0) { status("صوت القاضي غير محفوظ بعد. سجّل صوتك أو اختر الصوت الخارجي"); stopSelf(); return START_NOT_STICKY; }
                AssetFileDescriptor afd = getResources().openRawResourceFd(res);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer keeps its own reference after setDataSource returns, so the caller's
                // descriptor can be closed here.
                afd.close();
            }
            // A partial wake lock keeps the CPU running for the clip while the screen is off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnCompletionListener(mp -> stopSelf());
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            player.setOnErrorListener((mp, what, extra) -> { status("تعذر تشغيل المقطع"); stopSelf(); return true; });
            // prepare is synchronous, so start runs only once the source has loaded.
            player.prepare(); player.start();
            status("تم تشغيل المقطع المحفوظ");
        } catch (Exception e) { status("تعذر تشغيل المقطع المحفوظ"); stopSelf(); }
        return START_NOT_STICKY;
    }
    void status(String s) { Alarms.sp(this).edit().putString("dhikrStatus", s).apply(); }
    public void onDestroy() {
        // The player can still be null when the service stopped before playback setup began.
        if (player != null) { player.release(); player = null; }
        stopForeground(true);
        super.onDestroy();
    }
}
