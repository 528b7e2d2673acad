/*
 * Shows one call screen for both directions. An outgoing call arrives with "to", "name" and
 * "video" extras, generates a random call id and 32-byte key, sends an offer through
 * Sender.sendDirect and waits for an answer broadcast. An incoming call arrives with incomingJson
 * carrying the id, key and media; the user then accepts, which sends an answer and starts the
 * call, or declines, which sends a hangup. startCall runs a CallEngine against the relay host and
 * UDP port with the token and key, plus a one-second timer. The answered and ended flags keep the
 * start and end steps from running twice.
 */
package com.mivilin.hallou;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivilin.hallou.crypto.HallouCrypto;

import java.net.URL;

import org.json.JSONObject;

/** Écran d'appel chiffré (entrant et sortant). */
public class CallActivity extends AppCompatActivity {

    /**
     * keyB64 travels inside the signalling messages, so both sides hand the same key to
     * CallEngine.
     */
    private String peerNumber, peerName, callId, keyB64;
    /**
     * answered is set once by startCall. ended is set by hangup, decline or a remote hangup, after
     * which startCall and the timer do nothing.
     */
    private boolean video, outgoing, answered = false, ended = false;
    /**
     * Stays 0 until the call connects, which makes the logged duration 0.
     */
    private long startedAt = 0;
    private CallEngine engine;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView callName, callStatus, callKind;
    private View incomingBar, controls, videoBox;
    private ImageButton btnMute;
    private boolean muted = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_call);
        callName = findViewById(R.id.callName);
        callStatus = findViewById(R.id.callStatus);
        callKind = findViewById(R.id.callKind);
        incomingBar = findViewById(R.id.incomingBar);
        controls = findViewById(R.id.controls);
        videoBox = findViewById(R.id.videoBox);
        btnMute = findViewById(R.id.btnMute);

        String incomingJson = getIntent().getStringExtra("incomingJson");
        // The presence of incomingJson decides the direction; unparsable JSON closes the screen.
        if (incomingJson != null) {
            try {
                JSONObject call = new JSONObject(incomingJson);
                outgoing = false;
                peerNumber = call.optString("from");
                peerName = call.optString("fromName", peerNumber);
                callId = call.optString("callId");
                keyB64 = call.optString("key");
                video = "video".equals(call.optString("media"));
                callStatus.setText("Appel entrant chiffré");
                incomingBar.setVisibility(View.VISIBLE);
                controls.setVisibility(View.GONE);
            } catch (Exception e) { finish(); return; }
        } else {
            outgoing = true;
            peerNumber = getIntent().getStringExtra("to");
            peerName = getIntent().getStringExtra("name");
            video = getIntent().getBooleanExtra("video", false);
            // Every character outside lowercase a–f and the digits is replaced by "a", so the id
            // contains only those characters.
            callId = HallouCrypto.b64(HallouCrypto.randomBytes(16)).replaceAll("[^a-f0-9]", "a");
            keyB64 = HallouCrypto.b64(HallouCrypto.randomBytes(32));
            callStatus.setText("Sonnerie chiffrée…");
            incomingBar.setVisibility(View.GONE);
            controls.setVisibility(View.VISIBLE);
            sendOffer();
        }

        // Falls back to the number when no name was given.
        callName.setText(peerName == null ? peerNumber : peerName);
        callKind.setText(video ? "APPEL VIDÉO CHIFFRÉ" : "APPEL AUDIO CHIFFRÉ");
        ((TextView) findViewById(R.id.avatarText)).setText(Ui.initial(peerName));
        videoBox.setVisibility(video ? View.VISIBLE : View.GONE);

        findViewById(R.id.btnHangup).setOnClickListener(v -> hangup(true));
        findViewById(R.id.btnAccept).setOnClickListener(v -> accept());
        findViewById(R.id.btnDecline).setOnClickListener(v -> decline());
        btnMute.setOnClickListener(v -> {
            muted = !muted;
            // Before the engine exists, toggling changes only the flag and the button alpha.
            if (engine != null) engine.setMuted(muted);
            btnMute.setAlpha(muted ? 0.4f : 1f);
        });
        findViewById(R.id.btnSpeaker).setOnClickListener(v -> {
            if (engine != null) {
                // This button only switches the speaker on; nothing here switches it off.
                engine.setSpeaker(true);
                Toast.makeText(this, "Haut-parleur activé", Toast.LENGTH_SHORT).show();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // 71 is the request code passed to the permission prompt.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 71);
        }

        // signalisation d'appel reçue par la synchro : réponse ou raccrochage du correspondant
        callReceiver = new BroadcastReceiver() {
            // Parses the call JSON from the broadcast; a bad payload is ignored through the catch
            // below.
            @Override public void onReceive(Context c, Intent i) {
                try {
                    JSONObject call = new JSONObject(i.getStringExtra(SyncService.EXTRA_CALL));
                    // Broadcasts for any other call id are ignored.
                    if (!callId.equals(call.optString("callId"))) return;
                    String action = call.optString("action");
                    // An answer only matters on the calling side before the call has started.
                    if ("answer".equals(action) && outgoing && !answered) startCall();
                    else if ("hangup".equals(action) && !ended) {
                        ended = true;
                        callStatus.setText("Appel terminé");
                        logCall();
                        cleanup();
                        // The 600 ms delay leaves "Appel terminé" visible.
                        handler.postDelayed(() -> finish(), 600);
                    }
                } catch (Exception ignored) {}
            }
        };
    }

    private String host() {
        // The relay host is taken from the server URL; a malformed URL falls back to loopback.
        try { return new URL(App.I.serverUrl()).getHost(); } catch (Exception e) { return "127.0.0.1"; }
    }

    private void sendOffer() {
        new Thread(() -> {
            try {
                JSONObject call = new JSONObject().put("t", "call").put("action", "offer").put("callId", callId)
                        .put("media", video ? "video" : "audio").put("key", keyB64)
                        .put("senderName", App.I.name());
                Sender.sendDirect(peerNumber, "call", call);
            } catch (Exception e) {
                // On failure the screen stays open and shows the error.
                runOnUiThread(() -> callStatus.setText("Échec de l'appel : " + e.getMessage()));
            }
        }).start();
    }

    private void accept() {
        // If sending the answer fails, the screen shows the error and the call does not start.
        if (answered) return;
        new Thread(() -> {
            try {
                JSONObject call = new JSONObject().put("t", "call").put("action", "answer").put("callId", callId)
                        .put("media", video ? "video" : "audio").put("key", keyB64)
                        .put("senderName", App.I.name());
                Sender.sendDirect(peerNumber, "call", call);
            } catch (Exception e) { runOnUiThread(() -> callStatus.setText("Échec de l'appel : " + e.getMessage())); return; }
            // Posted to the UI thread because startCall changes views.
            runOnUiThread(this::startCall);
        }).start();
    }

    private void decline() {
        ended = true;
        new Thread(() -> {
            try {
                Sender.sendDirect(peerNumber, "call", new JSONObject().put("t", "call").put("action", "hangup")
                        .put("callId", callId).put("key", keyB64));
            } catch (Exception ignored) {}
        }).start();
        // A declined call is logged as incoming with duration 0.
        App.I.db.addCall(peerNumber, peerName, video, "entrant", 0);
        finish();
    }

    private void startCall() {
        if (answered || ended) return;
        answered = true;
        incomingBar.setVisibility(View.GONE);
        controls.setVisibility(View.VISIBLE);
        callStatus.setText("Connexion chiffrée…");
        if (engine == null) {
            // Engine status callbacks are posted to the UI thread and dropped once the call has
            // ended.
            engine = new CallEngine(this, callId, host(), App.I.udpPort(), App.I.token(), keyB64,
                    s -> runOnUiThread(() -> { if (!ended) callStatus.setText(s); }));
            // A mute tapped while the call was ringing carries over to the engine.
            if (muted) engine.setMuted(true);
            engine.start();
        }
        // Each side starts its own clock when it connects locally.
        startedAt = System.currentTimeMillis();
        handler.post(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning without reposting stops the loop.
            if (ended || startedAt == 0) return;
            long s = (System.currentTimeMillis() - startedAt) / 1000;
            // 75 s shows "01:15"; minutes are not capped, so 3600 s shows "60:00".
            callStatus.setText("Appel chiffré · " + String.format("%02d:%02d", s / 60, s % 60));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * notify decides whether the peer is sent a hangup; the local call is logged either way.
     */
    private void hangup(boolean notify) {
        if (ended) return;
        ended = true;
        new Thread(() -> {
            if (notify) {
                try {
                    Sender.sendDirect(peerNumber, "call", new JSONObject().put("t", "call").put("action", "hangup")
                            .put("callId", callId).put("key", keyB64));
                } catch (Exception ignored) {}
            }
        }).start();
        logCall();
        cleanup();
        finish();
    }

    /** Logs the call in its direction; a call that never connected gets duration 0. */
    private void logCall() {
        long dur = startedAt != 0 ? (System.currentTimeMillis() - startedAt) / 1000 : 0;
        App.I.db.addCall(peerNumber, peerName, video, outgoing ? "sortant" : "entrant", dur);
    }

    private void cleanup() {
        handler.removeCallbacks(tick);
        // Nulling engine makes a second cleanup, as hangup followed by onDestroy does, skip the
        // stop.
        if (engine != null) { engine.stop(); engine = null; }
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(9001);
        } catch (Exception ignored) {}
    }

    private BroadcastReceiver callReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter(SyncService.ACTION_CALL);
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 and keeps the receiver from getting
        // broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(callReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(callReceiver, f);
    }

    /**
     * The receiver is registered only while the screen is visible, so signalling that arrives
     * while it is stopped is not seen here. Unregistering an unregistered receiver throws, hence
     * the catch.
     */
    @Override protected void onStop() { super.onStop(); try { unregisterReceiver(callReceiver); } catch (Exception ignored) {} }

    @Override protected void onDestroy() {
        // A connected call that is still live notifies the peer when the activity is destroyed.
        if (!ended && answered) hangup(true);
        cleanup();
        super.onDestroy();
    }

    /**
     * Before the call has ended, back hangs up and tells the peer, even while it is still ringing;
     * once the call has ended, back behaves normally.
     */
    @Override public void onBackPressed() { if (!ended) hangup(true); else super.onBackPressed(); }
}
