/*
 * Plays an adhan or pre-prayer reminder clip as a foreground service and stops on completion, on a
 * stop request, on screen-off or when the phone lies face down. onStartCommand handles the STOP,
 * PAUSE and PLAY actions first. Any other start builds the channel, the media session, the
 * foreground notification, the player, the one-second publish loop and the stop triggers. publish
 * pushes metadata, playback state and a rebuilt notification 7, and onDestroy tears all of it
 * down.
 */
package eg.qadi.mushaf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

public class AdhanService extends Service implements SensorEventListener {
 /**
  * prayer, voiceName and reminder are set on each start and read by notification and publish for
  * titles and text; reminder also picks the clip and the stream preference.
  */
 MediaPlayer mp; MediaSession session; SensorManager sm; String prayer="",voiceName=""; boolean reminder=false;
 Handler h=new Handler(Looper.getMainLooper());
 /**
  * Re-posts itself every 1000 ms so the session position and notification stay current;
  * onStartCommand removes it before running it, so only one chain is ever queued.
  */
 Runnable tick=new Runnable(){public void run(){publish();h.postDelayed(this,1000);}};
 /**
  * registered keeps the screen receiver to one registration per service instance; downAt holds the
  * elapsedRealtime when face-down began, with 0 meaning not face down.
  */
 BroadcastReceiver screen; boolean registered=false; long downAt=0;
 @Override public int onStartCommand(Intent i,int f,int id){
  if(i!=null&&"STOP".equals(i.getAction())){stopSelf();return START_NOT_STICKY;}
  String act=i==null?null:i.getAction();
  // These actions come from the notification buttons and only act on an existing player; errors
  // are swallowed and the service keeps running.
  if("PAUSE".equals(act)||"PLAY".equals(act)){ if(mp!=null)try{ if("PAUSE".equals(act))mp.pause();else mp.start(); publish();}catch(Exception ign){} return START_NOT_STICKY; }
  String n=i==null?"":i.getStringExtra("n"); String s=i==null?"adhan":i.getStringExtra("s");
  // A sound choice of "none" means a silent item, so nothing plays.
  if("none".equals(s)){stopSelf();return START_NOT_STICKY;}
  prayer=n==null?"":n; reminder="reminder".equals(i.getStringExtra("kind"));
  Alarms.log(this,"audio_start="+prayer+" kind="+(reminder?"reminder":"adhan"));
  // The channel has no sound, so posting or updating the notification never plays over the clip.
  if(Build.VERSION.SDK_INT>=26){NotificationChannel c=new NotificationChannel("adhan","الأذان",NotificationManager.IMPORTANCE_LOW);c.setSound(null,null);((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(c);}
  // Created once and reused by later starts. Media buttons toggle on key-down only, and a seek is
  // clamped to [0, duration]: a seek to 90000 on a 60000 ms clip lands at 60000.
  if(session==null){session=new MediaSession(this,"QadiAdhan");session.setCallback(new MediaSession.Callback(){public boolean onMediaButtonEvent(Intent it){KeyEvent ke=it.getParcelableExtra(Intent.EXTRA_KEY_EVENT);if(ke!=null&&ke.getAction()==KeyEvent.ACTION_DOWN&&(ke.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||ke.getKeyCode()==KeyEvent.KEYCODE_HEADSETHOOK)){if(mp!=null)transport(!mp.isPlaying());return true;}return super.onMediaButtonEvent(it);}public void onPause(){transport(false);}public void onPlay(){transport(true);}public void onStop(){stopSelf();}public void onSeekTo(long p){if(mp!=null){mp.seekTo((int)Math.max(0,Math.min(p,mp.getDuration())));publish();}}});session.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS|MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);session.setActive(true);}
  // Uses id 7, the same id publish re-notifies, so updates replace this notification.
  startForeground(7,notification(false));
  // A new start releases the current player, so a later alarm replaces the audio already playing.
  try{if(mp!=null)mp.release();
   // A reminder reads stream_pre and an adhan reads stream_adhan, both falling back to "volume"
   // and then "alarm".
   String stream=Alarms.sp(this).getString(reminder?"stream_pre":"stream_adhan",Alarms.sp(this).getString("volume","alarm"));int usage=AudioStreams.usage(stream);
   String voice=Alarms.sp(this).getString("voice","qadi"); voiceName=voice.equals("qadi")?"يوسف المنصور":voice.equals("makkah")?"أذان مكة":"أذان المدينة";
   // getIdentifier returns 0 for a missing name. For example, voice "makkah" with s "takbir" looks
   // up makkah_takbir, while a reminder uses reminder_salah or reminder_full.
   int rid=reminder?getResources().getIdentifier("reminder_salah".equals(s)?"reminder_salah":"reminder_full","raw",getPackageName()):getResources().getIdentifier(voice+("takbir".equals(s)?"_takbir":""),"raw",getPackageName());
   // When no matching clip exists, the generic takbir or adhan raw resource is used. The partial
   // wake lock keeps playback going with the screen off, and completion ends the service.
   mp=MediaPlayer.create(this,rid!=0?rid:getResources().getIdentifier("takbir".equals(s)?"takbir":"adhan","raw",getPackageName()),new AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),((AudioManager)getSystemService(AUDIO_SERVICE)).generateAudioSessionId());mp.setWakeMode(this,PowerManager.PARTIAL_WAKE_LOCK);mp.setOnCompletionListener((MediaPlayer p)->{Alarms.log(this,"audio_complete="+prayer);stopSelf();});mp.start();h.removeCallbacks(tick);tick.run();
   // screenStop is read on each screen-off, so changing the setting takes effect without a
   // restart.
   if(!registered){screen=new BroadcastReceiver(){public void onReceive(Context c,Intent in){if(Alarms.sp(c).getBoolean("screenStop",false))stopSelf();}};IntentFilter filter=new IntentFilter(Intent.ACTION_SCREEN_OFF);if(Build.VERSION.SDK_INT>=33)registerReceiver(screen,filter,RECEIVER_NOT_EXPORTED);else registerReceiver(screen,filter);registered=true;}
   // flipStop defaults to true. Any failure in this setup block stops the service.
   if(Alarms.sp(this).getBoolean("flipStop",true)){sm=(SensorManager)getSystemService(SENSOR_SERVICE);Sensor ac=sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);if(ac!=null)sm.registerListener(this,ac,SensorManager.SENSOR_DELAY_NORMAL);}
  }catch(Exception e){stopSelf();}return START_NOT_STICKY;}
 void transport(boolean play){if(mp==null)return;try{if(play)mp.start();else mp.pause();publish();}catch(Exception ig){}}
 PendingIntent action(String act,int rc){return PendingIntent.getService(this,rc,new Intent(this,AdhanService.class).setAction(act),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
 /**
  * The first button shows pause while playing and play otherwise. MediaStyle, with both buttons in
  * compact view, is added only once a session exists.
  */
 Notification notification(boolean playing){PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"adhan"):new Notification.Builder(this);b.setContentTitle((reminder?"تذكير قبل صلاة ":"أذان صلاة ")+prayer).setContentText(voiceName).setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentIntent(open).setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setOngoing(true).addAction(playing?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play,playing?"إيقاف مؤقت":"استكمال",action(playing?"PAUSE":"PLAY",0x48)).addAction(android.R.drawable.ic_menu_close_clear_cancel,"إنهاء الأذان",action("STOP",0x47));if(session!=null)b.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1));return b.build();}
 /**
  * Playback speed is reported as 1 while playing and 0 when paused, so controllers can extrapolate
  * the position between ticks.
  */
 void publish(){if(mp==null||session==null)return;try{boolean playing=mp.isPlaying();session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,(reminder?"تذكير قبل صلاة ":"أذان صلاة ")+prayer).putString(MediaMetadata.METADATA_KEY_ARTIST,voiceName).putLong(MediaMetadata.METADATA_KEY_DURATION,mp.getDuration()).build());session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_STOP|PlaybackState.ACTION_SEEK_TO).setState(playing?PlaybackState.STATE_PLAYING:PlaybackState.STATE_PAUSED,mp.getCurrentPosition(),playing?1f:0f).build());((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(7,notification(playing));}catch(Exception ign){}}
 // stop once the phone has lain face down for more than 700 ms
 @Override public void onSensorChanged(SensorEvent e){if(e.values[2]<-7){if(downAt==0)downAt=SystemClock.elapsedRealtime();if(SystemClock.elapsedRealtime()-downAt>700)stopSelf();}else downAt=0;}
 @Override public void onAccuracyChanged(Sensor s,int a){}
 /**
  * Stops the tick before releasing the player, so publish cannot run against a released player.
  */
 @Override public void onDestroy(){h.removeCallbacks(tick);if(session!=null){session.setActive(false);session.release();}if(mp!=null){mp.release();mp=null;}if(sm!=null)sm.unregisterListener(this);if(registered)try{unregisterReceiver(screen);}catch(Exception x){}stopForeground(true);super.onDestroy();}
 @Override public IBinder onBind(Intent i){return null;}
}
