/*
 * Has each segment WAV transcribed and translated by an OpenAI-compatible API, one after another
 * on a background thread, and hands both texts to VadService.notifyText.
 */
package com.wu.translator;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Translator {
    static final String PREFS = "translator", BASE_URL = "base_url", API_KEY = "api_key",
            DEFAULT_BASE_URL = "https://api.openai.com/v1";
    private static final String PROMPT = "把用户的话翻译成中文；如果原文已是中文，就翻译成英文。只输出译文。";

    /**
     * Static and package-visible so tests can reset it to null; it holds the application context,
     * never an activity's.
     */
    static Translator instance;
    private final Context ctx;
    /**
     * One thread runs the segments in submission order, so texts arrive in segment order and a
     * slow request holds back later ones.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();

    private Translator(Context c) { ctx = c; }
    public static synchronized Translator get(Context c) {
        if (instance == null) instance = new Translator(c.getApplicationContext());
        return instance;
    }

    /** Returns at once; the segments are sent one after another. */
    public void process(String wavPath) { exec.execute(() -> translate(wavPath)); }

    /**
     * Transcribes, then sends the transcript to chat. Any exception, whether from I/O, a non-2xx
     * status or a missing JSON field, becomes a failure state and drops this segment, while later
     * segments are still tried.
     */
    private void translate(String wavPath) {
        try {
            // Read per segment, so a server or key saved while running applies from the next
            // segment on.
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String base = p.getString(BASE_URL, DEFAULT_BASE_URL), key = p.getString(API_KEY, "");
            File wav = new File(wavPath);
            String b = "vad" + System.nanoTime();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The multipart body is built by hand: a model part, then a file part followed by the
            // raw WAV bytes, closed by the boundary with two trailing dashes.
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\nwhisper-1\r\n--" + b
                    + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + wav.getName()
                    + "\"\r\nContent-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(Files.readAllBytes(wav.toPath()));
            body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
            String src = post(base + "/audio/transcriptions", key, "multipart/form-data; boundary=" + b,
                    body.toByteArray()).getString("text");
            // JSONObject escapes the transcript, so quotes or newlines in it keep the body valid
            // JSON.
            JSONObject chat = new JSONObject().put("model", "gpt-4o-mini").put("messages", new JSONArray()
                    .put(new JSONObject().put("role", "system").put("content", PROMPT))
                    .put(new JSONObject().put("role", "user").put("content", src)));
            String dst = post(base + "/chat/completions", key, "application/json",
                    chat.toString().getBytes(StandardCharsets.UTF_8))
                    .getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
            VadService.notifyText(src, dst);
        } catch (Exception e) { VadService.notifyState("翻译失败: " + e.getMessage()); }
    }

    /**
     * Returns the parsed body of a 2xx answer and otherwise throws. For example, a 500 gives an
     * IOException beginning "HTTP 500", which translate shows after its failure prefix.
     */
    private static JSONObject post(String url, String key, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + key);
            c.setRequestProperty("Content-Type", type);
            // The body is written and the stream closed before getResponseCode, which sends the
            // request and waits for the answer.
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
            int code = c.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + c.getResponseMessage());
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
                // The \A delimiter makes next return the whole stream at once; an empty body makes
                // it throw, which translate reports.
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } finally { c.disconnect(); }
    }
}
