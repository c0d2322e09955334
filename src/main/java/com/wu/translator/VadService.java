/*
 * Runs a foreground Android service whose worker thread reads 16 kHz mono 16-bit PCM from the
 * microphone in 20 ms frames. It compares each frame's dBFS level with an adaptive noise floor to
 * find where speech starts and ends, and buffers each utterance. Segments of at least 300 ms are
 * written as WAV files and their paths are passed to Translator. Static volatile flags (listener,
 * paused, armed, runningFlag) are shared between caller threads and the worker. The level, state
 * and segment callbacks from the loop run on the worker thread, while notifyText and notifyState
 * run on whichever thread calls them.
 */
package com.wu.translator;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Local VAD (energy + adaptive noise-floor + coherent onset), final-only, saves segment WAVs. */
public class VadService extends Service {
    public static final String TAG = "VadService";
    private static final int SAMPLE_RATE = 16000;
    /**
     * 320 samples at 16000 Hz is 20 ms, so every frame-count constant converts to time at 20 ms
     * per frame.
     */
    private static final int FRAME = 320; // 20 ms
    private static final int ONSET_FRAMES = 3; // require coherent speech onset
    private static final int SILENCE_FRAMES = 22; // ~440 ms silence = utterance end
    private static final int MIN_SPEECH_MS = 300;

    public interface Listener {
        void onLevel(float db, boolean speech);
        void onState(String s);
        void onSegment(int ms, float peak, String path);
        void onText(String src, String dst);
    }
    /**
     * There is a single listener slot, and clearListener only empties it when the same instance is
     * passed, so it never removes a listener set later by someone else.
     */
    private static volatile Listener listener;
    public static void setListener(Listener l) { listener = l; }
    public static void clearListener(Listener l) { if (listener == l) listener = null; }
    /**
     * While paused the loop keeps reading the microphone but discards frames, drops any partial
     * segment and keeps refreshing the idle timer so that no timeout fires.
     */
    private static volatile boolean paused;
    public static void pause() { paused = true; }
    public static void resume() { paused = false; }
    // Voice-Control arming: when ON, VAD idles until sound is heard, then listens until 10 s of inactivity
    private static volatile boolean armed;
    /**
     * 12 consecutive frames at 20 ms each is 240 ms above LOUD_DB.
     */
    private static final int LOUD_FRAMES = 12; // ~240 ms sustained loud to arm
    private static final float LOUD_DB = -30f;
    private static final int IDLE_TIMEOUT_MS = 10000;
    public static void setArmed(boolean a) { armed = a; }
    public static boolean isArmed() { return armed; }
    public static void notifyText(String s, String d) { Listener l=listener; if(l!=null) l.onText(s, d); }
    public static void notifyState(String s) { Listener l=listener; if(l!=null) l.onState(s); }

    /**
     * The per-instance flag controls the worker loop, and the static copy only reports status
     * through isRunning.
     */
    private volatile boolean running;
    private static volatile boolean runningFlag;
    public static boolean isRunning() { return runningFlag; }
    private Thread worker;
    private PowerManager.WakeLock wakeLock;
    private AudioRecord record;

    private static final String CHANNEL_ID = "vad";

