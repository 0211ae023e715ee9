/*
 * Drives the adhan feature through the same Bridge object the page calls. It checks the stored
 * preferences, the alarms AlarmManager holds, the service starts the receiver asks for, and the
 * state of AdhanService. Alarms are delivered either by firing Robolectric's scheduled alarms or
 * by calling AlarmReceiver directly with a chosen due time. Services are built and started by hand
 * from the captured start intents, and the main looper is idled so broadcasts and delayed checks
 * run. Each test begins with a freshly set up MainActivity.
 */
package eg.qadi.mushaf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** Adhan settings, prayer alarms, the adhan service and its stop controls, and reboot. */
@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    Application app;
    MainActivity activity;
    MainActivity.Bridge page;
    SharedPreferences prefs;
    /**
     * Wall-clock time at setup; every scheduled time below is an offset from it.
     */
    long now;

    @Before public void start() {
        // The test stands in for the device's player: every clip is a minute long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The object registered under the name Native, called directly as the page's script would
        // call it.
        page = (MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("Native");
        // The preferences the bridge writes to, read back to check what was stored.
        prefs = Alarms.sp(app);
        now = System.currentTimeMillis();
    }
    ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }
    /**
     * Moves the main looper's clock forward, running the tasks that fall due within that time.
     */
    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * Delivers the alarms of that name as AlarmManager would, and returns the service start asked
     * for, if any. The wall clock is the machine's, so they come up to a minute early, as allowed.
     */
    Intent fire(String name) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (name.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("n"))) alarms().fireAlarm(a);
        // The alarm broadcast is only handled once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the next recorded service start; null means the receiver asked for none.
        return shadowOf(app).getNextStartedService();
    }
    Intent receive(long due, String key, String kind) {
        // Calls the receiver directly, bypassing AlarmManager, so the due time t can be placed
        // anywhere relative to now.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("t", due).putExtra("key", key).putExtra("kind", kind).putExtra("n", "العصر"));
        return shadowOf(app).getNextStartedService();
    }
    ServiceController<AdhanService> adhan(Intent start) {
        // Creates the service and delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1);
    }
    ServiceController<AdhanService> ringing() {
        // A service started straight away with sound and kind adhan, with no alarm behind it.
        return adhan(new Intent(app, AdhanService.class).putExtra("n", "المغرب").putExtra("s", "adhan").putExtra("kind", "adhan"));
    }

    @Test public void settingsAreStoredWithFallbacks() {
        page.configure("{\"voice\":\"makkah\",\"mode\":\"takbir\",\"volume\":\"media\",\"screenStop\":true,\"flipStop\":false}");
        assertEquals("makkah", prefs.getString("voice", null));
        assertEquals("takbir", prefs.getString("mode", null));
        assertEquals("media", prefs.getString("volume", null));
        assertTrue(prefs.getBoolean("screenStop", false));
        assertFalse(prefs.getBoolean("flipStop", true));
        // Input that does not parse changes nothing: the earlier voice stays.
        page.configure("{not json");
        assertEquals("makkah", prefs.getString("voice", null));
        // Unknown values are not kept: voice cairo is stored as qadi and volume loud as alarm.
        page.configure("{\"voice\":\"cairo\",\"volume\":\"loud\"}");
        assertEquals("qadi", prefs.getString("voice", null));
        assertEquals("alarm", prefs.getString("volume", null));

        // Each stream that is missing or unknown falls back to alarm: pre gave speaker, and dhikr
        // was absent.
        page.audioStreams("{\"adhan\":\"ring\",\"pre\":\"speaker\"}");
        assertEquals("ring", prefs.getString("stream_adhan", null));
        assertEquals("alarm", prefs.getString("stream_pre", null));
        assertEquals("alarm", prefs.getString("stream_dhikr", null));
        page.audioStreams("[");
        assertEquals("ring", prefs.getString("stream_adhan", null));
    }

    @Test public void aScheduledPrayerSoundsItsAdhan() throws Exception {
        page.configure("{\"voice\":\"makkah\",\"mode\":\"takbir\"}");
        page.audioStreams("{\"adhan\":\"ring\"}");
        long dhuhr = now + 30_000;
        // Four items: fajr a minute past, dhuhr 30 s ahead, asr with sound none, and a keyless
        // item 40 s ahead.
        page.schedule("[{\"t\":" + (now - 60_000) + ",\"n\":\"الفجر\",\"key\":\"fajr\"},{\"t\":" + dhuhr + ",\"n\":\"الظهر\",\"s\":\"takbir\",\"key\":\"dhuhr\"},"
            + "{\"t\":" + (now + 120_000) + ",\"n\":\"العصر\",\"s\":\"none\",\"key\":\"asr\"},{\"t\":" + (now + 40_000) + ",\"n\":\"المغرب\"}]");
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        // Only two alarms result: the past fajr and the silent asr get none, leaving dhuhr and the
        // keyless item.
        assertEquals(2, set.size());
        // The earliest pending item is reported as next, here dhuhr at now + 30 000 ms.
        assertEquals(dhuhr, new JSONObject(page.status()).getLong("next"));

        Intent start = fire("الظهر");
        assertEquals("الظهر", start.getStringExtra("n"));
        AdhanService service = adhan(start).get();
        // The clip follows the configured voice makkah and mode takbir.
        assertEquals(R.raw.makkah_takbir, shadowOf(service.mp).getSourceResId());
        // Stream ring, stored for adhan above, maps to the ringtone usage.
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, shadowOf(service.mp).getAudioAttributes().getUsage());
        assertTrue(service.mp.isPlaying());
        assertEquals("أذان صلاة الظهر", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The alarm history logs each step by name, from the service request to the audio start.
        assertTrue(page.alarmHistory().contains("service_requested"));
        assertTrue(page.alarmHistory().contains("audio_start=الظهر"));

        // An item without a key is known by its time.
        assertNotNull(fire("المغرب"));
    }

    @Test public void theReceiverSkipsRepeatsRemovedAndStaleAlarms() {
        // All four are due now; asr and asr4 are reminders, while asr2 and asr3 are adhans.
        page.schedule("[{\"t\":" + now + ",\"n\":\"العصر\",\"key\":\"asr\",\"kind\":\"reminder\"},{\"t\":" + now + ",\"n\":\"العصر\",\"key\":\"asr2\"},{\"t\":" + now + ",\"n\":\"العصر\",\"key\":\"asr3\"},{\"t\":" + now + ",\"n\":\"العصر\",\"key\":\"asr4\",\"kind\":\"reminder\"}]");
        assertNotNull(receive(now, "asr", "reminder"));
        // The same key, kind and time arriving a second time is not started again.
        assertNull(receive(now, "asr", "reminder"));
        assertTrue(page.alarmHistory().contains("duplicate_skipped"));
        // A key absent from the stored list is dropped as a cancelled setting.
        assertNull(receive(now, "isha", "adhan"));
        assertTrue(page.alarmHistory().contains("cancelled_setting_skipped"));

        // Six minutes late is too late for a reminder but not for an adhan; sixteen is too late for both.
        assertNull(receive(now - 6 * 60_000, "asr4", "reminder"));
        assertTrue(page.alarmHistory().contains("stale_alarm_skipped"));
        assertNotNull(receive(now - 6 * 60_000, "asr2", "adhan"));
        assertNull(receive(now - 16 * 60_000, "asr3", "adhan"));
        // Nor may one come more than a minute early.
        assertNull(receive(now + 2 * 60_000, "asr3", "adhan"));

        // A test alarm is in no list, and still sounds.
        page.test(5);
        Intent start = fire("اختبار");
        assertEquals("اختبار", start.getStringExtra("n"));
    }

    @Test public void theAdhanStopsFromThePageKeysAndItsNotification() {
        ServiceController<AdhanService> controller = ringing();
        AdhanService service = controller.get();
        // Notification id 7 is the one the ringing service posts; its first action pauses and its
        // second stops.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        // The action's saved intent is handed straight to onStartCommand, as the system would hand
        // it when the action is tapped.
        service.onStartCommand(shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(service.mp.isPlaying());
        // A PLAY action resumes the paused player.
        service.onStartCommand(new Intent(app, AdhanService.class).setAction("PLAY"), 0, 3);
        assertTrue(service.mp.isPlaying());
        service.onStartCommand(shadowOf(shown.actions[1].actionIntent).getSavedIntent(), 0, 4);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The page's stop request and a volume-down key in the activity each stop the service from
        // outside.
        page.stopAdhan();
        assertEquals(AdhanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(AdhanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void screenOffAndFaceDownStopItWhenSet() {
        page.configure("{\"screenStop\":false,\"flipStop\":true}");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the service starts so the service can find it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AdhanService service = ringing().get();
        // With screenStop off, the screen turning off leaves the adhan playing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A z reading of -9.6 means the phone lies face down. Holding it there 600 ms is not
        // enough, while 800 ms is, so the hold needed lies between the two.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.6f}).build());
        idle(600);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.6f}).build());
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(200);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.6f}).build());
        assertTrue(shadowOf(service).isStoppedBySelf());

        page.configure("{\"screenStop\":true,\"flipStop\":false}");
        AdhanService second = ringing().get();
        // With flipStop off, the new service registers no sensor listener.
        assertFalse(shadowOf(sensors).hasListener(second));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        assertTrue(shadowOf(second).isStoppedBySelf());
    }

    @Test public void afterARebootTheAlarmsAreSetAgain() {
        page.schedule("[{\"t\":" + (now + 60_000) + ",\"n\":\"الظهر\",\"key\":\"dhuhr\"},{\"t\":" + (now + 120_000) + ",\"n\":\"العصر\",\"key\":\"asr\"}]");
        page.dhikrReminder("{\"on\":true,\"minutes\":5}");
        page.prayerNotice("{\"on\":true,\"times\":[{\"t\":" + (now + 60_000) + ",\"n\":\"الظهر\"}]}");
        // A reboot clears every alarm.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) am.cancel(a.operation);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Boot-completed must set every kind again: the prayer alarms, the prayer notice and the
        // dhikr reminder.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        java.util.Map<String, Long> targets = new java.util.HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            targets.merge(shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName(), a.triggerAtTime, Long::sum);
        // (now + 60 000) + (now + 120 000) = 2·now + 180 000, so both prayer alarms are back at
        // their own times.
        assertEquals(2 * now + 180_000, (long) targets.get(".AlarmReceiver"));
        assertEquals(now + 60_000, (long) targets.get(".PrayerNotice"));
        // The reminder is timed from the moment of rescheduling, so it gets 5 s of slack.
        assertEquals(now + 5 * 60_000, targets.get(".DhikrReminder"), 5_000);
    }
}
