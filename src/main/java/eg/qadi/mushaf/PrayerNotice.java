/*
 * Keeps one ongoing prayer notification and a self-rescheduling alarm. configure() stores the
 * page's JSON settings and calls refresh(). refresh() picks the latest past time and the earliest
 * future time, shows a count-up or countdown chronometer, then sets an alarm whose broadcast comes
 * back here and refreshes again. Each refresh replaces the pending alarm, so only one chain of
 * alarms exists.
 */
package eg.qadi.mushaf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** One clear prayer message: elapsed time after each athan and countdown to the next one. */
public class PrayerNotice extends BroadcastReceiver {
  /**
   * Used as both the notification id and the alarm request code.
   */
  static final int ID = 8301;

  static PendingIntent pending(Context c) {
    return PendingIntent.getBroadcast(c, ID, new Intent(c, PrayerNotice.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
  @Override public void onReceive(Context c, Intent intent) { refresh(c); }

  static void configure(Context c, String json) {
    try {
      JSONObject o = new JSONObject(json);
      // Store only bounded, validated data; ignore oversized input.
      if (o.toString().length() > 50000) return;
      Alarms.sp(c).edit().putString("prayerNotice", o.toString()).apply();
      refresh(c);
    } catch (Exception e) { Alarms.log(c, "notice_config_error"); }
  }

  static void refresh(Context c) {
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      // Cancelled first; if the notice is off or the schedule has run out, no new alarm is set.
      am.cancel(pending(c));
      JSONObject o = new JSONObject(Alarms.sp(c).getString("prayerNotice", "{}"));
      if (!o.optBoolean("on")) { nm.cancel(ID); return; }

      JSONArray times = o.optJSONArray("times");
      long now = System.currentTimeMillis(), previous = 0, next = Long.MAX_VALUE; String pn = "", nn = "";
      // Example: times 05:00, 12:00 and 15:30 with now at 13:00 give previous 12:00 and next
      // 15:30; a missing t reads as 0 and never becomes previous.
      if (times != null) for (int i = 0; i < times.length(); i++) {
        JSONObject m = times.getJSONObject(i); long t = m.optLong("t");
        if (t <= now && t > previous) { previous = t; pn = m.optString("n"); }
        if (t > now && t < next) { next = t; nn = m.optString("n"); }
      }
      Notification.Builder b;
      if (Build.VERSION.SDK_INT >= 26) {
        NotificationChannel ch = new NotificationChannel("prayer_counter", "عداد الصلاة", NotificationManager.IMPORTANCE_LOW);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
        b = new Notification.Builder(c, "prayer_counter");
      } else b = new Notification.Builder(c);
      Intent open = new Intent(c, MainActivity.class);
      PendingIntent contentIntent = PendingIntent.getActivity(c, 8302, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentIntent(contentIntent).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PUBLIC);
      // No future time remains, so a static message is shown and no alarm is set; the notice stays
      // until configure runs again.
      if (next == Long.MAX_VALUE) {
        b.setContentTitle("افتح المصحف لتجديد مواعيد الصلاة").setContentText("انتهى جدول المواقيت المحفوظ");
        nm.notify(ID, b.build());
        return;
      }
      // With switchMinutes 60, at 12:20 it counts up from 12:00, and at 13:00 it counts down to
      // 15:30. With no past time, previous stays 0 and the countdown is shown.
      if (PrayerCounterModel.elapsed(now, previous, o.optInt("switchMinutes", 60))) b.setContentTitle("مضى على صلاة " + pn).setContentText("الوقت منذ موعد الصلاة").setWhen(previous).setUsesChronometer(true).setChronometerCountDown(false);
      else { b.setContentTitle("المتبقي لصلاة " + nn).setContentText("الوقت حتى موعد الصلاة التالية").setWhen(next).setUsesChronometer(true).setChronometerCountDown(true); }
      nm.notify(ID, b.build());
      // The alarm wakes at the end of the window or at the next athan, whichever comes first.
      long wake = PrayerCounterModel.transition(now, previous, next, o.optInt("switchMinutes", 60));
      // Wakes at 13:00 in the example; the one-second floor keeps the alarm in the future.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(now + 1000, wake), pending(c));
    } catch (Exception e) { Alarms.log(c, "notice_error=" + e.getClass().getSimpleName()); }
  }
}