    @Override public void onCreate() {
        super.onCreate();
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "语音监听", NotificationManager.IMPORTANCE_MIN);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("AI翻译机")
                .setContentText("正在监听人声（VAD）")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setOngoing(true)
                .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1, buildNotification());
        // This guard means repeated start commands only re-post the notification, without creating
        // a second worker thread or wake lock.
        if (!running) {
            running = true;
            runningFlag = true;
            PowerManager pm = getSystemService(PowerManager.class);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ai:translate");
            wakeLock.acquire();
            worker = new Thread(this::loop, "vad-worker");
            worker.start();
        }
        return START_STICKY;
    }

    @SuppressLint("MissingPermission")
    private void loop() {
        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 5120 bytes, which is 160 ms of 16-bit mono audio.
        int bufSize = Math.max(minBuf, FRAME * 16);
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        } catch (Exception e) { state("录音初始化失败: " + e.getMessage()); stopSelf(); return; }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) { state("麦克风被占用或不可用"); record.release(); stopSelf(); return; }
        record.startRecording();
        state("监听中");

        float noiseDb = -60f;
        int onsetCount = 0, silenceCount = 0, loudRun = 0;
        // When not armed, listening begins immediately.
        boolean inSpeech = false, active = !armed;
        // track arm transitions explicitly (init reflects current state, so no false startup transition)
        boolean prevArmed = armed;
        float segPeak = -120f;
        final float[] preRoll = new float[5]; // levels of the last 5 frames
        int prIdx = 0;
        ByteArrayOutputStream seg = new ByteArrayOutputStream();
        short[] buf = new short[FRAME];
        long lastSpeechMs = SystemClock.uptimeMillis();
        while (running) {
            int n = record.read(buf, 0, buf.length);
            // No data skips the frame and reads again, and an error code ends the loop.
            if (n < 0) break; if (n == 0) continue;
            if (paused) { if (inSpeech) { inSpeech = false; seg.reset(); state("监听中"); } onsetCount=0; silenceCount=0; lastSpeechMs = SystemClock.uptimeMillis(); continue; }
            // edge-detect arm toggles
            if (armed != prevArmed) { prevArmed = armed; inSpeech=false; seg.reset();
                active = !armed; lastSpeechMs = SystemClock.uptimeMillis(); // armed: idle until loud sound; disarmed: listen immediately
                state(armed ? "声控待机，等待声音唤起" : "监听中"); }
            double sum = 0; for (int i = 0; i < n; i++) sum += (double) buf[i] * buf[i];
            // The level is the RMS relative to full scale 32768, and 1e-9 keeps log10 away from
            // zero, so digital silence gives about -180 dBFS. For example, an RMS of 3277 gives
            // about -20 dBFS.
            float db = (float) (20 * Math.log10(Math.sqrt(sum / n) / 32768.0 + 1e-9));

            // armed & not active: idle, wait for sustained loud sound to start the 10 s session
            if (armed && !active) {
                level(db, false);
                // Arming needs 12 consecutive frames above -30 dBFS, and any quieter frame
                // restarts the count.
                if (db > LOUD_DB) { if (++loudRun >= LOUD_FRAMES) { loudRun = 0; active = true; lastSpeechMs = SystemClock.uptimeMillis(); state("声音唤起，开始监听"); } }
                else loudRun = 0;
                continue;
            }

            // 10 s inactivity idle
            if (SystemClock.uptimeMillis() - lastSpeechMs > IDLE_TIMEOUT_MS) {
                // When disarmed, 10 s without speech ends the loop and the service. When armed,
                // the loop only drops back to waiting for a loud sound.
                if (!armed) { state("闲置 10 秒，已自动关闭"); running = false; break; }
                active = false; inSpeech = false; seg.reset(); state("待机中，等待声音唤起"); continue;
            }

            // noise floor: fast down, very slow up
            if (db < noiseDb) noiseDb += (db - noiseDb) * 0.05f; else noiseDb += (db - noiseDb) * 0.001f;
            // threshold: 9 dB over noise, floored at -45 dBFS
            float enter = Math.max(noiseDb + 9f, -45f);
            // For example, a floor of -60 gives max(-51, -45) = -45, and a floor of -40 gives -31.
            boolean loud = db > enter;
            level(db, inSpeech);

            if (!inSpeech) {
                // Onset needs 3 consecutive loud frames (60 ms), and only the third of them is
                // stored in the segment.
                if (loud) { onsetCount++; } else onsetCount = 0;
                preRoll[prIdx++ % preRoll.length] = db;
                if (onsetCount >= ONSET_FRAMES) {
                    inSpeech = true; silenceCount = 0; segPeak = db; lastSpeechMs = SystemClock.uptimeMillis();
                    seg.reset();
                    for (short v : buf) writeShort(seg, v); // prepend current frame
                    state("检测到人声");
                }
            } else {
                // Every frame while in speech is appended, including the trailing quiet ones.
                for (short v : buf) writeShort(seg, v);
                if (db > segPeak) segPeak = db;
                // end threshold sits 3 dB below the start threshold
                if (db < enter - 3f) silenceCount++; else silenceCount = 0;
                // 22 quiet frames end the utterance. Those roughly 440 ms of silence stay in the
                // saved segment but are not counted in the utterance's length.
                if (silenceCount >= SILENCE_FRAMES) {
                    inSpeech = false; onsetCount = 0;
                    // Bytes divided by 2 give the sample count, less the trailing quiet frames.
                    // For example, 9600 bytes of speech is 4800 samples, which is 300 ms, exactly
                    // the minimum kept.
                    int ms = (seg.size() / 2 - SILENCE_FRAMES * FRAME) * 1000 / SAMPLE_RATE;
                    if (ms >= MIN_SPEECH_MS) {
                        // saveWav returns null on failure. The segment callback still receives
                        // that null path, but Translator is skipped.
                        String path = saveWav(seg.toByteArray());
                        segment(ms, segPeak, path);
                        // Hand the segment to Translator.
                        if (path != null) Translator.get(this).process(path);
                        Log.i(TAG, "SEG " + ms + "ms peak=" + String.format("%.1f", segPeak) + "dBFS file=" + path);
                    }
                    // Ending a segment counts as activity, so the 10 s idle timer restarts from
                    // here.
                    seg.reset(); lastSpeechMs = SystemClock.uptimeMillis(); state("监听中");
                }
            }
        }
        // This is reached once running is false or a read fails. stopSelf leads to onDestroy, which
        // releases the wake lock.
        record.stop(); record.release(); record = null;
        state("已停止"); stopSelf();
    }

    /**
     * The low byte is written first, giving the little-endian sample order that the WAV data chunk
     * expects.
     */
    private static void writeShort(ByteArrayOutputStream out, short v) { out.write(v & 0xff); out.write((v >> 8) & 0xff); }

    /**
     * Writes a 44-byte RIFF header followed by the raw PCM. The header declares PCM format 1, one
     * channel, 16000 Hz, a byte rate of 32000, a block align of 2 and 16 bits per sample. The RIFF
     * size is 36 plus the data length, and the file name uses the current time in milliseconds.
     */
    private String saveWav(byte[] pcm) {
        try {
            File dir = new File(getExternalFilesDir(null), "segments");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, "seg_" + System.currentTimeMillis() + ".wav");
            FileOutputStream fos = new FileOutputStream(f);
            int dataLen = pcm.length, byteRate = SAMPLE_RATE * 2;
            byte[] h = new byte[44];
            h[0]='R';h[1]='I';h[2]='F';h[3]='F';putInt(h,4,36+dataLen);h[8]='W';h[9]='A';h[10]='V';h[11]='E';
            h[12]='f';h[13]='m';h[14]='t';h[15]=' ';putInt(h,16,16);putShort(h,20,(short)1);putShort(h,22,(short)1);
            putInt(h,24,SAMPLE_RATE);putInt(h,28,byteRate);putShort(h,32,(short)2);putShort(h,34,(short)16);
            h[36]='d';h[37]='a';h[38]='t';h[39]='a';putInt(h,40,dataLen);
            try { fos.write(h); fos.write(pcm); } finally { fos.close(); }
            return f.getAbsolutePath();
        } catch (Exception e) { Log.e(TAG, "saveWav failed", e); return null; }
    }
    /**
     * Stores a 32-bit value little-endian, as the RIFF fields require.
     */
    private static void putInt(byte[] b,int o,int v){b[o]=(byte)(v&0xff);b[o+1]=(byte)((v>>8)&0xff);b[o+2]=(byte)((v>>16)&0xff);b[o+3]=(byte)((v>>24)&0xff);} 
    private static void putShort(byte[] b,int o,short v){b[o]=(byte)(v&0xff);b[o+1]=(byte)((v>>8)&0xff);} 

    private void level(float db,boolean s){ Listener l=listener; if(l!=null)l.onLevel(db,s); }
    private void segment(int ms,float peak,String p){ Listener l=listener; if(l!=null)l.onSegment(ms,peak,p); }
    private void state(String s){ Log.i(TAG,"STATE "+s); Listener l=listener; if(l!=null)l.onState(s); }

    @Override public void onDestroy() {
        // Clearing running lets the worker exit after its current read. Clearing armed makes the
        // next start listen immediately.
        running = false; runningFlag = false; armed = false;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
