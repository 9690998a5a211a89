/*
 * Tests reading aloud: MainActivity starts DhammapadaService, the test builds that service from
 * the start intent, hands the shadow engine an init status, and then checks which texts were
 * spoken, in what order, and how the lists, notification, toasts and dialogs respond. The tests
 * step the main looper by hand because the shadow fires utterance callbacks there. The last test
 * checks TextToSpeechCompat on its own, from progress events to speak results. The After hook
 * destroys any service that launch built.
 */
package com.nortetra.dhammapada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import app.compat.TextToSpeechCompat;
import app.compat.UtteranceCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 10, read aloud: MainActivity starts DhammapadaService, whose engine is Robolectric's
 * TextToSpeech shadow (it fires onStart / onDone on the main looper for each utterance).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by launch and left null by a test that never launches, which stopService checks.
     */
    private ServiceController<DhammapadaService> service;
    private MainActivity activity;
    private TextToSpeech tts;

    /** Launches MainActivity, creates the service it started and lets the engine report status. */
    private void launch(int initStatus) {
        // Marks the US locale as available, so the shadow engine reports that language as
        // supported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Builds the service from the intent MainActivity actually started, with flags 0 and start
        // id 1.
        service = Robolectric.buildService(DhammapadaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calls the init listener directly with the chosen status: SUCCESS lets reading go ahead,
        // and ERROR leads to the install dialog.
        shadowOf(tts).getOnInitListener().onInit(initStatus);
        ShadowLooper.idleMainLooper();
    }

    private List<String> spoken() {
        return shadowOf(tts).getSpokenTextList();
    }

    /** The speak button of the notification the service shows now. */
    private View notificationButton() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 matches the foreground id checked in the first test, and its
        // RemoteViews are inflated into a throwaway FrameLayout so the button can be clicked like
        // a normal view.
        return shadowOf(nm).getNotification(1).contentView.apply(app, new FrameLayout(app)).findViewById(R.id.speak_button);
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void speakButtonReadsChapterInChainAndNotificationTogglesIt() {
        // The continuous setting makes reading go on to the next chapter or verse after a delay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tts_continuous", true).commit();
        launch(TextToSpeech.SUCCESS);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        View speak = activity.findViewById(R.id.speak_button);
        ListView verses = activity.findViewById(R.id.verse_list_view);
        shadowOf((ListView) activity.findViewById(R.id.chapter_list_view)).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, speak.getVisibility());

        speak.performClick();
        // Runs one main-looper task at a time, at most 50, until the first verse row is checked,
        // so reading is caught after the title and verse 1.
        for (int i = 0; i < 50 && !verses.isItemChecked(0); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Chapter title, then verse 1 with the pn.txt rule lamp -> lamp light; its row is checked.
        assertEquals(Arrays.asList("Chapter 2. Kasāto kaṇḍa", "Verse 1. A kind voice carries a bright lamp light."), spoken());
        assertTrue(verses.isItemChecked(0));

        speak.performClick(); // pressing again stops, and the chain does not go on
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(tts).isStopped());
        // Stopping adds no new utterances.
        assertEquals(2, spoken().size());

        notificationButton().performClick(); // the notification's button now sends SPEAK
        ShadowLooper.idleMainLooper();
        assertEquals("com.nortetra.dhammapada.es.action.SPEAK", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The notification restarts the chapter, which adds 13 utterances to the 2 already spoken.
        assertEquals(2 + 13, spoken().size()); // the title and all 12 verses
        assertEquals("Chapter 2. Kasāto kaṇḍa", spoken().get(2));
        // The last verse lands at index 2 + 13 - 1 = 14.
        assertEquals("Verse 13 to 14. A steady heart guards an honest word.\nNothing is lost.", spoken().get(14));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // "continuous": the next chapter after the delay
        // After the delay the following chapter's title is spoken at index 15.
        assertEquals("Chapter 3. Kariṇaḍha kaṇḍa", spoken().get(15));
    }

    @Test
    public void versePageSpeaksTitleThenTextAndShowsEngineErrors() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tts_continuous", true).commit();
        launch(TextToSpeech.SUCCESS);
        shadowOf((ListView) activity.findViewById(R.id.chapter_list_view)).performItemClick(1);
        shadowOf((ListView) activity.findViewById(R.id.verse_list_view)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.speak_button).performClick();
        ShadowLooper.idleMainLooper();
        // On the verse page only the title and the current verse are spoken.
        assertEquals(Arrays.asList("Chapter 2. Kasāto kaṇḍa", "Verse 1. A kind voice carries a bright lamp light.."), spoken());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // "continuous": the next verse after the delay
        // After the delay the next verse is read, at index 3.
        assertEquals("Verse 2. The open door shares a simple gift..", spoken().get(3));

        // A network error on an utterance is shown to the user as a toast.
        shadowOf(tts).getUtteranceProgressListener().onError("VC", TextToSpeech.ERROR_NETWORK);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.ttos_missing_both), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initFailureWithoutEngineOffersInstall() {
        launch(TextToSpeech.ERROR);
        // A failed init shows the not-installed dialog and hides the speak button.
        assertEquals(activity.getString(R.string.tts_not_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.speak_button).getVisibility());
    }

    @Test
    public void progressBridgeForwardsEventsAndSpeakReturnsEngineResult() {
        TextToSpeech engine = TextToSpeechCompat.create(app, status -> { });
        List<String> events = new ArrayList<>();
        // A dynamic proxy records each callback's method name and arguments, so the test can check
        // that every listener event reaches the matching method, with ERROR_NETWORK printed as -6.
        UtteranceCallback recorder = (UtteranceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UtteranceCallback.class}, (p, m, args) -> {
                    events.add(m.getName() + Arrays.toString(args));
                    return null;
                });
        TextToSpeechCompat.setUtteranceCallback(engine, recorder);
        UtteranceProgressListener listener = shadowOf(engine).getUtteranceProgressListener();
        listener.onDone("a");
        listener.onError("b", TextToSpeech.ERROR_NETWORK);
        listener.onStop("c", true);
        assertEquals(Arrays.asList("done[a]", "error[b, -6]", "stop[c, true]"), events);

        assertEquals(TextToSpeech.SUCCESS, TextToSpeechCompat.speak(engine, "x", TextToSpeech.QUEUE_ADD, "u"));
        TextToSpeechCompat.shutdown(engine);
        // speak returns the engine's result: SUCCESS while it runs, and ERROR once it has been
        // shut down.
        assertEquals(TextToSpeech.ERROR, TextToSpeechCompat.speak(engine, "x", TextToSpeech.QUEUE_ADD, "u"));
    }
}
