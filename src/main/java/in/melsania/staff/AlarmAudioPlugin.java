/*
 * Plays alarm clips and reads announcements on the Android alarm stream for the web layer, each
 * with a one-minute cut-off. play checks its input on the calling thread and then hands over to
 * the main thread. There, start builds a MediaPlayer that prepares asynchronously, and its
 * prepared, completion, error and timer callbacks all end through finish or fail, which settle the
 * pending call. speak follows the same shape through startSpeech and endSpeech, using a
 * TextToSpeech engine. Both paths share the handler and the saved alarm volume, and stop ends
 * either one at once.
 */
package in.melsania.staff;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Plays an alarm sound on the alarm stream and cuts it off after a minute.
 *
 * The sound comes either from a bundled clip (res/raw) or from an https file
 * on one of the allowed audio hosts. Announcements are read once by the
 * phone's voice engine (TextToSpeech), also on the alarm stream.
 */
@CapacitorPlugin(name = "AlarmAudio")
public class AlarmAudioPlugin extends Plugin {

    /**
     * Upper bound for both sound and speech: cutOff and speechCutOff are posted this many
     * milliseconds after starting, so a long clip is ended after one minute even if it has not
     * completed.
     */
    private static final long MAX_PLAY_MS = 60_000;
    /** Longer announcement texts are cut to this many characters. */
    private static final int MAX_SPEECH_CHARS = 300;

    /**
     * The single live player; start releases any previous one through finish before assigning
     * a new one, so at most one sound plays at a time.
     */
    private MediaPlayer player;
    /** The alarm-stream volume before we raised it — restored when the sound ends. */
    private int savedAlarmVolume = -1;
    /**
     * Bound to the main looper so the cut-off runnables run on the thread that also handles the
     * main-thread work started by play, speak and stop and that touches these fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields so the very same instances can be passed to removeCallbacks; a fresh lambda
     * would not match the one that was posted.
     */
    private final Runnable cutOff = this::finish;
    private final Runnable speechCutOff = () -> endSpeech(false, null);
    /**
     * The play call still waiting for an outcome; finish and fail take it and null it before
     * settling, so later callbacks cannot settle it a second time.
     */
    private PluginCall activeCall;
    private TextToSpeech tts;
    /**
     * The speak call awaiting its result; endSpeech and stop take it and null it before settling
     * it.
     */
    private PluginCall speakCall;

    /**
     * A downloaded sound has to come from the academy's own storage: https and
     * a host listed in soundbox_allowed_audio_hosts (or a subdomain of one).
     */
    private boolean isAllowedUrl(String url) {
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            // Anything not https, or with no host such as a relative path, is refused before the
            // allowed list is even read.
            if (!"https".equals(u.getScheme()) || host == null) return false;
            String allowed = getContext().getString(R.string.soundbox_allowed_audio_hosts);
            for (String h : allowed.split(",")) {
                String a = h.trim();
                if (a.isEmpty()) continue;
                // Exact match, or a suffix preceded by a dot: with an entry example.org,
                // a.example.org passes, but badexample.org fails because the dot must come right
                // before the entry.
                if (host.equals(a) || host.endsWith("." + a)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        String resource = call.getString("resource");
        // 1.0 is full volume.
        float vol = call.getFloat("volume", 1.0f);
        // Whether to pin the alarm stream to its maximum while the sound plays.
        boolean raise = call.getBoolean("raiseVolume", true);
        // At least one source is required; when both are given, start uses url and ignores
        // resource.
        if ((url == null || url.isEmpty()) && (resource == null || resource.isEmpty())) {
            call.reject("Nothing to play.");
            return;
        }
        if (url != null && !url.isEmpty() && !isAllowedUrl(url)) {
            call.reject("That sound is not from the academy's own storage.");
            return;
        }
        // The volume is clamped into 0..1 here, so 1.5 becomes 1 and -0.2 becomes 0, before start
        // runs on the main thread.
        getBridge().executeOnMainThread(() ->
                start(call, url, resource, Math.max(0f, Math.min(1f, vol)), raise));
    }

    private void start(PluginCall call, String url, String resource, float vol, boolean raise) {
        // Ends any current sound as finish does, resolving its play call, releasing its player,
        // cancelling its cut-off and restoring the saved volume before a new player is built.
        finish();
        Context ctx = getContext();
        MediaPlayer mp = null;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mp = new MediaPlayer();
            mp.setAudioAttributes(attrs);
            // A partial wake lock is held while playing so the CPU keeps running with the screen
            // off.
            mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
            if (url != null && !url.isEmpty()) {
                mp.setDataSource(url);
            } else {
                // The clip is looked up by name among res/raw at runtime; getIdentifier returns 0
                // when no such clip exists.
                int id = ctx.getResources().getIdentifier(resource, "raw", ctx.getPackageName());
                if (id == 0) {
                    mp.release();
                    call.reject("Unknown bundled sound: " + resource);
                    return;
                }
                AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(id);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            // Play on the alarm stream; the stream itself is pinned to its
            // maximum only when the caller asks for it.
            mp.setVolume(vol, vol);
            // The stream is raised and the one-minute timer started only once preparation
            // completes, so a slow download does not use up the play time.
            mp.setOnPreparedListener(p -> {
                if (raise) raiseAlarmVolume();
                p.start();
                handler.postDelayed(cutOff, MAX_PLAY_MS);
            });
            mp.setOnCompletionListener(p -> finish());
            mp.setOnErrorListener((p, what, extra) -> {
                fail("The sound could not be played (" + what + ").");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            // Stored before prepareAsync so that the callbacks it triggers find both the player
            // and the call.
            player = mp;
            activeCall = call;
            mp.prepareAsync();
        } catch (Exception e) {
            // A failure during setup releases the half-built player and puts the volume back.
            player = mp;
            stopQuietly();
            call.reject("The sound could not be played: " + e.getMessage());
        }
    }

    // ── Voice announcements ───────────────────────────────────────────────

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text");
        // The language is a BCP 47 tag, parsed later with Locale.forLanguageTag.
        String lang = call.getString("lang", "hi-IN");
        if (text == null || text.trim().isEmpty()) {
            call.reject("Nothing to say.");
            return;
        }
        // A 500-character text is cut to its first 300 characters.
        String spoken = text.length() > MAX_SPEECH_CHARS
                ? text.substring(0, MAX_SPEECH_CHARS) : text;
        getBridge().executeOnMainThread(() -> startSpeech(call, spoken, lang));
    }

    private void startSpeech(PluginCall call, String text, String lang) {
        // Ends any previous announcement as not spoken, shutting down its engine and cancelling its
        // cut-off, before a new engine is created.
        endSpeech(false, null);
        speakCall = call;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // The engine initialises asynchronously; everything after creation happens in this
        // listener once its status is known.
        tts = new TextToSpeech(getContext(), status -> {
            // tts is also checked because stop or endSpeech may have shut the engine down before
            // initialisation finished.
            if (status != TextToSpeech.SUCCESS || tts == null) {
                endSpeech(false, "The phone's voice engine is not available.");
                return;
            }
            tts.setAudioAttributes(attrs);
            int langResult = tts.setLanguage(Locale.forLanguageTag(lang));
            // A missing or unsupported voice language resolves as "not spoken"
            // rather than rejecting.
            if (langResult == TextToSpeech.LANG_MISSING_DATA
                    || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                endSpeech(false, null);
                return;
            }
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                // The engine reports on its own thread; the outcome is handed to the main thread.
                @Override public void onDone(String id) { handler.post(() -> endSpeech(true, null)); }
                @Override public void onError(String id) {
                    handler.post(() -> endSpeech(false, "The announcement could not be spoken."));
                }
            });
            // Pinned to maximum every time, unlike play, which honours raiseVolume.
            raiseAlarmVolume();
            // Spoken once, on the alarm channel.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "soundbox") != TextToSpeech.SUCCESS) {
                endSpeech(false, "The announcement could not be spoken.");
            }
            handler.postDelayed(speechCutOff, MAX_PLAY_MS);
        });
    }

