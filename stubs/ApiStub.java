/*
 * A stand-in for an OpenAI-compatible API, on 127.0.0.1: it recognises no speech and translates
 * nothing. Its transcription is the uploaded WAV's length and peak level, its chat answer the last
 * message marked （译）. Run: java stubs/ApiStub.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStub {
    private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // The OpenAI API answers 401 to a missing or wrong key, but here the Authorization header
        // is never read, so RunApp's empty key still gets 200 answers.
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String answer = null;
            if (ex.getRequestURI().getPath().endsWith("/audio/transcriptions")) {
                String wav = new String(body, StandardCharsets.ISO_8859_1);
                int data = wav.indexOf("data", wav.indexOf("WAVE")) + 8, fmt = wav.indexOf("fmt ") + 8, peak = 0;
                ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                int channels = b.getShort(fmt + 2), rate = b.getInt(fmt + 4);
                int end = Math.min(body.length, data + b.getInt(data - 4));
                for (int i = data; i + 1 < end; i += 2) peak = Math.max(peak, Math.abs(b.getShort(i)));
                answer = String.format("{\"text\":\"语音 %.2f 秒，峰值 %.1f dBFS\"}", (end - data) / 2.0 / channels / rate,
                        20 * Math.log10(peak / 32768.0 + 1e-9));
            } else if (ex.getRequestURI().getPath().endsWith("/chat/completions")) {
                String text = "";
                for (Matcher m = CONTENT.matcher(new String(body, StandardCharsets.UTF_8)); m.find(); ) text = m.group(1);
                answer = "{\"choices\":[{\"message\":{\"content\":\"（译）" + text + "\"}}]}";
            }
            byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.out.println("ApiStub on http://127.0.0.1:" + args[0] + "/v1");
    }
}
