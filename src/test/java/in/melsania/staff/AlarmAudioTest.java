/*
 * Tests the AlarmAudio plugin through the page: clips and spoken text raise the alarm stream to
 * its maximum while they play, and put it back to the level set in open when they end, are stopped
 * or are replaced. Robolectric's media player and speech shadows play the device's part, and
 * virtual time on the main looper lets clips finish. page.post returns a call id whose answer is
 * read later with page.answer, while page.call returns the answer directly.
 */
package in.melsania.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Locale;

/** Alarm sounds and spoken announcements on the alarm stream. */
@RunWith(RobolectricTestRunner.class)
public class AlarmAudioTest {
    private Page page;
    private AudioManager audio;
    private int max;

    @Before
    public void open() {
        // The device's part: every clip lasts five seconds and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5_000, 0));
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("hi-IN"));
        page = Page.open();
        audio = page.activity.getSystemService(AudioManager.class);
        // Level 2 is below the maximum, so both a raise to max and a restore to 2 can be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    private int alarmVolume() { return audio.getStreamVolume(AudioManager.STREAM_ALARM); }

    /**
     * Moves the main looper's clock forward so media completions and timers fire, then lets the
     * page handle what was sent back.
     */
    private void pass(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        page.settle();
    }

    @Test
    public void bundledClipPlaysRaisedAndRestoresWhenDone() throws Exception {
        // The asked volume of 0.5 does not lower the stream: the test expects the alarm stream at
        // its maximum while the clip plays.
        String id = page.post("AlarmAudio", "play", "{\"resource\":\"alarm_chime\",\"volume\":0.5}");
        page.settle();
        assertEquals(max, alarmVolume());
        // Six seconds is past the five-second clip length set in open, so completion has fired.
        pass(Duration.ofSeconds(6));
        assertTrue(page.answer(id, 1000).getBoolean("success"));
        assertEquals(2, alarmVolume());

        // An allowed https file without raising the stream.
        id = page.post("AlarmAudio", "play", "{\"url\":\"https://media.academy.example/bell.mp3\",\"raiseVolume\":false}");
        page.settle();
        assertEquals(2, alarmVolume());
        pass(Duration.ofSeconds(6));
        assertTrue(page.answer(id, 1000).getBoolean("success"));
    }

    @Test
    public void nothingToPlayForeignHostsAndUnknownClipsAreRejected() throws Exception {
        // Four refusals: no resource or url, a host that only ends like an allowed one, plain
        // http, and a resource name that does not exist.
        String[] bad = { "{}", "{\"url\":\"https://badacademy.example/a.mp3\"}", "{\"url\":\"http://academy.example/a.mp3\"}",
                "{\"resource\":\"no_such_clip\"}" };
        for (String options : bad) {
            JSONObject answer = page.call("AlarmAudio", "play", options);
            assertFalse(options, answer.getBoolean("success"));
        }
        // A refused call must leave the stream at the level set in open.
        assertEquals(2, alarmVolume());
    }

    @Test
    public void longClipIsCutOffAfterAMinute() throws Exception {
        // This clip lasts 300 000 ms, which is five minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300_000, 0));
        String id = page.post("AlarmAudio", "play", "{\"resource\":\"high_siren\"}");
        page.settle();
        // At 59 s the clip is still playing and the stream is still raised. Two more seconds take
        // it past the one-minute mark, by which time the call has answered success and the level
        // is back at 2.
        pass(Duration.ofSeconds(59));
        assertEquals(max, alarmVolume());
        pass(Duration.ofSeconds(2));
        assertTrue(page.answer(id, 1000).getBoolean("success"));
        assertEquals(2, alarmVolume());
    }

    @Test
    public void announcementIsSpokenOnceOnTheAlarmStream() throws Exception {
        String id = page.post("AlarmAudio", "speak", "{\"text\":\"Batch five has started\"}");
        page.settle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The voice engine's part: it reports itself ready, and later that it has finished.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Batch five has started", shadowOf(tts).getLastSpokenText());
        assertEquals(max, alarmVolume());
        // Finishing the utterance is expected to settle the call with spoken true, shut the engine
        // down and restore the stream.
        shadowOf(tts).getUtteranceProgressListener().onDone("soundbox");
        JSONObject answer = page.answer(id, 1000);
        assertTrue(answer.getJSONObject("data").getBoolean("spoken"));
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(2, alarmVolume());
        // Text of only spaces is refused.
        assertFalse(page.call("AlarmAudio", "speak", "{\"text\":\"  \"}").getBoolean("success"));
    }

    @Test
    public void aNewSoundOrAnnouncementSettlesTheOneItReplaces() throws Exception {
        String first = page.post("AlarmAudio", "play", "{\"resource\":\"alarm_chime\"}");
        page.settle();
        // This is posted without settling, so the first clip is still playing when the second
        // arrives. The first is answered with success, and the stream stays raised for the second.
        String second = page.post("AlarmAudio", "play", "{\"resource\":\"martial_bell\"}");
        assertTrue(page.answer(first, 1000).getBoolean("success"));
        assertEquals(max, alarmVolume());
        pass(Duration.ofSeconds(6));
        assertTrue(page.answer(second, 1000).getBoolean("success"));

        first = page.post("AlarmAudio", "speak", "{\"text\":\"Batch five has started\"}");
        page.settle();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A second announcement after the first engine is ready answers the first with spoken
        // false.
        page.post("AlarmAudio", "speak", "{\"text\":\"Batch six has started\"}");
        assertFalse(page.answer(first, 1000).getJSONObject("data").getBoolean("spoken"));
    }

    @Test
    public void stopEndsSoundAndSpeech() throws Exception {
        String play = page.post("AlarmAudio", "play", "{\"resource\":\"martial_bell\"}");
        page.settle();
        String speak = page.post("AlarmAudio", "speak", "{\"text\":\"Fee received\",\"lang\":\"hi-IN\"}");
        page.settle();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // stop answers both the pending play and the pending speak with success.
        assertTrue(page.call("AlarmAudio", "stop", "{}").getBoolean("success"));
        assertTrue(page.answer(play, 1000).getBoolean("success"));
        assertTrue(page.answer(speak, 1000).getBoolean("success"));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals(2, alarmVolume());
    }
}
