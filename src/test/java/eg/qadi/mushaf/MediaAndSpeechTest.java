/*
 * Drives MainActivity and LessonsActivity under Robolectric and checks the two message channels
 * each page gets when it finishes loading: the first carries media state to MediaControlService,
 * the second carries speech requests. Messages are posted on the page's end of a port, and the
 * main looper is idled so the app's handlers run. Replies are then read back as the last
 * JavaScript evaluated in the WebView. Because Robolectric records service starts without running
 * them, play builds the service from the recorded intent by hand.
 */
package eg.qadi.mushaf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The page's media controls (from either WebView) and on-device speech, through their ports. */
@RunWith(RobolectricTestRunner.class)
public class MediaAndSpeechTest {
    /**
     * The Robolectric application, which records started services and holds the granted or denied
     * permissions.
     */
    Application app;

    @Before public void reset() {
        app = RuntimeEnvironment.getApplication();
        // A static field, cleared so that a service left by an earlier test does not carry over
        // into this one.
        MediaControlService.live = null;
    }

    /** Finishes loading the page and returns the ports it was handed, in the order they came. */
    static List<RoboWebMessagePort[]> load(WebView web) {
        // Replaying onPageFinished with the URL the activity loaded is what makes it create its
        // ports; each created entry is a pair, and the tests post on element [1], the page's end.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return shadowOf(web).getCreatedPorts();
    }
    /**
     * Idling first lets posted evaluateJavascript calls run, so the script read back is the reply
     * to the step just taken.
     */
    String lastScript(WebView web) { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(web).getLastEvaluatedJavascript(); }

    /** Sends a media state as the page would and starts the service as Android would. */
    ServiceController<MediaControlService> play(RoboWebMessagePort pagePort) {
        // Position and duration are in seconds; the service stores milliseconds, so 12.5 becomes
        // 12500.
        pagePort.postMessage(new WebMessage("{\"playing\":true,\"title\":\"سورة البقرة\",\"artist\":\"الدرس الأول\",\"position\":12.5,\"duration\":300}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the intent off the queue of recorded starts, failing with a null pointer if the
        // message started nothing.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MediaControlService.class.getName(), start.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and startId 1, as the system would
        // for the first start.
        return Robolectric.buildService(MediaControlService.class, start).create().startCommand(0, 1);
    }

    @Test public void pageMediaGetsTheNotificationAndItsCommandsGoBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Entry 0 is the media channel; the speech tests use entry 1.
        ServiceController<MediaControlService> controller = play(load(activity.webView).get(0)[1]);
        MediaControlService service = controller.get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("سورة البقرة", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("الدرس الأول", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(12500, service.position);

        // The third notification action is expected to be "next"; its saved intent is delivered
        // straight to onStartCommand, as a tap would, with a new startId.
        Intent next = shadowOf(shown.actions[2].actionIntent).getSavedIntent();
        service.onStartCommand(next, 0, 2);
        assertEquals("window.QadiMedia&&QadiMedia.command(\"next\",0.0)", lastScript(activity.webView));
        // The service reacts to this broadcast, sent for example when headphones are unplugged, by
        // telling the page to pause.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals("window.QadiMedia&&QadiMedia.command(\"pause\",0.0)", lastScript(activity.webView));
        // Destroying the service stops it from outliving the test.
        controller.destroy();
    }

    @Test public void lessonsShowInTheirOwnWebViewAndOwnTheirMedia() {
        LessonsActivity lessons = Robolectric.buildActivity(LessonsActivity.class).setup().get();
        assertEquals("https://mushaf.example/lessons", shadowOf(lessons.webView).getLastLoadedUrl());
        MediaControlService service = play(load(lessons.webView).get(0)[1]).get();
        // The static owner is the WebView whose page sent the state, so commands go back to the
        // lessons page and not to the main one.
        assertSame(lessons.webView, MediaControlService.owner);
        // The notification's tap intent must reopen the activity that owns the media.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(LessonsActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test public void speechRunsOnDeviceAndAnswersThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Entry 1 is the speech channel.
        RoboWebMessagePort pagePort = load(activity.webView).get(1)[1];
        pagePort.postMessage(new WebMessage("{\"action\":\"start\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent asked = shadowOf(recognizer).getLastRecognizerIntent();
        assertEquals("ar-EG", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("الحمد لله")));
        // A partial result reaches the page as a "result" event that carries the recognized text.
        shadowOf(recognizer).triggerOnPartialResults(results);
        String partial = lastScript(activity.webView);
        assertTrue(partial.startsWith("window.dispatchEvent(new CustomEvent('qadi-offline-speech'"));
        assertTrue(partial.contains("\"type\":\"result\"") && partial.contains("الحمد لله"));
        // Final results are reported as an "end" event.
        shadowOf(recognizer).triggerOnResults(results);
        assertTrue(lastScript(activity.webView).contains("\"type\":\"end\""));

        // A device without on-device recognition gets a status saying so.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        // There is no idle here because lastScript idles before it reads.
        pagePort.postMessage(new WebMessage("{\"action\":\"start\"}"));
        assertTrue(lastScript(activity.webView).contains("التعرف المحلي غير متوفر"));
    }

    @Test public void speechAsksForTheMicrophoneFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        load(activity.webView).get(1)[1].postMessage(new WebMessage("{\"action\":\"start\"}"));
        assertTrue(lastScript(activity.webView).contains("اسمح بالميكروفون"));
        // The cast selects the Activity shadow, which records permission requests.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf((Activity) activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void pagesOnOtherHostsGetNoPort() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ports are handed out only for https pages on the app's own host: another host gets none,
        // and the same host over plain http gets none.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://other.example/");
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "http://mushaf.example/");
        assertTrue(shadowOf(activity.webView).getCreatedPorts().isEmpty());
    }
}
