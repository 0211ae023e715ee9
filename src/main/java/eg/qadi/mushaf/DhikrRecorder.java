/*
 * Records up to one minute of microphone audio as AAC in MP4 into a temp file, then copies it to a
 * fixed file and marks it as the user's own dhikr sound. Progress and results are written as text
 * under dhikrRecordStatus in shared preferences. start, stop and cancel share the recorder field,
 * which is non-null only while recording.
 */
package eg.qadi.mushaf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

public class DhikrRecorder {
    Activity activity;
    MediaRecorder recorder;
    android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    DhikrRecorder(Activity activity) { this.activity = activity; }
    void status(String message) { Alarms.sp(activity).edit().putString("dhikrRecordStatus", message).apply(); }
    java.io.File saved() { return new java.io.File(activity.getFilesDir(), "dhikr-own.m4a"); }
    java.io.File temp() { return new java.io.File(activity.getFilesDir(), "dhikr-temp.m4a"); }
    void start() {
        if (recorder != null) return;
        // Without permission it requests it with code 92 and returns, so the user must press
        // record again after granting.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 92); status("اسمح بالميكروفون ثم اضغط تسجيل مرة أخرى"); return; }
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(192000);
            recorder.setAudioSamplingRate(48000);
            recorder.setOutputFile(temp().getAbsolutePath());
            recorder.setMaxDuration(60000);
            // Both this listener and the delayed post below stop at 60 seconds; stop's null check
            // makes whichever comes second do nothing.
            recorder.setOnInfoListener((r, what, extra) -> { if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stop(); });
            recorder.prepare(); recorder.start();
            status("يجري التسجيل، اضغط إيقاف وحفظ عند الانتهاء");
            handler.postDelayed(this::stop, 60000);
        } catch (Exception e) { cancel(); status("تعذر التسجيل. راجع إذن الميكروفون"); }
    }
    void stop() {
        if (recorder == null) return;
        // Removes the pending timeout so it cannot fire into a later recording.
        handler.removeCallbacksAndMessages(null);
        boolean success = false;
        // MediaRecorder.stop throws when no valid audio was captured, which is treated as a failed
        // recording.
        try { recorder.stop(); success = true; } catch (Exception ignored) {}
        recorder.release(); recorder = null;
        // A temp file of 1000 bytes or less is treated as too short and discarded.
        if (success && temp().length() > 1000) {
            try {
                try (java.io.FileInputStream in = new java.io.FileInputStream(temp()); java.io.FileOutputStream out = new java.io.FileOutputStream(saved())) { byte[] buffer = new byte[8192]; int length; while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length); }
                temp().delete(); Alarms.sp(activity).edit().putBoolean("dhikrOwn", true).apply(); status("تم حفظ تسجيلك واختياره للتذكير");
            }
            catch (Exception e) { status("تعذر حفظ التسجيل"); }
        } else { temp().delete(); status("التسجيل قصير جدًا، حاول مرة أخرى"); }
    }
    /**
     * Used when setup fails: releases the recorder and discards the temp file without touching the
     * saved recording.
     */
    void cancel() { handler.removeCallbacksAndMessages(null); if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} recorder.release(); recorder = null; } temp().delete(); }
}
