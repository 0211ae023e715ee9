/*
 * Decides whether the notice counts up from the last prayer or down to the next, and when that
 * switches; the window is clamped to 30–180 minutes.
 */
package eg.qadi.mushaf;

/** Pure counter policy, kept separate from Android notification objects. */
public final class PrayerCounterModel {
  public static boolean elapsed(long now, long prayerAt, int windowMinutes) {
    return prayerAt > 0 && now < prayerAt + Math.max(30, Math.min(180, windowMinutes)) * 60000L;
  }
  public static long transition(long now, long prayerAt, long nextPrayerAt, int windowMinutes) {
    return elapsed(now, prayerAt, windowMinutes) ? Math.min(prayerAt + Math.max(30, Math.min(180, windowMinutes)) * 60000L, nextPrayerAt) : nextPrayerAt;
  }
}
