/*
 * Drives MainActivity and VadService together under Robolectric. The shadow AudioRecord reads 20
 * ms frames handed over through a SynchronousQueue, and a local HttpServer answers both API calls
 * while recording each request. Each test taps views by child index and starts the service as the
 * system would after a permission grant. It then plays square waves or silence and reads the
 * status and log after idling the main looper. Pacing rests on the queue hand-off, and
 * ShadowSystemClock.advanceBy moves time past idle limits.
 */
package com.wu.translator;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The screen, with a microphone fed by feed and play and a local API typed in: url("v1"), key k1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An offer returns only once the worker's read has taken the frame, which is what lets feed,
     * play and sync pace the worker.
     */
    private static final SynchronousQueue<short[]> frames = new SynchronousQueue<>();
    /** Each API request: path, Authorization, body. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    private HttpServer api;
    ActivityController<MainActivity> screen;
    MainActivity activity;
    ServiceController<VadService> service;

    @Before public void open() throws Exception {
        // Each read waits 2 ms and returns 0 when no frame or an empty one comes. A frame is
        // copied as size samples, so it must hold at least that many.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                short[] f = null;
                try { f = frames.poll(2, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) { }
                if (f == null || f.length == 0) return 0;
                System.arraycopy(f, 0, a, offset, size);
                return size;
            }
        });
        // VadService keeps its pause state across tests, and Translator keeps its singleton with
        // an earlier test's context and executor, so both are reset here.
        VadService.resume();
        Translator.instance = null;
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(ex.getRequestURI().getPath() + "\n" + ex.getRequestHeaders().getFirst("Authorization") + "\n" + body);
            // One body answers both endpoints: text for transcription, choices for chat. The
            // number in text is the request count including this one, so the first transcription
            // gives "你好 1".
            byte[] out = ("{\"text\":\"你好 " + requests.size() + "\",\"choices\":[{\"message\":{\"content\":\"hello\"}}]}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        api.start();
        // setup runs onCreate, which fills the fields from saved preferences; type then overwrites
        // them.
        activity = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        type(url("v1"), "k1");
    }

    String url(String path) { return "http://127.0.0.1:" + api.getAddress().getPort() + "/" + path; }

    void type(String server, String key) {
        ((TextView) view(0)).setText(server);
        ((TextView) view(1)).setText(key);
    }

    /** Taps start, grants RECORD_AUDIO and starts the service as the system does. */
    void tapStart() throws InterruptedException {
        // RECORD_AUDIO starts ungranted here, so the click saves the fields and asks for it. The
        // result callback and the service start are driven by hand, because Robolectric only
        // records startForegroundService.
        view(2).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).grantPermissions(RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        service = Robolectric.buildService(VadService.class, shadowOf(activity.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        sync();
    }

    /** Hands the samples to the worker as 20 ms frames. */
    static void feed(short[] samples) throws InterruptedException {
        // copyOfRange pads a last partial frame with zeros to 320 samples; each offer waits up to
        // 10 s for the worker to take it.
        for (int i = 0; i < samples.length; i += 320) frames.offer(Arrays.copyOfRange(samples, i, i + 320), 10, TimeUnit.SECONDS);
    }

    /** Plays count frames of a square wave (8000 is about -12 dBFS) and waits for the worker. */
    static void play(int amplitude, int count) throws InterruptedException {
        short[] s = new short[320 * count];
        for (int i = 0; i < s.length; i++) s[i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
        feed(s);
        sync();
    }

    static void utterance() throws InterruptedException {
        play(8000, 50);
        // 50 loud frames (1 s) then 30 silent ones (0.6 s), which the tests expect to give one 960
        // ms segment.
        play(0, 30);
    }

    /** Waits until the worker has handled every frame: it takes this empty one on its next read. */
    static void sync() throws InterruptedException { frames.offer(new short[0], 10, TimeUnit.SECONDS); }

    static void joinWorkers() throws InterruptedException {
        // Joins each worker for up to 5 s so none outlives its test and reads the next test's
        // frames.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("vad-worker")) t.join(5000);
    }

    /** Runs the UI thread until the condition holds or the time is up. */
    static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        // Callbacks from the worker and Translator threads post to the main looper, which runs
        // only when idled, so each pass idles it before checking.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** The screen's views: 0 server, 1 key, 2 button, 3 暂停, 4 声控, 5 status, 6 log. */
    View view(int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    String text(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        View v = view(index);
        return ((TextView) (v instanceof ScrollView ? ((ScrollView) v).getChildAt(0) : v)).getText().toString();
    }

    @After public void close() throws InterruptedException {
        if (service != null) service.destroy();
        joinWorkers();
        api.stop(0);
    }

    /**
     * Drops every log line not starting with 片段, so translation lines arriving at any time do not
     * disturb the comparison.
     */
    private String segments() { return text(6).replaceAll("(?m)^(?!片段).*\n", ""); }

    @Test public void startButtonRunsTheServiceInTheForeground() throws Exception {
        tapStart();
        assertEquals("vad", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(text(5).startsWith("监听中"));
        assertEquals("停止监听", text(2));
        service.startCommand(0, 2);
        // A second start command must not start another worker thread.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("vad-worker")).count());
    }

    @Test public void savesUtterancesAsWavAndDropsBlips() throws Exception {
        tapStart();
        // Five loud frames (100 ms) then silence make a blip that yields neither a log line nor a
        // file.
        play(8000, 5);
        play(0, 30);
        utterance();
        assertTrue(segments().matches("片段 960 ms，峰值 -12.\\d dBFS\n"));
        File[] wavs = new File(activity.getExternalFilesDir(null), "segments").listFiles();
        assertEquals(1, wavs.length);
        // RIFF, 36 + 44800, WAVE, fmt: 16, PCM, mono, 16000 Hz, 32000 B/s, 2, 16 bits; data: 44800 (1.4 s)
        assertEquals("5249464624af000057415645666d7420100000000100010080" + "3e0000007d0000020010006461746100af0000",
                HexFormat.of().formatHex(Files.readAllBytes(wavs[0].toPath()), 0, 44));
        assertEquals(44 + 44800, wavs[0].length());
    }

    @Test public void translatesEachSegmentAndKeepsListeningAfterAFailure() throws Exception {
        tapStart();
        utterance();
        assertTrue(until(() -> text(6).contains("你好 1 → hello"), 10000));
        assertTrue(requests.get(0).matches("(?s)/v1/audio/transcriptions\nBearer k1\n.*"
                + "name=\"model\"\r\n\r\nwhisper-1\r\n.*audio/wav\r\n\r\nRIFF.*"));
        assertTrue(requests.get(1).matches("(?s)/v1/chat/completions\nBearer k1\n\\{\"model\":\"gpt-4o-mini\".*"
                + "\\{\"role\":\"user\",\"content\":\"你好 1\"}]}"));
        status = 500;
        utterance();
        // The failed transcription gets no chat request and no log line, but it still counts. The
        // transcriptions are therefore requests 1, 3 and 4, and the last one yields "你好 4".
        assertTrue(until(() -> text(5).startsWith("翻译失败: HTTP 500"), 10000));
        status = 200;
        utterance();
        assertTrue(until(() -> text(6).contains("你好 4 → hello"), 10000));
    }

    @Test public void pauseDropsSpeechUntilResumed() throws Exception {
        tapStart();
        // Speech begun before pausing yields no segment either.
        play(8000, 10);
        view(3).performClick();
        utterance();
        assertEquals("", segments());
        view(3).performClick();
        utterance();
        assertTrue(segments().startsWith("片段 960 ms"));
    }

    @Test public void voiceControlWaitsForSustainedSound() throws Exception {
        tapStart();
        view(4).performClick();
        play(0, 1);
        assertTrue(text(5).startsWith("声控待机，等待声音唤起"));
        // Eleven loud frames do not wake it, and a silent frame restarts the count; the twelfth
        // loud frame in a row (240 ms) does wake it.
        play(8000, 11);
        play(0, 1);
        play(8000, 11);
        assertTrue(text(5).startsWith("声控待机，等待声音唤起"));
        play(8000, 1);
        assertTrue(text(5).startsWith("声音唤起，开始监听"));
        utterance();
        assertTrue(segments().startsWith("片段 960 ms"));
        // After 10 s without sound the armed service returns to standby but keeps running;
        // disarming brings back plain listening.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10001));
        play(0, 1);
        assertTrue(text(5).startsWith("待机中，等待声音唤起"));
        assertTrue(VadService.isRunning());
        view(4).performClick();
        play(0, 1);
        assertTrue(text(5).startsWith("监听中"));
    }

    @Test public void closesAfterTenIdleSeconds() throws Exception {
        tapStart();
        ShadowSystemClock.advanceBy(Duration.ofMillis(10001));
        // This uses feed rather than play because the worker ends after this frame and would never
        // take sync's empty frame.
        feed(new short[320]);
        joinWorkers();
        assertEquals("已停止", text(5));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Robolectric does not destroy a service that stops itself, so the test does, after which
        // isRunning turns false.
        service.destroy();
        assertFalse(VadService.isRunning());
    }

    @Test public void stopButtonEndsTheService() throws Exception {
        tapStart();
        view(4).performClick();
        view(2).performClick();
        assertEquals(VadService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded, so the test destroys the service; that also clears the
        // armed flag and releases the wake lock.
        service.destroy();
        joinWorkers();
        assertFalse(VadService.isRunning() || VadService.isArmed() || ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("已停止", text(5));
    }

    @Test public void typedServerAndKeyAreWhatTranslatorUses() throws Exception {
        type(url("v2"), "k2");
        tapStart();
        utterance();
        assertTrue(until(() -> text(6).contains("→"), 10000));
        assertTrue(requests.get(0).startsWith("/v2/audio/transcriptions\nBearer k2\n"));
    }

    @Test public void anOlderScreenClosingLeavesTheNewOneListening() {
        ActivityController<MainActivity> newer = Robolectric.buildActivity(MainActivity.class).setup();
        // The newer screen registers before the older one is destroyed, and notifyState must still
        // reach the newer status view.
        screen.destroy();
        activity = newer.get();
        VadService.notifyState("a");
        assertEquals("a", text(5));
    }
}
