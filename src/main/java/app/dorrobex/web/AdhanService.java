/*
 * Plays the call to prayer as a foreground service. A start intent carries a voice index, a
 * media-stream flag, a title and a body; a STOP action sent by the notification's button ends
 * playback. Each start posts an ongoing notification, then play() walks a fallback chain: the
 * first attempt decodes an mp3 or custom file to PCM on a worker thread into an AudioTrack, later
 * attempts use MediaPlayer on that file or on an ogg raw resource, and the last resort is three
 * alarm tones. The attempts share the player, codec, extractor and track fields that release()
 * frees, the tries counter, and the saved alarm volume that stopAll() restores. Main-thread
 * watchdogs check for silence 1.8 s after each start and move to the next step, and every step
 * writes timestamps and errors through dg() into the "kh_diag" preferences.
 */
package app.dorrobex.web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * خدمة تشغيل الأذان. تستقبل (v, music, ti, b).
 * 1) المحاولة الأولى: فك ملف mp3 وتشغيله عبر AudioTrack.
 * 2) ثم MediaPlayer على ملف mp3 أو ملف ogg من res/raw مع إعادة المحاولة.
 * 3) إذا فشل كل ذلك، ترجع إلى نغمة المنبّه (ToneGenerator).
 * تعمل كـ foreground service. الإيقاف من زر الإشعار.
 */
public class AdhanService extends Service {

    /**
     * Channel id for the high-importance, soundless notification channel created on Android O and
     * later.
     */
    static final String CH = "dorrobex_adhan";
    /**
     * Playback objects shared by the PCM path and the MediaPlayer paths. release() frees and nulls
     * all four, so calling it twice does nothing the second time.
     */
    MediaPlayer mediaPlayer;
    MediaCodec codec;
    MediaExtractor extractor;
    AudioTrack audioTrack;
    /**
     * Volatile because release() sets it on the main thread while the decoding thread reads it in
     * its loop and in its catch block.
     */
    volatile boolean pcmStop = false;
    Thread pcmThread;
    /**
     * vIdx of -1 means the intent named no voice, so resolveIdx() reads the settings. tries counts
     * play() calls since the last start command; it chooses the source and caps the retries.
     */
    int vIdx = -1, tries = 0;
    /**
     * isFajr changes which voice is picked. forceMusic moves playback to media usage. prevVol
     * holds the alarm volume from before the first raise, and -1 means the volume has not been
     * raised.
     */
    boolean isFajr = false, forceMusic = false; int prevVol = -1;
    String title = "حان وقت الصلاة";

    // ---- تشخيص: اكتب حالة الخطوات في SharedPreferences
    void dg(String k, String v) { try { getSharedPreferences("kh_diag", MODE_PRIVATE).edit().putString(k, v).apply(); } catch (Throwable e) {} }
    /**
     * Uses the default locale, and only for timestamps in diagnostic entries.
     */
    String now() { return new SimpleDateFormat("HH:mm:ss").format(new Date()); }
    /**
     * Label for the kind of the last start; it is only written to diagnostics.
     */
    String lastTest = "";