    /**
     * Settles the pending speak call: an error rejects it, otherwise it resolves with spoken true
     * on completion, or false for an unsupported language or the timer.
     */
    private void endSpeech(boolean ok, String error) {
        PluginCall call = speakCall;
        speakCall = null;
        stopSpeech();
        // Already settled, for example by stop, so later engine callbacks do nothing.
        if (call == null) return;
        if (error != null) call.reject(error);
        else {
            JSObject ret = new JSObject();
            ret.put("spoken", ok);
            call.resolve(ret);
        }
    }

    private void stopSpeech() {
        handler.removeCallbacks(speechCutOff);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // The volume is put back only when no sound is playing, so ending speech does not lower
        // the stream under a running alarm.
        if (player == null) restoreAlarmVolume();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Stops both the sound and any announcement immediately.
        getBridge().executeOnMainThread(() -> {
            // finish resolves any play call with an empty result; a pending speak call is likewise
            // resolved empty rather than rejected.
            finish();
            PluginCall pending = speakCall;
            speakCall = null;
            stopSpeech();
            if (pending != null) pending.resolve(new JSObject());
            call.resolve();
        });
    }

    /** Pin the alarm stream to its maximum, remembering where it was. */
    private void raiseAlarmVolume() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        // Only the first raise records the level; a second raise, with the stream already at
        // maximum, would otherwise overwrite the original level with the maximum.
        if (savedAlarmVolume < 0) {
            savedAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        // A flags value of 0 changes the level without showing the volume panel.
        am.setStreamVolume(AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
    }

    /** Put the alarm volume back exactly where we found it. */
    private void restoreAlarmVolume() {
        // -1 means nothing was saved, so there is nothing to restore.
        if (savedAlarmVolume < 0) return;
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
        // Reset so that the next raise records the level afresh.
        savedAlarmVolume = -1;
    }

    private void stopQuietly() {
        handler.removeCallbacks(cutOff);
        if (player != null) {
            // stop throws IllegalStateException if the player never reached a playable state, for
            // example while still preparing; release still follows.
            try { player.stop(); } catch (IllegalStateException ignored) {}
            player.release();
            player = null;
        }
        restoreAlarmVolume();
    }

    /**
     * Resolves the play call with an empty result; used for natural completion, the one-minute
     * cut-off and stop.
     */
    private void finish() {
        PluginCall call = activeCall;
        activeCall = null;
        stopQuietly();
        if (call != null) call.resolve(new JSObject());
    }

    private void fail(String message) {
        PluginCall call = activeCall;
        activeCall = null;
        stopQuietly();
        if (call != null) call.reject(message);
    }

    @Override
    protected void handleOnDestroy() {
        // Both the player and the engine are released when the plugin is torn down, which also
        // restores the alarm volume.
        stopQuietly();
        stopSpeech();
        super.handleOnDestroy();
    }
}
