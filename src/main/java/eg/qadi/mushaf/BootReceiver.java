/*
 * On any broadcast it receives, reschedules the next alarm, refreshes the prayer notice and
 * re-arms the dhikr reminder.
 */
package eg.qadi.mushaf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    public void onReceive(Context c, Intent i) {
        Alarms.scheduleNext(c);
        PrayerNotice.refresh(c);
        DhikrReminder.schedule(c);
    }
}
