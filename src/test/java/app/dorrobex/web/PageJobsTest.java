/*
 * Drives the page-facing jobs of MainActivity's Bridge under Robolectric: saving, sharing and
 * restoring backups, saving shared pictures, adding page audio to a video, speech recognition and
 * the compass. setUp launches a new activity for each test. Each test then calls bridge methods
 * and checks what reaches the content resolver, the started intents, toasts, dialogs and the
 * JavaScript evaluated in the activity's WebView. The helpers item, inserted and shared read back
 * MediaStore writes and the share chooser, so item must be called before the bridge call that
 * inserts.
 */
package app.dorrobex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    MainActivity a;
    MainActivity.Bridge page;
    ShadowContentResolver media;

    @Before
    public void setUp() {
        // A fresh activity for each test, so the expected MediaStore item ids restart at 1 in
        // every test.
        a = MainActivityTest.launch();
        page = MainActivityTest.bridge(a);
        media = shadowOf(a.getContentResolver());
    }

    /** The MediaStore item with this id under base (the host numbers inserts from 1), with its content kept. */
    ByteArrayOutputStream item(Uri base, int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is keyed by base plus id, e.g. Downloads/1, so it must be registered before
        // the bridge inserts; otherwise the written bytes are not captured.
        media.registerOutputStream(Uri.withAppendedPath(base, String.valueOf(id)), out);
        return out;
    }

    /**
     * Values of the most recent insert; s.get(-1) throws if nothing was inserted yet.
     */
    ContentValues inserted() {
        List<ShadowContentResolver.InsertStatement> s = media.getInsertStatements();
        return s.get(s.size() - 1).getContentValues();
    }

    Intent shared() {
        // getNextStartedActivity consumes the intent, so each call checks the next chooser and
        // unwraps the send intent inside it.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // ---- backups ----

    @Test
    public void exportSavesTheBackupAndModeOneShares() throws Exception {
        ByteArrayOutputStream out = item(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        // Mode 0 only saves: the message is returned and no activity is started.
        String msg = page.exportBackup("{\"k\":1}", 0);
        assertEquals("{\"k\":1}", out.toString("UTF-8"));
        String name = inserted().getAsString("_display_name");
        // The display name carries eight digits, a dash and four digits between the fixed prefix
        // and the .json suffix.
        assertTrue(name, name.matches("dorrobex-backup-\\d{8}-\\d{4}\\.json"));
        assertEquals("Download/Dorrobex", inserted().getAsString("relative_path"));
        assertEquals("تم حفظ الملف " + name + " في مجلد التنزيلات/Dorrobex.", msg);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The second insert in this test gets id 2, so its stream is registered under 2 before the
        // mode 1 export.
        ByteArrayOutputStream second = item(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2);
        page.exportBackup("{}", 1);
        assertEquals("{}", second.toString("UTF-8"));
        Intent send = shared();
        assertEquals("application/json", send.getType());
        assertEquals(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void autoBackupRewritesTheExistingItem() throws Exception {
        ByteArrayOutputStream first = item(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        page.autoBackup("{\"v\":1}");
        assertEquals("dorrobex-backup-auto.json", inserted().getAsString("_display_name"));
        assertEquals("{\"v\":1}", first.toString("UTF-8"));
        // Re-registering id 1 replaces the first stream, so the second write is read on its own.
        ByteArrayOutputStream again = item(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        page.autoBackup("{\"v\":2}");
        assertEquals("{\"v\":2}", again.toString("UTF-8"));
        // Only one insert across both calls shows that the auto backup reuses its existing item
        // instead of inserting a new one.
        assertEquals(1, media.getInsertStatements().size());
    }

    /**
     * Opens the picker, serves the text's bytes, or a zero-filled array of the given size when
     * text is null, and returns the picked uri as an OK result.
     */
    void pickBackup(int bytes, String text) {
        page.pickBackup();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        assertEquals("*/*", req.intent.getType());
        Uri uri = Uri.parse("content://docs/backup");
        byte[] data = text != null ? text.getBytes() : new byte[bytes];
        media.registerInputStream(uri, new ByteArrayInputStream(data));
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void pickedBackupIsConfirmedThenImportedByThePage() {
        pickBackup(0, "{\"x\":\"ق\"}");
        // The import waits for the confirm dialog; idling the main looper runs the work that the
        // positive button posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The file's JSON reaches the page as a quoted JS string with its inner quotes escaped;
        // the non-ASCII character passes through unescaped.
        assertEquals("window.__khImport(\"{\\\"x\\\":\\\"ق\\\"}\")", shadowOf(a.web).getLastEvaluatedJavascript());
        // The page's answer arrives JSON-encoded: "ok" and "invalid" each map to their own toast,
        // and the same callback is reused for both cases.
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertEquals("تم استرجاع النسخة", ShadowToast.getTextOfLatestToast());
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"invalid\"");
        assertEquals("الملف غير صالح", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupOverThreeMillionBytesIsOnlyRefused() {
        // 3,000,001 bytes, one more than three million, is refused with a toast before any confirm
        // dialog is shown.
        pickBackup(3000001, null);
        assertEquals("الملف كبير جدًا", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- sharing ----

    @Test
    public void sharedPictureIsSavedThenOffered() throws Exception {
        // The PNG signature's first bytes plus filler; they must come out of the base64 data URL
        // unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        ByteArrayOutputStream out = item(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        page.shareImage("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "ayah");
        assertArrayEquals(png, out.toByteArray());
        assertEquals("Pictures/Dorrobex", inserted().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The name passed by the page becomes the prefix, followed by digits and .png.
        assertTrue(inserted().getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("ayah-\\d+\\.png"));
        Intent send = shared();
        assertEquals("image/png", send.getType());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The device knows the page's clip as one with the given track, and has an AAC encoder. */
    void clip(MediaFormat track, byte[] samples) {
        // The track is served for the cache file vin.mp4, so the bridge must write the page's clip
        // to that path before reading it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(a.getCacheDir(), "vin.mp4").getAbsolutePath()), track, samples);
        // This encoder copies each input buffer to its output unchanged, so the encoded audio
        // equals the PCM bytes passed in.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    static byte[] concat(byte[] x, byte[] y) {
        byte[] r = Arrays.copyOf(x, x.length + y.length);
        System.arraycopy(y, 0, r, x.length, y.length);
        return r;
    }

    @Test
    public void videoGetsThePageAudioAndIsSavedAndShared() throws Exception {
        // 5000 PCM bytes, all 7, are easy to find in the output after the identity encoder.
        byte[] frames = "video-frames".getBytes(), pcm = new byte[5000];
        Arrays.fill(pcm, (byte) 7);
        clip(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), frames);
        ByteArrayOutputStream out = item(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        assertEquals("ok", page.makeVideo("data:video/mp4;base64," + Base64.encodeToString(new byte[64], Base64.NO_WRAP),
            Base64.encodeToString(pcm, Base64.NO_WRAP), 44100, 1, "ayah"));
        ShadowLooper.idleMainLooper();
        // The saved file holds the video samples first, then the audio, so the expected bytes are
        // frames followed by pcm.
        assertArrayEquals(concat(frames, pcm), out.toByteArray());
        assertEquals("Movies/Dorrobex", inserted().getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertEquals("video/mp4", shared().getType());
        // The temporary output in the cache is deleted once it has been saved.
        assertFalse(new File(a.getCacheDir(), "vout.mp4").exists());
    }

    @Test
    public void videoWithoutAudioIsCopiedAndOneWithoutVideoIsRefused() throws Exception {
        byte[] frames = "only-video".getBytes();
        clip(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), frames);
        ByteArrayOutputStream out = item(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        // No data URL prefix, empty audio and a null name are still accepted; only the video
        // samples are written.
        assertEquals("ok", page.makeVideo(Base64.encodeToString(new byte[64], Base64.NO_WRAP), "", 44100, 2, null));
        assertArrayEquals(frames, out.toByteArray());
        // Clears the registered tracks so the next clip has only an audio track.
        ShadowMediaExtractor.reset();
        clip(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), frames);
        // A missing video track is reported as an err: string, not thrown.
        assertEquals("err:no video track", page.makeVideo(Base64.encodeToString(new byte[64], Base64.NO_WRAP), "", 44100, 1, "x"));
    }

    // ---- speech ----

    static Bundle results(String... s) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(s)));
        return b;
    }

    /**
     * The last script the bridge evaluated in the WebView.
     */
    String toPage() { return shadowOf(a.web).getLastEvaluatedJavascript(); }

    @Test
    public void speechAsksForTheMicrophoneThenReportsToThePage() {
        // With no recognition service installed, speech is reported as unavailable.
        assertFalse(page.speechAvailable());
        ComponentName svc = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(a.getPackageManager()).addServiceIfNotPresent(svc);
        shadowOf(a.getPackageManager()).addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        assertTrue(page.speechAvailable());

        // Without RECORD_AUDIO, startListen returns "perm" and asks for it with request code 9;
        // listening starts only after the result arrives.
        assertEquals("perm", page.startListen());
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(9, r.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, r.requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(9, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("ar-SA", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        sr.triggerOnPartialResults(results("بسم"));
        // Each page event carries t for its kind, c for a code and a for the alternatives in the
        // recognizer's order.
        assertEquals("window.__khSpeech&&window.__khSpeech({\"t\":\"partial\",\"c\":0,\"a\":[\"بسم\"]})", toPage());
        sr.triggerOnResults(results("بسم الله", "باسم الله"));
        assertEquals("window.__khSpeech&&window.__khSpeech({\"t\":\"final\",\"c\":0,\"a\":[\"بسم الله\",\"باسم الله\"]})", toPage());
        sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // 7 is the value of SpeechRecognizer.ERROR_NO_MATCH, and the alternatives list is empty.
        assertTrue(toPage().contains("{\"t\":\"error\",\"c\":7,\"a\":[]}"));
        page.stopListen();
        // stopListen keeps the recognizer; only cancelListen destroys it and clears a.sr.
        assertNotNull(a.sr);
        page.cancelListen();
        assertTrue(sr.isDestroyed());
        assertNull(a.sr);

        // The permission is already granted, so startListen returns "ok" straight away and builds
        // a new recognizer.
        assertEquals("ok", page.startListen());
        assertNotSame(sr, shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()));
    }

    @Test
    public void refusedMicrophoneSendsError9() {
        assertEquals("perm", page.startListen());
        a.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial sends code 9, the value of ERROR_INSUFFICIENT_PERMISSIONS, and no alternatives
        // list.
        assertEquals("window.__khSpeech&&window.__khSpeech({\"t\":\"error\",\"c\":9})", toPage());
        assertNull(a.sr);
    }

    // ---- compass ----

    @Test
    public void compassGivesTheTrueNorthHeading() {
        SensorManager sm = a.getSystemService(SensorManager.class);
        Sensor rv = SensorBuilder.newBuilder().setType(Sensor.TYPE_ROTATION_VECTOR).build();
        shadowOf(sm).addSensor(rv);
        page.startCompass(40.7, -74.0);
        // The declination is worked out the same way the bridge presumably uses; it is negative at
        // this location, so the first heading must wrap.
        float decl = new GeomagneticField(40.7f, -74.0f, 0f, System.currentTimeMillis()).getDeclination();
        assertTrue(decl < 0);
        // Facing magnetic north: the heading is the declination, kept in 0–360.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rv, new float[]{0, 0, 0}).build());
        // A zero rotation vector points at magnetic north, so the raw heading 0 plus a negative
        // declination wraps: a declination of -13 gives 347.
        assertEquals(360 + decl, page.getHeading(), 0.01f);
        // Turned 90° clockwise, to magnetic east.
        float s = (float) Math.sin(Math.toRadians(-45));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rv, new float[]{0, 0, s}).build());
        assertEquals(90 + decl, page.getHeading(), 0.01f);
        page.stopCompass();
        // After stopCompass the heading reads -1, and the sensor listener is unregistered.
        assertEquals(-1f, page.getHeading(), 0f);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void compassWithoutARotationSensorSaysSo() {
        page.startCompass(21.4, 39.8);
        // -2 marks a device with no rotation vector sensor, which is different from the -1 of a
        // stopped compass.
        assertEquals(-2f, page.getHeading(), 0f);
    }
}
