/*
 * Runs the app on the WAV named by the wav property, with stubs/ApiStub.java answering in a
 * separate java process on a free port. It reuses MainActivityTest's helpers to type the server,
 * start, feed the samples and stop, then prints the status and log.
 */
package com.wu.translator;

import static com.wu.translator.MainActivityTest.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Runs the app on a 16 kHz mono 16-bit WAV, with the API stand-in, and prints the screen:
 * mvn -q test -Dtest=RunApp -Dwav=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test public void run() throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(System.getProperty("wav")));
        // One short per frame, matching the mono 16-bit little-endian input the doc names.
        short[] pcm = new short[(int) in.getFrameLength()];
        ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Process stub = new ProcessBuilder("java", "stubs/ApiStub.java", String.valueOf(port)).start();
        try {
            // Blocks until the child prints its first line, which it does after its server starts.
            new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine(); // serving
            MainActivityTest app = new MainActivityTest();
            app.open();
            app.type("http://127.0.0.1:" + port + "/v1", "");
            app.tapStart();
            feed(pcm);
            play(0, 50);
            // Waits up to 60 s for every segment line to have its arrow line. The result is not
            // checked, so the output shows whatever arrived.
            until(() -> app.text(6).split("片段", -1).length == app.text(6).split("→", -1).length, 60000);
            app.view(2).performClick();
            app.close();
            System.out.println("状态: " + app.text(5) + "\n" + app.text(6));
        } finally { stub.destroy(); }
    }
}
