/*
 * Mirrors the page's audio player into an Android media session and media notification, and routes
 * controls back into the page. The page reports its state through state(), which starts this
 * service with a "state" intent. onStartCommand then updates the session metadata, playback state,
 * notification and audio focus. Buttons, headset keys, focus loss and the noisy broadcast all end
 * in command(), which runs a script on the WebView saved by bind(). Until bind() has run, commands
 * are dropped.
 */
package eg.qadi.mushaf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.json.JSONObject;

/** Android media-session controls for audio played in the bound WebView. */
public class MediaControlService extends Service {
  static final String CHANNEL = "qadi-media";
  static WebView owner;
  /**
   * Running instance, set in onCreate and cleared in onDestroy; state() reads it to choose between
   * a plain start and a foreground start.
   */
  static MediaControlService live;
  static Class<?> ownerActivity = MainActivity.class;
  MediaSession session;
  AudioManager am;
  String title = "", artist = "";
  boolean playing; long position, duration;

  /**
   * Negative focus changes are losses (permanent, transient or duckable), so any of them pauses
   * the page.
   */
  AudioManager.OnAudioFocusChangeListener focus = f -> { if (f < 0) command("pause", 0); };

  public static void bind(WebView w) {
    owner = w;
    // Remembers the hosting activity's class so a tap on the notification reopens it; a
    // non-activity context keeps the previous class.
    if (w.getContext() instanceof Activity) ownerActivity = w.getContext().getClass();
  }
  public static void state(Context c, String json) {
    try {
      JSONObject o = new JSONObject(json);
      // With no running service, a paused report is dropped, so a stop never creates a service
      // just to show a paused notification.
      if (live == null && !o.optBoolean("playing")) return;
      Intent it = new Intent(c, MediaControlService.class).setAction("state").putExtra("json", json);
      // On API 26 and up a fresh start must be a foreground start; onStartCommand meets that by
      // calling startForeground on every state update.
      if (Build.VERSION.SDK_INT >= 26 && live == null) c.startForegroundService(it);
      else c.startService(it);
    } catch (Exception e) {}
  }

  @Override public void onCreate() {
    super.onCreate(); live = this;
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED);
    else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    am = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) { NotificationChannel ch = new NotificationChannel(CHANNEL, "الاستماع للقرآن والدروس", NotificationManager.IMPORTANCE_LOW); ch.setSound(null, null); ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch); }
    session = new MediaSession(this, "QadiAudio");
    session.setCallback(new MediaSession.Callback(){
      @Override public boolean onMediaButtonEvent(Intent intent) {
        KeyEvent k = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down is handled, so the matching up event does not toggle a second time; the
        // toggle uses the last state the page reported.
        if (k != null && k.getAction() == KeyEvent.ACTION_DOWN) {
          int c = k.getKeyCode();
          if (c == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || c == KeyEvent.KEYCODE_HEADSETHOOK) {
            command(playing ? "pause" : "play", 0); return true;
          }
        }
        // Other keys go to the default dispatch, which calls the transport callbacks below.
        return super.onMediaButtonEvent(intent);
      }
      @Override public void onPlay() { command("play", 0); }
      @Override public void onPause() { command("pause", 0); }
      @Override public void onStop() { command("pause", 0); }
      @Override public void onSkipToNext() { command("next", 0); }
      @Override public void onSkipToPrevious() { command("previous", 0); }
      // The page takes seconds: a seek to 90500 ms is sent as 90.5.
      @Override public void onSeekTo(long positionMs) { command("seek", positionMs / 1000.0); }
    });
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    session.setActive(true);
  }

  BroadcastReceiver noisy = new BroadcastReceiver(){ @Override public void onReceive(Context c, Intent i) { command("pause", 0); } };

  void command(String name, double value) {
    if (owner == null) return;
    // WebView calls belong on the main thread, so the script is posted there. The window.QadiMedia
    // guard makes the call do nothing when the page has not defined the handler.
    new Handler(Looper.getMainLooper()).post(() -> owner.evaluateJavascript("window.QadiMedia&&QadiMedia.command(" + JSONObject.quote(name) + "," + value + ")", null));
  }
  /**
   * Notification buttons target this service with the command as the intent action; onStartCommand
   * forwards any non-state action to command().
   */
  PendingIntent action(String a, int req) { return PendingIntent.getService(this, req, new Intent(this, MediaControlService.class).setAction(a), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }

  Notification notification() {
    Intent open = new Intent(this, ownerActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    // Ongoing only while playing, so a paused notification can be swiped away; the middle action
    // flips between pause and play.
    b.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText(artist).setContentIntent(PendingIntent.getActivity(this, 8, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
      .setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setOngoing(playing)
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "السابق", action("previous", 1)).build())
      .addAction(new Notification.Action.Builder(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "إيقاف مؤقت" : "استكمال", action(playing ? "pause" : "play", 2)).build())
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "التالي", action("next", 3)).build())
      .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2));
    return b.build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    if (intent == null) return START_NOT_STICKY;
    if ("state".equals(intent.getAction())) {
      try {
        // old keeps the previous state, so audio focus changes only on a transition; malformed
        // JSON stops the service.
        JSONObject o = new JSONObject(intent.getStringExtra("json")); boolean old = playing; playing = o.optBoolean("playing");
        // Page times are seconds, so 12.5 becomes 12500 ms; a missing number reads as NaN, which
        // the long cast turns into 0.
        title = o.optString("title"); artist = o.optString("artist"); position = (long)(o.optDouble("position") * 1000); duration = (long)(o.optDouble("duration") * 1000);
        session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist).putLong(MediaMetadata.METADATA_KEY_DURATION, duration).build());
        // Speed is 0 while paused so controllers do not advance the position; otherwise rate
        // defaults to 1.
        session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_STOP|PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_SEEK_TO|PlaybackState.ACTION_PLAY_PAUSE).setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position, playing ? (float)o.optDouble("rate", 1) : 0).build());
        // Every update re-enters the foreground as a foreground start requires; when paused the
        // service leaves the foreground but keeps the notification.
        startForeground(107, notification()); if (!playing) stopForeground(false);
        if (playing && !old) am.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (!playing && old) am.abandonAudioFocus(focus);
      } catch (Exception e) { stopSelf(); }
    } else command(intent.getAction(), 0);
    return START_NOT_STICKY;
  }
  /**
   * Clearing live makes the next playing report start the service in the foreground again.
   */
  @Override public void onDestroy() { live = null; try { unregisterReceiver(noisy); } catch (Exception e) {} am.abandonAudioFocus(focus); if (session != null) { session.setActive(false); session.release(); } super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
