/*
 * Robolectric tests for the adhan foreground service and the page bridge's adhan controls. Results
 * are read from the "kh_diag" shared preferences the service writes, from the shadow service and
 * from the alarm stream volume. setUp registers six cached mp3 voices and an MPEG decoder whose
 * every buffer waits on the static latch `decoding`. A test that sets the latch to 1 therefore
 * freezes the decoding thread so it can stop the service or let fallback timers run before
 * counting it down. The last tests pick own recordings through the document picker and read the
 * JSON answer back from the JavaScript the activity evaluates.
 */
package app.dorrobex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    Application app;
    AudioManager audio;
    /** Holds the device's decoder until a test lets it go on. */
    static CountDownLatch decoding;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        // The device knows every voice as a 60 s track: one audio track for the decoder, 60 s for MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registers adhan_1.mp3 to adhan_6.mp3 as extractor tracks at their paths in the cache
        // directory. These are the paths the service copies its voices into, which is why
        // breakCache can block a copy by putting a directory at one of them.
        for (int n = 1; n <= 6; n++) audioTrack(new File(app.getCacheDir(), "adhan_" + n + ".mp3"));
        // The codec is given 8192-byte input and output buffers. Before copying each input buffer
        // unchanged to the output, it blocks on whatever latch `decoding` holds at that moment. A
        // latch a test assigns later therefore still governs the decoder registered here.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            try { decoding.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            out.put(in);
        }));
        // The latch defaults to open so decoding runs straight through. The codec lambda only
        // reads this field when a buffer is processed, so assigning it after addDecoder is enough.
        decoding = new CountDownLatch(0);
    }

    /**
     * Each track is 16384 zero bytes in 44100 Hz mono format; pcmStart is later checked against
     * "sr=44100 ch=1".
     */
    static void audioTrack(File f) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1), new byte[16384]);
    }

    /**
     * Only the "ti" title and the optional "v" voice vary between tests; the "b" body is always
     * the same.
     */
    Intent adhan(String ti) { return new Intent(app, AdhanService.class).putExtra("ti", ti).putExtra("b", "حي على الصلاة"); }

    /**
     * Returns "" for a key the service never wrote, so an isEmpty check means "not reached".
     */
    String diag(String k) { return app.getSharedPreferences("kh_diag", 0).getString(k, ""); }

    /** Starts the service as Android does and waits for the decoding thread of its first try. */
    static AdhanService start(Intent i) throws Exception {
        // startCommand(0, 1) sends flags 0 and start id 1, the first start Android would give.
        AdhanService s = Robolectric.buildService(AdhanService.class, i).create().startCommand(0, 1).get();
        // Joining while the latch is closed would hang until the 10 s timeout, because the thread
        // sits in await. pcmThread is null when the service went straight to MediaPlayer, as after
        // breakCache.
        if (decoding.getCount() == 0 && s.pcmThread != null) s.pcmThread.join(10000);
        return s;
    }

    @Test
    public void adhanDecodesTheChosenVoiceThenRestoresTheVolumeAndGoes() throws Exception {
        int before = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // A closed latch keeps playback in progress while the notification, file choice, route and
        // raised volume are checked.
        decoding = new CountDownLatch(1);
        AdhanService s = start(adhan("أذان الظهر").putExtra("v", 2));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("أذان الظهر", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("إيقاف الأذان", n.actions[0].title);
        // Voice "v" 2 selects adhan_3.mp3, so voice n maps to the file numbered n + 1.
        assertEquals("mp3:adhan_3.mp3 pcm", diag("mpFile"));
        assertEquals("alarm", diag("adhanRoute"));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Opening the latch lets decoding finish; the end of playback should then write pcmEnd,
        // restore the volume and stop the service.
        decoding.countDown();
        s.pcmThread.join(10000);
        assertTrue(diag("pcmStart").endsWith("sr=44100 ch=1"));
        assertFalse(diag("pcmEnd").isEmpty());
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(s).isForegroundStopped() && shadowOf(s).getNotificationShouldRemoved());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void voiceComesFromTheIntentThenTheSettingsThenTheFajrVoice() throws Exception {
        // muez 4 is the general voice and muezf 1 the Fajr voice. The Asr title then yields
        // adhan_5 and the Fajr title yields adhan_2.
        app.getSharedPreferences("kh_cfg", 0).edit().putInt("muez", 4).putInt("muezf", 1).commit();
        start(adhan("أذان العصر"));
        assertEquals("mp3:adhan_5.mp3 pcm", diag("mpFile"));
        start(adhan("أذان الفجر"));
        assertEquals("mp3:adhan_2.mp3 pcm", diag("mpFile"));
        // Even with "v" 7, beyond the six bundled voices, the Fajr title still yields adhan_2.
        start(adhan("أذان الفجر").putExtra("v", 7));
        assertEquals("mp3:adhan_2.mp3 pcm", diag("mpFile"));
        // An own recording is stored as custom_<id>.bin in the files directory. An empty file
        // registered as a track is enough for voice 100 to be decoded as "custom".
        File own = new File(app.getFilesDir(), "custom_100.bin");
        new FileOutputStream(own).close();
        audioTrack(own);
        start(adhan("أذان العصر").putExtra("v", 100));
        assertEquals("custom pcm", diag("mpFile"));
        // Voice 101 has no file, and the service falls back to adhan_1 rather than the muez
        // setting 4.
        start(adhan("أذان العصر").putExtra("v", 101));
        assertEquals("mp3:adhan_1.mp3 pcm", diag("mpFile"));
    }

    /** A cache the voice can't be copied into leaves the bundled ogg to MediaPlayer. */
    void breakCache() { new File(app.getCacheDir(), "adhan_1.mp3").mkdirs(); }

    @Test
    public void mediaPlayerRetriesFourTriesThenPlaysTheAlarmTone() throws Exception {
        // With the cache copy blocked, the service plays the bundled ogg through MediaPlayer;
        // "try=1" counts attempts.
        breakCache();
        // advol is a percentage: 50 becomes a MediaPlayer volume of 0.5.
        app.getSharedPreferences("kh_cfg", 0).edit().putInt("advol", 50).commit();
        AdhanService s = start(adhan("الأذان"));
        assertEquals("ogg:azan try=1", diag("mpFile"));
        assertEquals(0.5f, shadowOf(s.mediaPlayer).getLeftVolume(), 0.001f);
        assertTrue(s.mediaPlayer.isPlaying());
        // Each of the first three errors records "err try=t" in mpRetry. Idling the main looper 2
        // s, well under the 60 s track, must leave the player held right after the error
        // unchanged, so only errors move the tries on.
        for (int t = 1; t <= 3; t++) {
            shadowOf(s.mediaPlayer).invokeErrorListener(1, 0);
            assertTrue(diag("mpRetry").endsWith("err try=" + t));
            MediaPlayer retry = s.mediaPlayer;
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertSame(retry, s.mediaPlayer);
        }
        assertEquals("ogg:azan try=4", diag("mpFile"));
        assertTrue(diag("toneFallback").isEmpty());
        // The error on the fourth try gives up on MediaPlayer and writes toneFallback. After 8 s
        // of main-looper time, at least three tones have been played and the service has stopped
        // itself.
        shadowOf(s.mediaPlayer).invokeErrorListener(1, 0);
        assertFalse(diag("toneFallback").isEmpty());
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertTrue(ShadowToneGenerator.getPlayedTones().size() >= 3);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void stopActionEndsTheAdhan() throws Exception {
        breakCache();
        int before = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class, adhan("الأذان"));
        AdhanService s = c.create().startCommand(0, 1).get();
        assertTrue(s.mediaPlayer.isPlaying());
        // The stop intent is the one saved in the notification's first action PendingIntent. It is
        // delivered as a second start command (start id 2), as a tap on the action would do.
        Intent stop = shadowOf(shadowOf(s).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        c.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).getNotificationShouldRemoved());
        assertNull(s.mediaPlayer);
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Idling 2 s after the stop checks that no delayed retry creates a new player.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(s.mediaPlayer);
    }

    @Test
    public void stopWhileDecodingStartsNoOtherPlayer() throws Exception {
        decoding = new CountDownLatch(1);
        // Voice 0 decodes adhan_1 on pcmThread, which blocks on the closed latch.
        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class, adhan("حان وقت صلاة المغرب").putExtra("v", 0));
        AdhanService s = c.create().startCommand(0, 1).get();
        while (s.pcmThread.isAlive() && s.pcmThread.getState() != Thread.State.WAITING) Thread.sleep(5);
        Intent stop = shadowOf(shadowOf(s).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        c.withIntent(stop).startCommand(0, 2);
        // The decoder is released only after the stop. The finished decoding must then neither
        // start a player nor write mpStart.
        decoding.countDown();
        s.pcmThread.join(10000);
        assertNull(s.mediaPlayer);
        assertEquals("", diag("mpStart"));
    }

    @Test
    public void silentDecodingFallsBackToOneMp3Player() throws Exception {
        decoding = new CountDownLatch(1);
        // The service is built directly instead of through start(), because start would only join
        // the thread with the latch open.
        AdhanService s = Robolectric.buildService(AdhanService.class, adhan("أذان العشاء")).create().startCommand(0, 1).get();
        while (s.pcmThread.isAlive() && s.pcmThread.getState() != Thread.State.WAITING) Thread.sleep(5);
        // With the decoder stuck, 2 s of main-looper time starts the fallback MediaPlayer, marked
        // "mp3fallback" in mpStart.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MediaPlayer fallback = s.mediaPlayer;
        assertTrue(diag("mpStart").contains("mp3fallback") && fallback.isPlaying());
        // Decoding finishes later, yet the fallback player is kept and the service does not stop
        // itself while it plays.
        decoding.countDown();
        s.pcmThread.join(10000);
        assertSame(fallback, s.mediaPlayer);
        assertFalse(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void pageStartsPreviewsAndStopsTheAdhan() throws Exception {
        MainActivity a = MainActivityTest.launch();
        MainActivity.Bridge page = MainActivityTest.bridge(a);
        // Each bridge call starts AdhanService with an intent read back here. playNow and
        // previewMuezzin(3) differ in the "ti" title; the preview also carries voice 3.
        page.playNow();
        assertEquals("الأذان", shadowOf(app).getNextStartedService().getStringExtra("ti"));
        page.previewMuezzin(3);
        Intent preview = shadowOf(app).getNextStartedService();
        assertEquals(3, preview.getIntExtra("v", -1));
        assertEquals("معاينة الأذان", preview.getStringExtra("ti"));
        // The test-media intent is actually started, and the service plays it on the music route
        // instead of the alarm route seen earlier.
        page.testMedia();
        start(shadowOf(app).getNextStartedService());
        assertTrue(diag("lastTest").startsWith("media "));
        assertEquals("music", diag("adhanRoute"));
        page.stopAdhan();
        assertEquals("app.dorrobex.STOP", shadowOf(app).getNextStartedService().getAction());
        // With the alarm volume set to 2, beepTest raises it to the maximum. The beep diag records
        // the level found before raising, "vol=2/max mute=false".
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        page.beepTest();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(93, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertTrue(diag("beep").endsWith(" vol=2/" + audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) + " mute=false"));
    }

    @Test
    public void voiceAndVolumeSettingsAreKeptAndClamped() {
        MainActivity.Bridge page = MainActivityTest.bridge(MainActivityTest.launch());
        // The defaults are general voice 0 and Fajr voice -1.
        assertEquals(0, page.getMuezzin());
        assertEquals(-1, page.getMuezzinFajr());
        page.setMuezzin(3);
        page.setMuezzinFajr(5);
        assertEquals(3, page.getMuezzin());
        assertEquals(5, page.getMuezzinFajr());
        // setAdhanVolume clamps to 10..100: 150 is kept as 100, 0 as 10, and 55 unchanged.
        page.setAdhanVolume(150);
        assertEquals(100, page.getAdhanVolume());
        page.setAdhanVolume(0);
        assertEquals(10, page.getAdhanVolume());
        page.setAdhanVolume(55);
        assertEquals(55, page.getAdhanVolume());
    }

    // ---- own recordings ----

    /** Picks a file of the given size and MediaPlayer duration, and waits for the page's answer. */
    static JSONObject pick(MainActivity a, String name, int bytes, int ms) throws Exception {
        // pickAdhanFile must launch ACTION_OPEN_DOCUMENT for any audio type.
        MainActivityTest.bridge(a).pickAdhanFile();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        assertEquals("audio/*", req.intent.getType());
        Uri uri = Uri.parse("content://docs/" + name);
        // The picked content is `bytes` zero bytes, so the size limit is checked against this
        // length.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[bytes]));
        // Sets the duration MediaPlayer reports for the picked file. This replaces the 60 s
        // provider from setUp for the rest of the test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ms, 0));
        String before = shadowOf(a.web).getLastEvaluatedJavascript();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
        String js = null;
        // Polls for up to 10 s, idling the main looper and sleeping 20 ms between checks, until
        // the evaluated JavaScript is a different String object from the one before the pick.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            js = shadowOf(a.web).getLastEvaluatedJavascript();
            if (js != before) break;
        }
        // Takes the argument of the last __khAdhanPicked( call (16 characters) up to the final
        // character. For example, "__khAdhanPicked({\"ok\":true})" yields {"ok":true}.
        return new JSONObject(js.substring(js.lastIndexOf("__khAdhanPicked(") + 16, js.length() - 1));
    }

    @Test
    public void ownRecordingsAreStoredListedRenamedAndRemoved() throws Exception {
        MainActivity a = MainActivityTest.launch();
        MainActivity.Bridge page = MainActivityTest.bridge(a);
        // A 5000-byte, 4000 ms pick is stored as custom_100.bin, the first id. Its answer carries
        // 100 in "sec", while the list reports 4 seconds for it.
        JSONObject r = pick(a, "rec", 5000, 4000);
        assertTrue(r.getBoolean("ok"));
        assertEquals(100, r.getInt("sec"));
        assertEquals(5000, new File(a.getFilesDir(), "custom_100.bin").length());
        // The second pick gets id 101 and is listed after the first.
        pick(a, "second", 100, 3000);
        JSONArray list = new JSONArray(page.getCustomAdhans());
        assertEquals(2, list.length());
        assertEquals(101, list.getJSONObject(1).getInt("id"));
        assertEquals(4, list.getJSONObject(0).getInt("sec"));
        // Renaming trims the surrounding spaces.
        page.renameCustomAdhan(100, "  أذان مكة ");
        assertEquals("أذان مكة", new JSONArray(page.getCustomAdhans()).getJSONObject(0).getString("name"));
        // Removing the recording that is the chosen voice resets the voice to 0 and deletes its
        // file; 101 then heads the list.
        page.setMuezzin(100);
        page.removeCustomAdhan(100);
        assertEquals(0, page.getMuezzin());
        assertFalse(new File(a.getFilesDir(), "custom_100.bin").exists());
        assertEquals(101, new JSONArray(page.getCustomAdhans()).getJSONObject(0).getInt("id"));
    }

    @Test
    public void recordingsTooShortOrTooLargeAreRefused() throws Exception {
        MainActivity a = MainActivityTest.launch();
        // 2999 ms is refused, while 3000 ms was accepted in the previous test, so 3000 ms is the
        // lowest length kept.
        JSONObject r = pick(a, "short", 100, 2999);
        assertFalse(r.getBoolean("ok"));
        assertEquals("الملف قصير جدًا أو مش صوت", r.getString("err"));
        // 15000001 bytes, one byte over 15000000, is refused as too large. Neither refusal stores
        // a file or a list entry.
        r = pick(a, "big", 15000001, 60000);
        assertEquals("الملف كبير (الحد ١٥ ميجا)", r.getString("err"));
        assertEquals("[]", MainActivityTest.bridge(a).getCustomAdhans());
        assertFalse(new File(a.getFilesDir(), "custom_100.bin").exists());
    }
}