    /**
     * Each call either stops everything (STOP action) or restarts the whole chain. A null intent
     * gives voice -1, the alarm route and the default title, and any throw is logged as adhanErr
     * before stopAll().
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && "app.dorrobex.STOP".equals(intent.getAction())) { stopAll(); return START_NOT_STICKY; }
            // Resetting here lets a new start begin again at the PCM attempt, even if the previous
            // one had reached its retries.
            tries = 0;
            vIdx = intent != null ? intent.getIntExtra("v", -1) : -1;
            forceMusic = intent != null && intent.getBooleanExtra("music", false);
            String t = intent != null ? intent.getStringExtra("ti") : null;
            String b = intent != null ? intent.getStringExtra("b") : null;
            title = t != null ? t : "حان وقت الصلاة";
            // Dawn detection relies only on the title text; resolveIdx() uses it to choose the
            // separate Fajr voice.
            isFajr = title.contains("الفجر");
            // The media flag wins; otherwise the title's words pick preview, adhan or other.
            lastTest = forceMusic ? "media" : title.contains("معاينة") ? "preview" : title.contains("الأذان") ? "adhan" : "other";
            dg("lastTest", lastTest + " " + now());
            String body = b != null ? b : "";

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder nb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel nc = new NotificationChannel(CH, "الأذان", NotificationManager.IMPORTANCE_HIGH);
                // With the channel's sound cleared, the notification makes no sound of its own, so
                // the only audio is what this service plays.
                nc.setSound(null, null); nm.createNotificationChannel(nc);
                nb = new Notification.Builder(this, CH);
            } else nb = new Notification.Builder(this);
            // Android 12 and later require immutable pending intents. UPDATE_CURRENT refreshes an
            // existing intent with the same request code.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            Intent open = new Intent(this, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent stopI = new Intent(this, AdhanService.class); stopI.setAction("app.dorrobex.STOP");
            // Request code 1 keeps the stop intent separate from the content intent, which uses
            // code 0.
            PendingIntent stopP = PendingIntent.getService(this, 1, stopI, piFlags);
            nb.setContentTitle(title).setContentText(body)
              .setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
              .setContentIntent(PendingIntent.getActivity(this, 0, open, piFlags))
              .setOngoing(true);
            // The action has no icon; if building it fails, the notification simply has no stop
            // button.
            try { nb.addAction(new Notification.Action.Builder(null, "إيقاف الأذان", stopP).build()); } catch (Throwable ig) {}
            Notification n = nb.build();
            // From Q on, the media-playback foreground type is declared. Both branches use id
            // 2001, which stopForeground(true) later removes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(2001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(2001, n);
            dg("adhanSvc", now());
            // play() can return before any sound is heard; the watchdogs it posts decide later
            // whether to retry.
            play();
            dg("adhanPlay", now());
        } catch (Throwable e) {
            dg("adhanErr", now() + " " + e);
            stopAll();
        }
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** سجّل في التشخيص مخرجات الصوت المتاحة (سماعة/سماعة الأذن/بلوتوث/سلكية/USB/سماعة طبية) */
    void logDevices(AudioManager am) {
        // Lists only speaker, earpiece, Bluetooth, wired, USB and hearing-aid outputs, as
        // "type:product | " pairs, where type is the numeric AudioDeviceInfo constant. A failure
        // skips the write, so the entry from an earlier call remains.
        try {
            StringBuilder sb = new StringBuilder();
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int ty = d.getType();
                if (ty == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || ty == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                        || ty == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || ty == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || ty == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || ty == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || ty == AudioDeviceInfo.TYPE_USB_DEVICE || ty == AudioDeviceInfo.TYPE_HEARING_AID) {
                    sb.append(ty).append(":").append(d.getProductName()).append(" | ");
                }
            }
            dg("outDevices", sb.toString());
        } catch (Throwable e) {}
    }

    /** اعثر على السماعة المدمجة بين مخرجات الصوت */
    AudioDeviceInfo findSpeaker(AudioManager am) {
        // Returns the first built-in speaker, or null when there is none or the query throws.
        // Callers set it as the preferred output only when it is non-null.
        try {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return d;
        } catch (Throwable e) {}
        return null;
    }

    /** يقرّر قناة الستريم ويرفع الصوت. يرجع true إذا تقرّر MUSIC، false إذا ALARM */
    boolean prepAudio() {
        // Steps run in order: end SCO, turn off speakerphone, restore normal mode, log outputs,
        // unmute and raise the alarm stream, then request focus. Volume work always targets the
        // alarm stream, whatever the route. The result is simply forceMusic, and each call
        // overwrites focusReq.
        AudioManager am = null;
        try { am = (AudioManager) getSystemService(AUDIO_SERVICE); } catch (Throwable ve) { dg("volErr", String.valueOf(ve)); }
        if (am != null) {
            // أوقف SCO إن كان يعمل وأعد الوضع العادي حتى لا يُوجَّه الصوت إلى البلوتوث.
            try {
                // SCO is turned off only when it is on; otherwise stopBluetoothSco() is skipped.
                if (am.isBluetoothScoOn()) { am.setBluetoothScoOn(false); am.stopBluetoothSco(); }
            } catch (Throwable ig) {}
            try { am.setSpeakerphoneOn(false); } catch (Throwable ig) {}
            try { am.setMode(AudioManager.MODE_NORMAL); } catch (Throwable ig) {}
            try {
                logDevices(am);
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                int cur = am.getStreamVolume(AudioManager.STREAM_ALARM);
                boolean muted = false;
                try { muted = am.isStreamMute(AudioManager.STREAM_ALARM); } catch (Throwable ig) {}
                dg("alarmVol", cur + "/" + max);
                dg("alarmMuted", muted + " " + now());
                // After the unmute attempt, muted is read again so the alarmVolAfter entry shows
                // whether it took effect.
                if (muted) { try { am.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0); dg("unmuteTry", now()); } catch (Throwable ue) { dg("unmuteErr", String.valueOf(ue)); } try { muted = am.isStreamMute(AudioManager.STREAM_ALARM); } catch (Throwable ig) {} }
                // Example: alarm at 3 of 7, so prevVol becomes 3 and the stream is set to 7. A
                // retry then reads 7/7 and leaves prevVol alone, and stopAll() puts 3 back.
                if (cur < max) {
                    if (prevVol < 0) prevVol = cur;
                    try { am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0); } catch (Throwable ve) { dg("volErr", String.valueOf(ve)); }
                }
                // تأكيد عملي: قراءة الحجم بعد الرفع + مقارنته بالسقف
                try { cur = am.getStreamVolume(AudioManager.STREAM_ALARM); } catch (Throwable ig) {}
                dg("alarmVolAfter", cur + "/" + max + " mute=" + muted);
            } catch (Throwable ve) { dg("volErr", String.valueOf(ve)); }
        }
        // forceMusic → وسائط، وإلا → منبّه.
        boolean music = forceMusic;
        dg("adhanRoute", music ? "music" : "alarm");
        if (am != null) {
            boolean got;
            try {
                // Transient gain on O and later, with attributes that match the route. Focus
                // changes are only logged and never pause playback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes fa = new AudioAttributes.Builder()
                        .setUsage(forceMusic ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                    focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(fa).setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                            public void onAudioFocusChange(int focus) { dg("focusChange", focus + " " + now()); }
                        }).build();
                    got = (am.requestAudioFocus(focusReq) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                } else {
                    got = (am.requestAudioFocus(null, music ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                }
            } catch (Throwable fe) { dg("focusErr", String.valueOf(fe)); got = false; }
            // If the first request fails or throws, a permanent alarm-stream request is tried.
            // Either result is only logged, and playback goes on even without focus.
            if (!got) { try { got = (am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED); } catch (Throwable fe) { dg("focusErr2", String.valueOf(fe)); } }
            dg("focusGain", got + " " + now());
        }
        return music;
    }
    /**
     * Last request built on O and later, kept so abandonFocus() can give up that exact request.
     */
    AudioFocusRequest focusReq;

    /** رقم صوت المؤذن: من الـ Intent، وإلا من الإعدادات (مع صوت خاص للفجر إن وُجد). بعد المحاولة الثانية يعود للصوت الافتراضي */
    int resolveIdx() {
        // Example: vIdx -1, tries 1 and muez 3 give 3; if isFajr and muezf is 2, the method
        // returns 2 early. At tries 3 or 4 the result is 0, and a failed settings read also gives
        // 0.
        int idx = vIdx;
        // After the second attempt, the default voice 0 is forced, so the Intent index and the
        // saved settings are both ignored.
        if (tries > 2) idx = 0;
        if (idx < 0) {
            try { idx = getSharedPreferences("kh_cfg", MODE_PRIVATE).getInt("muez", 0); if (isFajr) { int f = getSharedPreferences("kh_cfg", MODE_PRIVATE).getInt("muezf", -1); if (f >= 0) return f; } } catch (Throwable ie) { return 0; }
        }
        return idx;
    }

    /** ينسخ ملف mp3 رقم n من res/raw إلى الكاش إن لم يكن منسوخاً كاملاً، ويعيده */
    File cachedMp3(int n) {
        // Voice n maps to resource azan_n, copied to adhan_n.mp3 in the cache directory. A copy of
        // 100000 bytes or less counts as incomplete and is copied again, and null is returned if
        // the resource is missing or the copy is still that small.
        try {
            File f = new File(getCacheDir(), "adhan_" + n + ".mp3");
            // أعد النسخ إذا ناقصة/فارغة
            if (!f.exists() || f.length() <= 100000) {
                int rid = getResources().getIdentifier("azan_" + n, "raw", getPackageName());
                if (rid == 0) return null;
                try (InputStream in = getResources().openRawResource(rid);
                     FileOutputStream out = new FileOutputStream(f)) {
                    // Copies in 64 KiB chunks until read() returns -1 at the end of the stream.
                    byte[] buf = new byte[65536]; int r; while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                }
            }
            return f.length() > 100000 ? f : null;
        } catch (Throwable e) { dg("mp3CopyErr", String.valueOf(e)); return null; }
    }

    /** يفك ترميز ملف صوتي (MP3/OGG/AAC...) باستخدام MediaExtractor + MediaCodec ويكتبه في AudioTrack بمخرج مفضّل (السماعة المدمجة إن وُجدت). */
    void playPcm(final String path, final boolean music) {
        // Returns at once; decoding runs on a new thread. The thread stores the extractor, codec
        // and track in fields so that release() on the main thread can stop and free them.
        pcmStop = false;
        pcmThread = new Thread(new Runnable() { public void run() {
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(path);
                int track = -1; MediaFormat fmt = null;
                // The first track whose MIME type starts with audio/ is used; its format stays in
                // fmt for the decoder.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    fmt = extractor.getTrackFormat(i);
                    String mime = fmt.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) { track = i; break; }
                }
                if (track < 0) throw new Exception("no audio track");
                extractor.selectTrack(track);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                // Without these keys the track assumes 44100 Hz and one channel.
                int sampleRate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
                int chCount = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
                // قناتان → STEREO، غير ذلك → MONO (PCM بعمق 16 بت).
                int channelMask = (chCount == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
                codec = MediaCodec.createDecoderByType(mime);
                codec.configure(fmt, null, null, 0);
                codec.start();
                // The buffer is never below 32768 bytes, even when the platform minimum is
                // smaller.
                int minBuf = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
                if (minBuf < 32768) minBuf = 32768;
                audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(music ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(channelMask).build())
                    .setBufferSizeInBytes(minBuf).setTransferMode(AudioTrack.MODE_STREAM).build();
                try {
                    // If no speaker is found or routing throws, the track plays on the default
                    // output.
                    AudioDeviceInfo sp = findSpeaker((AudioManager) getSystemService(AUDIO_SERVICE));
                    if (sp != null) audioTrack.setPreferredDevice(sp);
                } catch (Throwable pe) { dg("prefDevErr", String.valueOf(pe)); }
                audioTrack.play();
                dg("pcmStart", now() + " sr=" + sampleRate + " ch=" + chCount);
                MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
                boolean inEos = false, outEos = false;
                // Feeds samples until the extractor runs dry, then drains output until the end
                // flag arrives. Dequeues wait 10 ms each, and in stream mode the blocking write
                // paces decoding to playback speed. A set pcmStop ends the loop early.
                while (!pcmStop && !outEos) {
                    if (!inEos) {
                        int ii = codec.dequeueInputBuffer(10000);
                        if (ii >= 0) {
                            ByteBuffer ib = codec.getInputBuffer(ii);
                            int sz = extractor.readSampleData(ib, 0);
                            // A negative size means no samples are left, so an empty buffer
                            // carrying the end-of-stream flag is queued.
                            if (sz < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true; }
                            else { codec.queueInputBuffer(ii, 0, sz, extractor.getSampleTime(), 0); extractor.advance(); }
                        }
                    }
                    int oi = codec.dequeueOutputBuffer(bi, 10000);
                    if (oi >= 0) {
                        ByteBuffer ob = codec.getOutputBuffer(oi);
                        // Decoded bytes are copied from the buffer's offset into a fresh array
                        // before the buffer goes back to the codec.
                        if (ob != null && bi.size > 0) { byte[] out = new byte[bi.size]; ob.position(bi.offset); ob.get(out, 0, bi.size); audioTrack.write(out, 0, bi.size); }
                        codec.releaseOutputBuffer(oi, false);
                        if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outEos = true;
                    } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat oFmt = codec.getOutputFormat();
                        dg("pcmFmt", oFmt.getString(MediaFormat.KEY_MIME) + " " + oFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    }
                }
                dg("pcmEnd", now());
                // A loop ended by release() leaves the end to whoever called it: the stop, the
                // tone, or the silence check's mp3 fallback, which must keep playing.
                if (!pcmStop) stopAll();
            } catch (Throwable e) {
                dg("pcmErr", now() + " " + e);
                // A decode or track error falls back to the first cached mp3. If that also
                // throws, the alarm tone plays. An error after release() set pcmStop comes from the
                // freed codec or extractor of a stopped adhan, so nothing more plays.
                if (pcmStop) return;
                try { playMp3(); } catch (Throwable me) { dg("adhanErr", now() + " pcm→mp3 " + me); toneFallback(); }
            }
        } });
        pcmThread.start();
        // The silence check runs 1.8 s later on the main thread, so release() can overlap the
        // worker's decoding.
        final Handler ph = new Handler(Looper.getMainLooper());
        ph.postDelayed(new Runnable() { public void run() {
            int pos = -1; try { if (audioTrack != null) pos = audioTrack.getPlaybackHeadPosition(); } catch (Throwable igg) {}
            dg("pcmPos1s", String.valueOf(pos));
            // A head position of 0, or -1 when the track is null because it is not yet built or
            // was released, counts as silence unless a stop already happened. In that case
            // playback is released and the first mp3 is tried through MediaPlayer.
            if (pos <= 0 && !pcmStop) { dg("pcmSilent", now()); try { release(); playMp3(); } catch (Throwable me) { dg("adhanErr", now() + " pcm→mp3 " + me); toneFallback(); } }
        } }, 1800);
    }

    /**
     * Every call releases the previous attempt and bumps tries. With an mp3 present: attempt 1 is
     * PCM, attempt 2 is MediaPlayer on the same file, and attempts 3 and 4 use the ogg resource
     * named azan. Without an mp3, the ogg resource is used from the first attempt.
     */
    void play() throws Exception {
        release();
        tries++;
        int v = resolveIdx();
        String src = "";
        int rid = 0;
        String mp3file = null;
        File mp = null;
        AssetFileDescriptor afd = null;
        // المحاولتان 1-2: ملف مخصص أو mp3 إن وُجد (الأولى عبر PCM)، وإلا ملف ogg من res/raw
        if (tries <= 2) {
            // Voices 100 and above name a custom_<v>.bin file in files storage; if it is missing,
            // the voice drops to 0.
            if (v >= 100) { File cf = new File(getFilesDir(), "custom_" + v + ".bin"); if (cf.exists()) { mp3file = cf.getAbsolutePath(); src = "custom"; } else v = 0; }
            // Example: voice 7 gives 7 % 6 + 1 = 2, so azan_2 is used; voice 0 gives azan_1.
            if (mp3file == null) { mp = cachedMp3(v % 6 + 1); if (mp != null) { mp3file = mp.getAbsolutePath(); src = "mp3:" + mp.getName(); } }
        }
        // Only the first attempt takes the PCM path, and it returns here without creating a
        // MediaPlayer.
        if (tries == 1 && mp3file != null) {
            boolean music = prepAudio();
            dg("mpFile", src + " pcm");
            playPcm(mp3file, music);
            return;
        }
        if (mp3file == null) {
            // Voices 1 to 5 map to azan2 through azan6; any other value, including 0, maps to
            // azan. From the third attempt on, the name is always azan.
            String name = (tries <= 2) ? (v == 1 ? "azan2" : v == 2 ? "azan3" : v == 3 ? "azan4" : v == 4 ? "azan5" : v == 5 ? "azan6" : "azan") : "azan";
            rid = getResources().getIdentifier(name, "raw", getPackageName());
            // A missing named resource falls back to azan.
            if (rid == 0) rid = getResources().getIdentifier("azan", "raw", getPackageName());
            afd = getResources().openRawResourceFd(rid);
            src = "ogg:" + name;
        }
        dg("mpFile", src + " try=" + tries);
        // prepAudio() runs on every attempt, but the volume saved in prevVol stays the one from
        // before the first raise.
        boolean music = prepAudio();
        mediaPlayer = new MediaPlayer();
        // المعاينة على ستريم الوسائط، والأذان المجدوَل على ستريم المنبّه.
        if (music) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            try { mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); } catch (Throwable st) {}
        } else {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            try { mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM); } catch (Throwable st) {}
        }
        try { AudioDeviceInfo sp = findSpeaker((AudioManager) getSystemService(AUDIO_SERVICE)); if (sp != null) mediaPlayer.setPreferredDevice(sp); } catch (Throwable pe) {}
        // A cached file is opened by path, a raw resource by descriptor range. The descriptor is
        // closed once setDataSource() returns.
        if (mp3file != null) mediaPlayer.setDataSource(mp3file);
        else { mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); afd.close(); }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // A natural end stops the whole service, which restores the volume and removes the
            // notification.
            public void onCompletion(MediaPlayer mp2) { stopAll(); }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp2, int what, int extra) {
                dg("adhanErr", now() + " mediaplayer " + what + "/" + extra + " try=" + tries);
                // خطأ تشغيل → أعد المحاولة حتى 4 مرات، ثم النغمة الاحتياطية
                if (tries < 4) { dg("mpRetry", now() + " err try=" + tries); try { play(); } catch (Throwable re) { dg("adhanErr", now() + " retry " + re); toneFallback(); } return true; }
                toneFallback(); return true;
            }
        });
        // A partial wake lock keeps the CPU running during playback with the screen off.
        mediaPlayer.setWakeMode(AdhanService.this, PowerManager.PARTIAL_WAKE_LOCK);
        float vol = 1f;
        // advol is a percent clamped into 0.1–1.0. Example: 60 gives 0.6, 5 gives 0.1, and 150
        // gives 1.0.
        try { int p = getSharedPreferences("kh_cfg", MODE_PRIVATE).getInt("advol", 100); vol = p / 100f; if (vol < 0.1f) vol = 0.1f; if (vol > 1f) vol = 1f; } catch (Throwable ve) {}
        mediaPlayer.setVolume(vol, vol);
        // prepare() is synchronous, so on failure it throws to the caller and the error listener
        // does not run.
        mediaPlayer.prepare();
        mediaPlayer.start();dg("mpStart", now() + " dur=" + mediaPlayer.getDuration() + " try=" + tries + " route=" + (music ? "music" : "alarm"));
        // The watchdog keeps the player of this attempt, and does nothing once a stop, a retry
        // or the tone has replaced it.
        final MediaPlayer current = mediaPlayer;
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() { public void run() {
            // Identity check: once the attempt is replaced or released, the field no longer holds
            // this player.
            if (current != mediaPlayer) return;
            boolean playing = false; int pos = -1;
            try { playing = current != null && current.isPlaying(); pos = current != null ? current.getCurrentPosition() : -1; } catch (Throwable ig) {}
            dg("mpPlaying1s", playing + " pos=" + pos);
            // لا تشغيل بعد 1.8 ثانية: أعد المحاولة حتى 4 مرات، ثم النغمة الاحتياطية
            if (!playing && tries < 4) { dg("mpRetry", now() + " silent try=" + tries); try { play(); } catch (Throwable re) { dg("adhanErr", now() + " retry " + re); toneFallback(); } }
            else if (!playing) toneFallback();
        } }, 1800);
    }

    /** احتياط: تشغيل ملف mp3 الأول عبر MediaPlayer، وإلا نغمة المنبّه */
    void playMp3() throws Exception {
        // Used after PCM fails or stays silent. It does not touch tries, and any error goes
        // straight to the tones.
        File mp = cachedMp3(1); // ملف mp3 الأول كاحتياط
        if (mp == null) { toneFallback(); return; }
        // Route and focus are prepared again, so the player gets the same usage as the failed PCM
        // track.
        boolean music = prepAudio();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(music ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        try { AudioDeviceInfo sp = findSpeaker((AudioManager) getSystemService(AUDIO_SERVICE)); if (sp != null) mediaPlayer.setPreferredDevice(sp); } catch (Throwable pe) {}
        mediaPlayer.setDataSource(mp.getAbsolutePath());
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp2) { stopAll(); }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp2, int what, int extra) { dg("adhanErr", now() + " mp3 " + what + "/" + extra); toneFallback(); return true; }
        });
        mediaPlayer.prepare();
        mediaPlayer.start();dg("mpStart", now() + " mp3fallback dur=" + mediaPlayer.getDuration());
    }

    /** صوت احتياطي: نغمة المنبّه ثلاث مرات ثم إيقاف الخدمة */
    void toneFallback() {
        // Tones start at 0, 2200 and 4400 ms and each lasts 1500 ms. The generator is freed at
        // 7200 ms and the service stops at 7600 ms.
        dg("toneFallback", now());
        try {
            // Releasing first silences whatever attempt led here, so the tones play alone.
            release();
            final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            final Handler h = new Handler(Looper.getMainLooper());
            for (int i = 0; i < 3; i++) {
                h.postDelayed(new Runnable() { public void run() {
                    try { tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500); } catch (Throwable ig) {}
                } }, i * 2200);
            }
            h.postDelayed(new Runnable() { public void run() { try { tg.release(); } catch (Throwable ig) {} } }, 7200);
            h.postDelayed(new Runnable() { public void run() { stopAll(); } }, 7600);
        } catch (Throwable e) { dg("toneErr", String.valueOf(e)); }
    }

    /**
     * pcmStop is set before the codec and extractor are freed, so the worker thread ends without
     * calling stopAll() or starting a fallback. Each step is guarded, so one failure does not
     * block the rest.
     */
    void release() {
        // إشارة إيقاف مسار الـ PCM لكي ينهي خيطه ويغلق الصوت
        pcmStop = true;
        try { if (audioTrack != null) { audioTrack.pause(); audioTrack.flush(); audioTrack.release(); audioTrack = null; } } catch (Throwable e) {}
        try { if (codec != null) { codec.stop(); codec.release(); codec = null; } } catch (Throwable e) {}
        try { if (extractor != null) { extractor.release(); extractor = null; } } catch (Throwable e) {}
        try { if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; } } catch (Throwable e) {}
    }

    /**
     * On O and later with a saved request, that request is abandoned; otherwise the listener-less
     * form matches the null-listener requests in prepAudio().
     */
    void abandonFocus() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusReq != null) am.abandonAudioFocusRequest(focusReq);
            else am.abandonAudioFocus(null);
            focusReq = null;
        } catch (Throwable fe) {}
    }

    /**
     * Order: free playback, drop focus, restore the alarm volume, remove the notification, stop
     * the service. Because prevVol returns to -1, a second call does not restore the volume again.
     */
    void stopAll() {
        release();
        abandonFocus();
        // أعِد مستوى صوت المنبّه الأصلي لو كنا رفعناه
        try {
            if (prevVol >= 0) { AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE); am.setStreamVolume(AudioManager.STREAM_ALARM, prevVol, 0); dg("alarmVolRestored", now()); prevVol = -1; }
        } catch (Throwable ve) {}
        try { stopForeground(true); } catch (Throwable e) {}
        try { stopSelf(); } catch (Throwable e) {}
    }

    /**
     * When the system destroys the service, playback and focus are freed even if stopAll() never
     * ran.
     */
    @Override public void onDestroy() { release(); abandonFocus(); super.onDestroy(); }

    /**
     * Works only as a started service; binding returns no interface.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
