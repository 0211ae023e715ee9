/*
 * Checks the prayer counter notification, the repeating dhikr reminder with the clip its voice
 * service picks, and recording an own dhikr voice, all through the page bridge. Raw resource clips
 * are told apart by their start offset in the package. The transform set up before each test turns
 * that offset into a data source name. The counter cases compare the notification's title, base
 * time, count direction and PrayerNotice alarm against offsets from now.
 */
package eg.qadi.mushaf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The prayer counter, the dhikr reminder and its voice, and recording an own dhikr voice. */
@RunWith(RobolectricTestRunner.class)
public class CounterAndDhikrTest {
    static final long MINUTE = 60_000;
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity.Bridge page;
    long now;

    @Before public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // A clip read from the app's resources is known by where it starts in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = (MainActivity.Bridge) shadowOf(controller.get().webView).getJavascriptInterface("Native");
        now = System.currentTimeMillis();
    }
    ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }
    /**
     * Finds the one alarm aimed at a given receiver or service class; it fails if there are two
     * and returns null if there are none.
     */
    ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> target) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (target.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) { assertNull(found); found = a; }
        return found;
    }
    Notification counter() { return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PrayerNotice.ID); }
    /** Shows the counter for a prayer at now + last and the next at now + 2 h, and checks which way it counts. */
    void counts(long last, int window, String title, long wake) {
        page.prayerNotice("{\"on\":true,\"switchMinutes\":" + window + ",\"times\":[{\"t\":" + (now + last) + ",\"n\":\"الظهر\"},{\"t\":" + (now + 120 * MINUTE) + ",\"n\":\"العصر\"}]}");
        Notification shown = counter();
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
        // Titles that count up begin with this word; any other title counts down.
        boolean up = title.startsWith("مضى");
        // Counting up runs from the past prayer, and counting down runs toward the next prayer at
        // +120 min.
        assertEquals(now + (up ? last : 120 * MINUTE), shown.when);
        assertEquals(!up, shown.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals(now + wake, alarmFor(PrayerNotice.class).triggerAtTime);
    }
    /**
     * The offset at which a raw clip starts in the package, matching the name the transform gives
     * it.
     */
    long rawStart(int id) throws Exception { try (var fd = app.getResources().openRawResourceFd(id)) { return fd.getStartOffset(); } }
    DataSource played(Intent start) {
        // Builds a fresh service per call, so each call picks its clip from the settings at that
        // moment.
        return shadowOf(Robolectric.buildService(DhikrVoiceService.class, start).create().startCommand(0, 1).get().player).getDataSource();
    }

    @Test public void theCounterCountsUpInsideTheWindowThenDownToTheNextPrayer() {
        // Prayer 20 min ago, window 60: it counts up and wakes at -20 + 60 = +40 min to switch.
        counts(-20 * MINUTE, 60, "مضى على صلاة الظهر", 40 * MINUTE);
        // 90 min ago is past a 60 min window, so it counts down and wakes at the next prayer.
        counts(-90 * MINUTE, 60, "المتبقي لصلاة العصر", 120 * MINUTE);
        // The window is clamped to 30..180 minutes.
        counts(-20 * MINUTE, 5, "مضى على صلاة الظهر", 10 * MINUTE);
        counts(-190 * MINUTE, 240, "المتبقي لصلاة العصر", 120 * MINUTE);
        // A window that outlasts the gap to the next prayer ends at that prayer's athan.
        counts(-20 * MINUTE, 180, "مضى على صلاة الظهر", 120 * MINUTE);

        // With no upcoming prayer, the notice asks for the app to be opened and sets no wake
        // alarm.
        page.prayerNotice("{\"on\":true,\"times\":[{\"t\":" + (now - MINUTE) + ",\"n\":\"الظهر\"}]}");
        assertEquals("افتح المصحف لتجديد مواعيد الصلاة", counter().extras.getString(Notification.EXTRA_TITLE));
        assertNull(alarmFor(PrayerNotice.class));
        // Turning it off removes the notification.
        page.prayerNotice("{\"on\":false}");
        assertNull(counter());
    }

    @Test public void theDhikrReminderRepeatsAndPlaysItsClip() throws Exception {
        page.dhikrReminder("{\"on\":true,\"minutes\":15}");
        // Allows 5 s because the time is taken from the clock when scheduling.
        assertEquals(now + 15 * MINUTE, alarmFor(DhikrReminder.class).triggerAtTime, 5_000);
        ShadowAlarmManager.ScheduledAlarm first = alarmFor(DhikrReminder.class);
        alarms().fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing schedules a new alarm, so the reminder repeats.
        assertNotSame(first, alarmFor(DhikrReminder.class));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DhikrVoiceService.class.getName(), start.getComponent().getClassName());
        // Own is chosen by default; with no recording the bundled dhikr_qadi plays.
        assertEquals(DataSource.toDataSource("raw@" + rawStart(R.raw.dhikr_qadi)), played(start));
        assertEquals("تم تشغيل المقطع المحفوظ", page.dhikrStatus());
        File own = new File(app.getFilesDir(), "dhikr-own.m4a");
        // An own recording of 2000 bytes now exists and, being chosen, is the one played.
        Files.write(own.toPath(), new byte[2000]);
        assertEquals(DataSource.toDataSource(own.getAbsolutePath()), played(start));
        // Turning the recording off falls back to dhikr_default, not dhikr_qadi.
        page.useDhikrRecording(false);
        assertEquals(DataSource.toDataSource("raw@" + rawStart(R.raw.dhikr_default)), played(start));

        page.dhikrReminder("{\"on\":true,\"minutes\":7}");
        // 7 minutes is not kept as asked: the alarm lands about 10 minutes ahead.
        assertEquals(now + 10 * MINUTE, alarmFor(DhikrReminder.class).triggerAtTime, 5_000);
        // While other music plays, a test reminder starts no service and says why.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        page.testDhikr();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("تم تخطي التذكير لأن صوتًا آخر يعمل", page.dhikrStatus());

        page.dhikrReminder("{\"on\":false}");
        assertNull(alarmFor(DhikrReminder.class));
        // Turning the reminder off cancels its alarm and stops any voice still playing.
        assertEquals(DhikrVoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void anOwnVoiceIsRecordedKeptAndChosen() throws Exception {
        File take = new File(app.getFilesDir(), "dhikr-temp.m4a"), saved = new File(app.getFilesDir(), "dhikr-own.m4a");
        // Without the microphone permission, recording asks for it and reports that the user
        // should tap record again.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        page.recordDhikr();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        assertEquals("اسمح بالميكروفون ثم اضغط تسجيل مرة أخرى", page.dhikrRecordingStatus());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.useDhikrRecording(false);
        page.recordDhikr();
        assertEquals("يجري التسجيل، اضغط إيقاف وحفظ عند الانتهاء", page.dhikrRecordingStatus());
        // The take file is written by hand to give it a known length.
        Files.write(take.toPath(), new byte[1500]);
        page.saveDhikrRecording();
        // Saving moves the take into dhikr-own.m4a and selects it.
        assertEquals(1500, saved.length());
        assertFalse(take.exists());
        assertTrue(page.usingDhikrRecording());
        assertTrue(page.hasDhikrRecording());

        page.useDhikrRecording(false);
        page.recordDhikr();
        Files.write(take.toPath(), new byte[1000]);
        page.saveDhikrRecording();
        // 1000 bytes is rejected and 1500 accepted, so the minimum lies between them. The earlier
        // recording and the off choice both stay.
        assertEquals("التسجيل قصير جدًا، حاول مرة أخرى", page.dhikrRecordingStatus());
        assertEquals(1500, saved.length());
        assertFalse(page.usingDhikrRecording());

        // Leaving the screen cancels a take.
        page.recordDhikr();
        Files.write(take.toPath(), new byte[3000]);
        controller.pause();
        // Pausing releases the recorder and deletes the take, leaving the saved recording.
        assertNull(controller.get().dhikrRecorder.recorder);
        assertFalse(take.exists());
        assertEquals(1500, saved.length());
    }
}
