/*
 * Maps a stored stream name to an AudioAttributes usage constant, treating any unknown or null
 * name as alarm.
 */
package eg.qadi.mushaf;

import android.media.AudioAttributes;

public final class AudioStreams {
    public static String valid(String stream) {
        // Calling equals on the literal keeps a null argument safe; null or unrecognised names
        // become alarm.
        return "media".equals(stream) || "ring".equals(stream) || "notification".equals(stream) || "alarm".equals(stream) ? stream : "alarm";
    }
    public static int usage(String stream) {
        String value = valid(stream);
        if (value.equals("media")) return AudioAttributes.USAGE_MEDIA;
        if (value.equals("ring")) return AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
        if (value.equals("notification")) return AudioAttributes.USAGE_NOTIFICATION;
        return AudioAttributes.USAGE_ALARM;
    }
}
