/*
 * Keeps the prayer alarm list as JSON in private preferences "a" and a rolling event log. It
 * schedules one AlarmManager alarm per future, non-silent item. scheduleNext cancels the request
 * codes saved under alarmIds, plus code 1, then registers codes 10000+index and saves them for the
 * next run. pending carries each item's extras to AlarmReceiver.
 */
package eg.qadi.mushaf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alarms {
 static SharedPreferences sp(Context c){return c.getSharedPreferences("a",Context.MODE_PRIVATE);}    
 /**
  * Copies at most the last 39 old entries and appends the new one, so the log caps at 40. With 40
  * stored, indices 1..39 are kept.
  */
 static void log(Context c,String event){try{JSONArray old=new JSONArray(sp(c).getString("history","[]"));JSONArray now=new JSONArray();for(int q=Math.max(0,old.length()-39);q<old.length();q++)now.put(old.get(q));now.put(new JSONObject().put("at",System.currentTimeMillis()).put("event",event));sp(c).edit().putString("history",now.toString()).apply();}catch(Exception ign){}}
 static void save(Context c,String list){sp(c).edit().putString("list",list).apply();}
 /**
  * Returns the earliest future time whose sound isn't "none", or 0 when there is none or parsing
  * fails.
  */
 static long next(Context c){try{JSONArray a=new JSONArray(sp(c).getString("list","[]"));long now=System.currentTimeMillis(),best=Long.MAX_VALUE;for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);long t=o.getLong("t");if(t>now&&!o.optString("s","adhan").equals("none"))best=Math.min(best,t);}return best==Long.MAX_VALUE?0:best;}catch(Exception e){return 0;}}
 /**
  * A null item gives a bare intent; it still matches for cancel, since PendingIntent matching
  * ignores extras.
  */
 static PendingIntent pending(Context c,int id,JSONObject o){Intent i=new Intent(c,AlarmReceiver.class);if(o!=null)i.putExtra("n",o.optString("n")).putExtra("s",o.optString("s","adhan")).putExtra("t",o.optLong("t")).putExtra("kind",o.optString("kind","adhan")).putExtra("key",key(o));return PendingIntent.getBroadcast(c,id,i,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
 /**
  * An item without a key is known by its time.
  */
 static String key(JSONObject o){return o.optString("key",String.valueOf(o.optLong("t")));}
 /**
  * A missing "s" reads as "" here, so it still counts as sounding. Request codes follow list
  * position, so reordering the list changes which code an item gets.
  */
 static void scheduleNext(Context c){AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);try{JSONArray old=new JSONArray(sp(c).getString("alarmIds","[]"));for(int q=0;q<old.length();q++)am.cancel(pending(c,old.getInt(q),null));am.cancel(pending(c,1,null));JSONArray a=new JSONArray(sp(c).getString("list","[]"));JSONArray ids=new JSONArray();long now=System.currentTimeMillis();int sched=0;for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);long t=o.optLong("t");boolean valid=t>now&&!o.optString("s").equals("none");if(valid){int rc=10000+i;set(c,t,pending(c,rc,o));ids.put(rc);sched++;}}sp(c).edit().putString("alarmIds",ids.toString()).apply();log(c,"scheduled="+sched+" next="+next(c)+" exact="+(Build.VERSION.SDK_INT<31||am.canScheduleExactAlarms()));}catch(Exception e){log(c,"schedule_error="+e.getClass().getSimpleName());}}
 /**
  * Without exact-alarm permission on API 31+, this falls back to an inexact alarm allowed while
  * idle; otherwise setAlarmClock shows MainActivity as the alarm's target.
  */
 static void set(Context c,long t,PendingIntent pi){AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);PendingIntent show=PendingIntent.getActivity(c,2,new Intent(c,MainActivity.class),PendingIntent.FLAG_IMMUTABLE);if(Build.VERSION.SDK_INT>=31&&!am.canScheduleExactAlarms())am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,t,pi);else am.setAlarmClock(new AlarmManager.AlarmClockInfo(t,show),pi);}
 /**
  * Any rc other than 9999 becomes 1, which scheduleNext also cancels; 9999 survives rescheduling.
  */
 static void setOne(Context c,long t,String n,String s,int rc){try{set(c,t,pending(c,rc!=9999?1:9999,new JSONObject().put("t",t).put("n",n).put("s",s).put("key","test:"+t).put("kind","test")));}catch(Exception e){log(c,"test_schedule_error");}}
}
