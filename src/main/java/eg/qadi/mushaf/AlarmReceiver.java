package eg.qadi.mushaf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;

public class AlarmReceiver extends BroadcastReceiver {
 @Override public void onReceive(Context c, Intent i) {
  // lag is positive when the alarm arrives late.
  long due=i.getLongExtra("t",0),lag=System.currentTimeMillis()-due;String key=i.getStringExtra("key");String itemKind=i.getStringExtra("kind");
  Alarms.log(c,"received="+itemKind+" name="+i.getStringExtra("n")+" lateMs="+lag);
  // An alarm without a due time is not played, only used to reschedule.
  if(due==0){Alarms.log(c,"legacy_alarm_no_time");Alarms.scheduleNext(c);return;}
  if(key!=null&&Alarms.sp(c).getBoolean("fired:"+key,false)){Alarms.log(c,"duplicate_skipped");return;}
  boolean keep="test".equals(itemKind);
  // Only alarms still in the saved list may sound, so removed settings stay silent; test alarms
  // are always kept. Items are known by Alarms.key, as their alarms are.
  try{JSONArray all=new JSONArray(Alarms.sp(c).getString("list","[]"));for(int q=0;q<all.length();q++)if(Alarms.key(all.getJSONObject(q)).equals(key))keep=true;}
  catch(Exception ign){}
  if(!keep){Alarms.log(c,"cancelled_setting_skipped");return;}
  // skip alarms more than a minute early or later than the tolerance
  long tolerance="reminder".equals(itemKind)?5L*60*1000:15L*60*1000;
  // Example: 6 minutes late (360000 ms) skips a reminder but still plays an adhan.
  if(lag<-60000||lag>tolerance){Alarms.log(c,"stale_alarm_skipped");return;}
  // Marked before starting the service, so a repeat delivery of the same key is skipped even if
  // the start fails.
  if(key!=null)Alarms.sp(c).edit().putBoolean("fired:"+key,true).apply();
  Intent s=new Intent(c,AdhanService.class).putExtra("n",i.getStringExtra("n")).putExtra("s",i.getStringExtra("s")).putExtra("kind",itemKind);
  try{if(Build.VERSION.SDK_INT>=26)c.startForegroundService(s);else c.startService(s);Alarms.log(c,"service_requested");}
  catch(Exception e){Alarms.log(c,"service_error="+e.getClass().getSimpleName());}
 }
}
