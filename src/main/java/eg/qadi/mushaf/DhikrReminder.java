/*
 * Runs a repeating spoken reminder. configure stores settings from JSON, schedule arms one wake-up
 * alarm after the chosen interval, and onReceive re-arms the next alarm before starting the voice
 * service. Each alarm fires once, so the chain continues only because onReceive calls schedule
 * again.
 */
package eg.qadi.mushaf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import org.json.JSONObject;

public class DhikrReminder extends BroadcastReceiver {
    /**
     * The fixed request code and intent make cancel and set always address the same single alarm.
     */
    static PendingIntent pending(Context c) { return PendingIntent.getBroadcast(c, 8401, new Intent(c, DhikrReminder.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }

    static void configure(Context c, String json) {
        try {
            JSONObject o = new JSONObject(json); int m = o.optInt("minutes", 10);
            // Only these intervals are allowed; any other value falls back to 10 minutes.
            if (m != 5 && m != 10 && m != 15 && m != 30 && m != 60) m = 10;
            // The text is trimmed and capped at 180 characters.
            String text = o.optString("text", "اللهم صل وسلم وبارك على نبينا محمد").trim(); if (text.length() > 180) text = text.substring(0, 180);
            Alarms.sp(c).edit().putBoolean("dhikrOn", o.optBoolean("on")).putInt("dhikrMinutes", m).putString("dhikrText", text).apply();
            // Turning the reminder off also stops any playback in progress; schedule then only
            // cancels the alarm.
            if (!o.optBoolean("on")) c.stopService(new Intent(c, DhikrVoiceService.class));
            schedule(c);
        } catch (Exception e) { Alarms.log(c, "dhikr_config_error"); }
    }
    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE); am.cancel(pending(c));
        if (!Alarms.sp(c).getBoolean("dhikrOn", false)) return;
        // Example: 15 minutes gives 15 × 60,000 = 900,000 ms from now.
        long at = System.currentTimeMillis() + Alarms.sp(c).getInt("dhikrMinutes", 10) * 60_000L;
        Alarms.sp(c).edit().putLong("dhikrNext", at).apply();
        // On API 31 and later, without exact-alarm permission, it falls back to an inexact alarm
        // that may fire later.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c)); else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c));
    }
    public void onReceive(Context c, Intent i) {
        if (!Alarms.sp(c).getBoolean("dhikrOn", false)) return;
        schedule(c); play(c);
    }
    static void play(Context c) {
        // Skips the reminder while other audio is playing and records why in dhikrStatus.
        if (((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) { Alarms.sp(c).edit().putString("dhikrStatus", "تم تخطي التذكير لأن صوتًا آخر يعمل").apply(); return; }
        try { Intent svc = new Intent(c, DhikrVoiceService.class); if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc); else c.startService(svc); }
        catch (Exception e) { Alarms.sp(c).edit().putString("dhikrStatus", "منع النظام التذكير في الخلفية. افتح التطبيق وراجع أذونات البطارية").apply(); }
    }
}
