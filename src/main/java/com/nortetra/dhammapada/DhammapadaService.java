/*
 * Keeps one text-to-speech engine in static fields, so activities can query languages and voices,
 * speak and stop through static methods whether or not they hold the service object. onCreate
 * publishes the instance, creates the notification channel and builder, then starts the engine,
 * which reports back through onInit. Only a successful init registers this service for utterance
 * events. Those events keep the speaking flag current and are passed on to the SpeechCallbacks set
 * with setCallback. updateNotification reuses the builder from showNotification to redraw the
 * notification with a speak or stop button, and onDestroy stops and shuts down the engine.
 */
package com.nortetra.dhammapada;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.RemoteViews;

import app.compat.InitCallback;
import app.compat.NotificationHelper;
import app.compat.TextToSpeechCompat;
import app.compat.UtteranceCallback;
import app.compat.VoiceInfo;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.SpeechCallbacks;
import app.resources.StringIds;
import app.resources.ViewIds;

import notification.NotificationChannel;
import notification.NotificationCompat;
import notification.NotificationManagerCompat;

import text.TextPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DhammapadaService extends Service implements UtteranceCallback, InitCallback {
    /**
     * Set in onCreate and cleared in onDestroy, so isRunning and getInstance report null whenever
     * no service object is alive.
     */
    private static DhammapadaService instance;
    /**
     * Shared by all the static methods, which check for null and fall back to null,
     * LANG_NOT_SUPPORTED, ERROR or no action while no engine exists, for example after
     * shutdownTts.
     */
    private static TextToSpeech tts;
    /**
     * Static, so one registered listener stays in place across service instances until setCallback
     * replaces it.
     */
    private static SpeechCallbacks callback;
    /**
     * Declared volatile because the engine's utterance callbacks and callers of speak and
     * isSpeaking may run on different threads.
     */
    private static volatile boolean speaking;
    /**
     * True only between a successful onInit and the next shutdownTts; updateNotification shows the
     * speak button only while it is set.
     */
    private static boolean ttsReady;
    private static int initStatus;
    /**
     * Created by showNotification on API 11 and above; updateNotification later changes only its
     * custom view and content intent.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    /**
     * Shared pager handed out by getTextPager. It is created once per process and kept across service
     * restarts because it is static.
     */
    private static TextPager textPager = new TextPager(4000);

    private static final Object lock = new Object();

    /**
     * Replaces the static engine reference. The new engine reports readiness later through
     * initCb.onInit, and until then ttsReady keeps its previous value.
     */
    public static void initTts(Context context, InitCallback initCb) {
        tts = TextToSpeechCompat.create(context, initCb);
    }

    /**
     * Returns null both when no engine exists and when the engine query throws, so callers must
     * handle null, as populateLanguages does.
     */
    public static Set getAvailableLanguages() {
        try {
            if (tts != null) {
                return TextToSpeechCompat.getLanguages(tts);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static DhammapadaService getInstance() {
        return instance;
    }

    public static PendingIntent createContentIntent(int notificationId, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notificationId", notificationId);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same
        // identity, so the new notificationId extra is the one delivered.
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static TextPager getTextPager() {
        return textPager;
    }

    public static VoiceInfo getDefaultVoice() {
        try {
            if (tts != null) {
                return TextToSpeechCompat.getVoice(tts);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the first voice whose name matches exactly and case-sensitively, or null when there
     * is no engine or no match. Unlike getVoices, exceptions from the engine are not caught here.
     */
    public static VoiceInfo findVoice(String voiceName) {
        if (tts != null) {
            List<VoiceInfo> voices = new ArrayList<>();
            TextToSpeechCompat.getVoices(tts, voices);
            for (VoiceInfo v: voices) {
                if (v.getName().equals(voiceName)) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Appends the engine's voices to the caller's list. When there is no engine, or the query
     * throws, the exception is swallowed and nothing is reported back.
     */
    public static void getVoices(List voices) {
        try {
            if (tts != null) {
                TextToSpeechCompat.getVoices(tts, voices);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Must run after notificationManager is set and instance is published, because it uses both;
     * onCreate keeps that order.
     */
    private void showNotification() {
        String channelId = "com.nortetra.dhammapada.es";
        int notificationId = 1;

        // Channels exist from API 26 (O) on. This channel has low importance and has the badge,
        // sound, lights and vibration turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel.NotificationChannelBuilder(channelId, NotificationManager.IMPORTANCE_LOW)
                    .setName(getString(StringIds.notificationTitle))
                    .setShowBadge(false)
                    .setSound(null, null)
                    .setLightsEnabled(false)
                    .setVibrationEnabled(false)
                    .setDescription(getString(StringIds.notificationTitle))
                    .build();
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification;
        PendingIntent contentIntent = createContentIntent(notificationId, getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keeping the builder in the field lets later updates reuse the title, icon, category
            // and channel instead of rebuilding them.
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentTitle(getString(StringIds.notificationTitle))
                    .setContentText(getString(StringIds.notificationText))
                    .setSmallIcon(DrawableIds.notificationIcon)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(contentIntent);

            notification = notificationBuilder.build();
        } else {
            // The pre-API 11 path uses the old Notification constructor and public fields, and
            // shows the text through a custom RemoteViews layout.
            RemoteViews contentView = new RemoteViews(getPackageName(), LayoutIds.notificationLayout);
            contentView.setTextViewText(ViewIds.notificationText, getString(StringIds.notificationText));
            notification = new Notification(DrawableIds.legacyNotificationIcon, getString(StringIds.notificationText), System.currentTimeMillis());
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;
        }

        NotificationHelper.notify(DhammapadaService.getInstance(), notificationId, notification);
    }

    /**
     * Passes the engine's availability code through, for example LANG_COUNTRY_AVAILABLE for a
     * supported language and country. Returns LANG_NOT_SUPPORTED when there is no engine or the
     * call throws.
     */
    public static int checkLanguage(Locale locale) {
        try {
            if (tts != null) {
                return TextToSpeechCompat.isLanguageAvailable(tts, locale);
            }
        } catch (Exception e) {
        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * The flag is cleared by done, error, stop and stopSpeaking. If the engine is gone, the
     * method reports false whatever the flag says.
     */
    public static boolean isSpeaking() {
        try {
            return tts != null && speaking;
        } catch (Exception e) {
        }
        return false;
    }

    public static void setCallback(SpeechCallbacks cb) {
        DhammapadaService.callback = cb;
    }

    /**
     * Returns the engine's result code, or LANG_NOT_SUPPORTED when there is no engine or the call
     * throws.
     */
    public static int setLanguage(Locale loc) {
        try {
            if (tts != null) {
                return TextToSpeechCompat.setLanguage(tts, loc);
            }
        } catch (Exception e) {
        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    /**
     * Returns TextToSpeech.ERROR when there is no engine; exceptions from the engine reach the
     * caller.
     */
    public static int setVoice(VoiceInfo voice) {
        if (tts != null) {
            return TextToSpeechCompat.setVoice(tts, voice);
        }
        return TextToSpeech.ERROR;
    }

    /**
     * Clearing the reference sends every later static call down its no-engine path until initTts
     * runs again.
     */
    public static void shutdownTts() {
        if (tts != null) {
            TextToSpeechCompat.shutdown(tts);
            ttsReady = false;
            DhammapadaService.tts = null;
        }
    }

    /**
     * Marks speaking only when the engine accepts the text. start sets the flag again once
     * playback begins.
     */
    public static int speak(String text, int queueMode, String utteranceId) {
        try {
            if (tts != null) {
                int ret = TextToSpeechCompat.speak(tts, text, queueMode, utteranceId);
                // Any result other than SUCCESS leaves the flag as it was, so a rejected request
                // does not clear it for an utterance that is already playing.
                if (ret == TextToSpeech.SUCCESS) {
                    speaking = true;
                }
                return ret;
            }
        } catch (Exception e) {
        }
        return TextToSpeech.ERROR;
    }

    /**
     * Clears the flag even when no engine exists, so isSpeaking returns false at once instead of
     * waiting for a stop callback.
     */
    public static void stopSpeaking() {
        if (tts != null) {
            TextToSpeechCompat.stop(tts);
        }
        speaking = false;
    }

    /**
     * The engine calls these methods after onInit registers this service as the utterance
     * callback. Each one forwards the utterance id to the registered SpeechCallbacks, if any.
     */
    @Override
    public void done(String utteranceId) {
        speaking = false;
        if (callback != null) {
            callback.onUtteranceDone(utteranceId);
        }
    }

    /**
     * Synthesis, range and audio events carry nothing this service tracks, so these overrides are
     * empty.
     */
    @Override
    public void beginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
    }

    @Override
    public void error(String utteranceId, int errorCode) {
        speaking = false;
        if (callback != null) {
            callback.onUtteranceError(utteranceId, errorCode);
        }
    }

    @Override
    public void start(String utteranceId) {
        speaking = true;
        if (callback != null) {
            callback.onUtteranceStarted(utteranceId);
        }
    }

    @Override
    public void rangeStart(String utteranceId, int start, int end, int frame) {
    }

    @Override
    public void stop(String utteranceId, boolean interrupted) {
        speaking = false;
        if (callback != null) {
            callback.onUtteranceStopped(utteranceId, interrupted);
        }
    }

    @Override
    public void audioAvailable(String utteranceId, byte[] audio) {
    }

    /**
     * speakState chooses the button. A value of 1 shows the stop icon and sends the STOP_SPEAK
     * broadcast; any other non-negative value shows the speak icon and sends SPEAK; a negative
     * value leaves the button as the layout defines it. With null or empty text the button is
     * hidden. On API 11 and above this needs notificationBuilder from showNotification. Any
     * exception is swallowed, so the previous notification stays on screen.
     */
    public void updateNotification(String text, int speakState, PendingIntent contentIntent) {
        int notificationId = 1;

        // Does nothing while notifications are turned off for the app.
        if (notificationManager.areNotificationsEnabled()) {
            try {
                RemoteViews contentView = new RemoteViews(getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? LayoutIds.notificationLayoutV24 : LayoutIds.notificationLayout);
                Notification notification;

                if (text != null && text.length() > 0) {
                    contentView.setTextViewText(ViewIds.notificationText, text);
                    if (ttsReady && speakState >= 0) {
                        contentView.setImageViewResource(ViewIds.speakButton, speakState == 1
                                ? DrawableIds.stopSpeakIcon : DrawableIds.speakIcon);
                        contentView.setViewVisibility(ViewIds.speakButton, View.VISIBLE);
                        Intent intent = new Intent(speakState == 1 ? "com.nortetra.dhammapada.es.action.STOP_SPEAK"
                                : "com.nortetra.dhammapada.es.action.SPEAK");
                        // setPackage keeps the broadcast inside this app. Request code 115 with
                        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent instead of
                        // creating a new one on every update.
                        intent.setPackage(getPackageName());
                        PendingIntent ttsPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 115, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        contentView.setOnClickPendingIntent(ViewIds.speakButton, ttsPendingIntent);
                    }
                } else {
                    contentView.setViewVisibility(ViewIds.speakButton, View.INVISIBLE);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    notificationBuilder.setCustomContentView(contentView);
                    notificationBuilder.setContentIntent(contentIntent);
                    notification = notificationBuilder.build();
                } else {
                    notification = new Notification(DrawableIds.legacyNotificationIcon, text, System.currentTimeMillis());
                    notification.contentView = contentView;
                    notification.contentIntent = contentIntent;
                }

                // Posts under id 1, the same id that showNotification passes, so the earlier
                // notification is replaced rather than duplicated.
                notificationManager.notify(notificationId, notification);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before showNotification, which posts through getInstance().
        instance = this;

        Context context = getApplicationContext();
        notificationManager = NotificationManagerCompat.from(context);

        showNotification();
        // Passing this service as the InitCallback sends the engine's readiness to onInit below.
        DhammapadaService.initTts(this, this);
    }

    @Override
    public void onDestroy() {
        // Stops playback before shutdown; shutdownTts also clears ttsReady and the static
        // reference.
        if (tts != null) {
            TextToSpeechCompat.stop(tts);
            DhammapadaService.shutdownTts();
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        DhammapadaService.initStatus = status;
        // The utterance callback is registered only on success, so after a failed init the start,
        // done, error and stop handlers here are never set up.
        ttsReady = status == TextToSpeech.SUCCESS;

        if (ttsReady && tts != null) {
            TextToSpeechCompat.setUtteranceCallback(tts, this);
        }

        if (callback != null) {
            try {
                // Exceptions thrown by the listener are swallowed so they cannot escape the
                // engine's init callback.
                callback.onTtsInit(status);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // START_STICKY asks the system to recreate the service after it kills it. The intent is
        // never read, so the null intent passed on such a restart is never dereferenced.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops the service when the user removes the app's task; onDestroy then shuts down the
        // engine.
        stopSelf();
    }
}
