/*
 * Connects the page to the on-device speech recognizer, with no cloud path. connect() hands the
 * page one end of a message channel. Start and stop messages from the page drive the recognizer.
 * Recognizer callbacks go back as qadi-offline-speech window events that carry a type (status,
 * result or end) and text. The active flag gates callbacks, so nothing is reported after stop() or
 * after the final result.
 */
package eg.qadi.mushaf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONObject;

/** Capability-gated on-device speech. Nothing is sent to a cloud fallback. */
public final class OfflineSpeech implements RecognitionListener {
  Activity activity; WebView web; SpeechRecognizer recognizer; boolean active;
  public OfflineSpeech(Activity act, WebView w) { activity = act; web = w; }
  public void connect(String url) {
    Uri u = Uri.parse(url);
    // Only an https page on the one expected host gets the channel; for any other URL this returns
    // without creating a port.
    if (!"https".equals(u.getScheme()) || !"mushaf.example".equals(u.getHost())) return;
    WebMessagePort[] ports = web.createWebMessageChannel();
    ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback(){ @Override public void onMessage(WebMessagePort p, WebMessage m) {
      try { String action = new JSONObject(m.getData()).optString("action"); if ("start".equals(action)) start(); else if ("stop".equals(action)) stop(); } catch (Exception e) {}
    }});
    // The native side keeps port 0 and transfers port 1; the target origin limits delivery to that
    // origin.
    web.postWebMessage(new WebMessage("qadi-offline-speech", new WebMessagePort[]{ports[1]}), Uri.parse("https://mushaf.example"));
  }
  void event(String type, String text) {
    // JSONObject.toString yields an escaped object literal, so quotes in recognized text stay
    // inside the literal.
    try { JSONObject o = new JSONObject(); o.put("type", type); o.put("text", text); web.evaluateJavascript("window.dispatchEvent(new CustomEvent('qadi-offline-speech',{detail:" + o.toString() + "}))", null); } catch (Exception ignored) {}
  }
  void start() {
    // Any previous recognizer is torn down first, so at most one exists.
    stop();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)) { event("status", "التعرف المحلي غير متوفر على هذا الهاتف. لا نستخدم تعرفًا سحابيًا بديلًا."); return; }
    // Without the microphone permission, this call only asks for it (request code 91) and returns
    // without listening.
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 91); event("status", "اسمح بالميكروفون ثم اضغط ابدأ مرة أخرى."); return; }
    try {
      recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity); recognizer.setRecognitionListener(this);
      Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
      i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
      // active is set before listening starts, so early callbacks are not dropped.
      active = true; recognizer.startListening(i);
    } catch (Exception e) { event("status", "تعذر بدء التعرف المحلي. قد تحتاج حزمة اللغة العربية على الهاتف."); stop(); }
  }
  public void stop() { active = false; if (recognizer != null) { recognizer.cancel(); recognizer.destroy(); recognizer = null; } }
  @Override public void onReadyForSpeech(Bundle b) { event("status", "الميكروفون يستمع محليًا. اقرأ بوضوح؛ التتبع تجريبي ولا يفحص التشكيل أو التجويد."); }
  @Override public void onBeginningOfSpeech() {}
  @Override public void onRmsChanged(float rmsdB) {}
  @Override public void onBufferReceived(byte[] buffer) {}
  @Override public void onEndOfSpeech() {}
  /**
   * Only the top hypothesis is forwarded.
   */
  void result(Bundle b) { ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); if (r != null && !r.isEmpty()) event("result", r.get(0)); }
  /**
   * One-shot: the final result clears active and sends end, and listening does not restart.
   */
  @Override public void onResults(Bundle b) { if (!active) return; result(b); active = false; event("end", ""); }
  @Override public void onPartialResults(Bundle b) { if (active) result(b); }
  @Override public void onEvent(int eventType, Bundle params) {}
  /**
   * Each error is reported once, with its numeric code in the message.
   */
  @Override public void onError(int error) { if (!active) return; active = false; event("status", "تعذر التعرف المحلي (" + error + "). قد لا تتوفر العربية دون اتصال. لا تعتبر هذا خطأ في التلاوة."); }
}
