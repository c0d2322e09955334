/*
 * The app's screen, built in code. VadService's callbacks come on other threads and are shown on
 * the UI thread.
 */
package com.wu.translator;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Passes itself to VadService.setListener and clearListener; as the test shows, an older screen
 * closing leaves a newer screen still registered.
 */
public class MainActivity extends Activity implements VadService.Listener {
    private SharedPreferences prefs;
    private EditText baseUrl, apiKey;
    private Button toggle;
    private TextView status, log;
    /**
     * Last state text from onState; onLevel puts it in front of each level readout, so the live
     * level never hides the state.
     */
    private String state = "已停止";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same preferences file Translator reads on every segment, so the server and
        // key saved in toggle reach the next request.
        prefs = getSharedPreferences(Translator.PREFS, MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The test finds views by this child order (0 server through 6 log scroll), so inserting
        // or reordering views shifts its indexes.
        root.addView(baseUrl = new EditText(this));
        baseUrl.setHint("服务器地址");
        baseUrl.setText(prefs.getString(Translator.BASE_URL, Translator.DEFAULT_BASE_URL));
        root.addView(apiKey = new EditText(this));
        apiKey.setHint("API Key");
        apiKey.setText(prefs.getString(Translator.API_KEY, ""));
        root.addView(toggle = new Button(this));
        toggle.setOnClickListener(v -> toggle());
        CheckBox paused = new CheckBox(this);
        root.addView(paused);
        paused.setText("暂停");
        paused.setOnCheckedChangeListener((v, on) -> { if (on) VadService.pause(); else VadService.resume(); });
        CheckBox armed = new CheckBox(this);
        root.addView(armed);
        armed.setText("声控");
        // Shows VadService's current armed flag, so a screen created while the service runs
        // matches it.
        armed.setChecked(VadService.isArmed());
        armed.setOnCheckedChangeListener((v, on) -> VadService.setArmed(on));
        root.addView(status = new TextView(this));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(log = new TextView(this));
        // Height 0 with weight 1 gives the log's scroll view all the vertical space left after the
        // other views.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        VadService.setListener(this);
        showState();
    }

    @Override protected void onDestroy() {
        VadService.clearListener(this);
        super.onDestroy();
    }

    /**
     * When the service runs, this only stops it and returns, leaving the fields unsaved. Otherwise
     * it saves the trimmed fields before starting, so Translator sees them. It starts at once only
     * if RECORD_AUDIO is already granted, and otherwise waits for onRequestPermissionsResult.
     */
    private void toggle() {
        if (VadService.isRunning()) { stopService(new Intent(this, VadService.class)); return; }
        prefs.edit().putString(Translator.BASE_URL, baseUrl.getText().toString().trim())
                .putString(Translator.API_KEY, apiKey.getText().toString().trim()).apply();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) start();
        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    /**
     * Only the first result is checked, since one permission is asked for. A denial, or an empty
     * array from a cancelled request, leaves the service stopped without any message.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) start();
    }

    private void start() { startForegroundService(new Intent(this, VadService.class)); }

    private void showState() {
        status.setText(state);
        toggle.setText(VadService.isRunning() ? "停止监听" : "开始监听");
    }

    @Override public void onLevel(float db, boolean speech) {
        // Example: state "监听中", db -12.04 and speech true give "监听中  -12.0 dBFS  人声"; the next
        // onState rewrites status without the level.
        runOnUiThread(() -> status.setText(String.format("%s  %.1f dBFS%s", state, db, speech ? "  人声" : "")));
    }
    @Override public void onState(String s) { runOnUiThread(() -> { state = s; showState(); }); }
    @Override public void onSegment(int ms, float peak, String path) {
        runOnUiThread(() -> log.append(String.format("片段 %d ms，峰值 %.1f dBFS\n", ms, peak)));
    }
    @Override public void onText(String src, String dst) { runOnUiThread(() -> log.append(src + " → " + dst + "\n")); }
}
