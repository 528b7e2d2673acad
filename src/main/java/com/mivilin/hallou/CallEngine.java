/*
 * Runs a two-way voice call through a UDP relay. start() resolves the relay, opens a socket,
 * registers with a HELLO datagram, opens speaker playback and microphone capture, then starts one
 * send thread and one receive thread. The send loop encrypts each 640-byte microphone frame under
 * a fresh 12-byte random nonce and sends nonce followed by ciphertext. The receive loop splits
 * incoming datagrams the same way, decrypts them and plays the PCM. Both loops run while the
 * volatile running flag is set, and stop() clears it, sends BYE and releases the socket and audio
 * devices.
 */
package com.mivilin.hallou;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.mivilin.hallou.crypto.HallouCrypto;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Moteur d'appel audio chiffré via relais UDP.
 * Capture micro 16 kHz PCM16 mono → chiffrés en paquets AES-GCM → envoyés au relais,
 * paquets reçus → déchiffrés + joués.
 */
public class CallEngine {

    public interface Listener { void onState(String msg); }

    private static final String TAG = "HallouCall";
    private static final int RATE = 16000;
    private static final int FRAME = 640; // 20 ms de PCM16 à 16 kHz = 640 octets

    private final Context ctx;
    private final String callId, host, token, keyB64;
    private final int udpPort;
    private final Listener listener;
    private final byte[] key;
    /**
     * Both directions use this same label as associated data, so decryption expects exactly the
     * label the sender used.
     */
    private final byte[] aad = HallouCrypto.utf8("HallouCall");

    private DatagramSocket socket;
    private InetAddress addr;
    private AudioRecord record;
    private AudioTrack track;
    private volatile boolean running = false;
    private volatile boolean muted = false;
    private volatile boolean speaker = false;
    private Thread recvThread, sendThread;

    public CallEngine(Context ctx, String callId, String host, int udpPort, String token, String keyB64, Listener listener) {
        this.ctx = ctx; this.callId = callId; this.host = host; this.udpPort = udpPort;
        this.token = token; this.keyB64 = keyB64; this.listener = listener;
        // The base64 key is decoded once here and shared by both loops for every packet.
        this.key = HallouCrypto.unb64(keyB64);
    }

    /**
     * The flag makes the send loop zero its frames even if the system mute call below fails, since
     * that failure is ignored.
     */
    public void setMuted(boolean m) {
        muted = m;
        try { ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(m); } catch (Exception ignored) {}
    }
    public void setSpeaker(boolean on) {
        speaker = on;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // Communication mode is set before the speakerphone is switched, as start() also does.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(on);
        } catch (Exception ignored) {}
    }

    public void start() {
        // A second call while running returns at once, so the relay is registered only once per
        // run.
        if (running) return;
        running = true;
        new Thread(() -> {
            try {
                addr = InetAddress.getByName(host);
                socket = new DatagramSocket();
                // The 400 ms timeout makes receive() return regularly so recvLoop can recheck
                // running and exit after stop().
                socket.setSoTimeout(400);
                // Enregistrement auprès du relais (HELLO callId token)
                byte[] hello = ("HELLO " + callId + " " + token).getBytes("UTF-8");
                socket.send(new DatagramPacket(hello, hello.length, addr, udpPort));
                try { AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE); am.setMode(AudioManager.MODE_IN_COMMUNICATION); } catch (Exception ignored) {}
                // Audio is opened before the loops start; if capture is still null, the send loop
                // waits in 20 ms steps.
                startAudio();
                // If stop() ran during this set-up, what it could not yet release is released here.
                if (!running) { stop(); return; }
                recvThread = new Thread(this::recvLoop, "hallou-call-recv");
                recvThread.start();
                sendThread = new Thread(this::sendLoop, "hallou-call-send");
                sendThread.start();
                if (listener != null) listener.onState("Appel chiffré en cours");
            } catch (Exception e) {
                Log.e(TAG, "démarrage", e);
                stop();
                if (listener != null) listener.onState("Relais indisponible : " + e.getMessage());
            }
        }, "hallou-call-init").start();
    }

    private void startAudio() {
        try {
            int minOut = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A non-positive minimum buffer size leaves track null, and recvLoop then drops
            // decrypted audio.
            if (minOut > 0) {
                track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minOut, FRAME * 8), AudioTrack.MODE_STREAM);
                track.play();
            }
        } catch (Exception e) { Log.e(TAG, "AudioTrack", e); }
        try {
            // Without the microphone permission, record stays null and the call only receives
            // audio.
            if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                int minIn = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minIn, FRAME * 8));
                // A recorder that failed to initialise is released and nulled so sendLoop never
                // reads from it.
                if (record.getState() == AudioRecord.STATE_INITIALIZED) record.startRecording();
                else { record.release(); record = null; }
            }
        } catch (Exception e) { Log.e(TAG, "AudioRecord", e); record = null; }
    }

    private void sendLoop() {
        byte[] buf = new byte[FRAME];
        try {
            while (running) {
                if (record == null || socket == null) { Thread.sleep(20); continue; }
                int n = record.read(buf, 0, FRAME);
                if (n <= 0) { Thread.sleep(10); continue; }
                // Only the n bytes actually read are copied, so a short read sends no stale bytes
                // from earlier frames.
                byte[] chunk = new byte[n];
                System.arraycopy(buf, 0, chunk, 0, n);
                // While muted, silent frames are still encrypted and sent, so packets keep
                // flowing.
                if (muted) Arrays.fill(chunk, (byte) 0);
                byte[] nonce = HallouCrypto.randomBytes(12);
                byte[] ct = HallouCrypto.aesGcmEncrypt(key, nonce, chunk, aad);
                byte[] pkt = HallouCrypto.concat(nonce, ct);
                // Any send error ends the loop; it is logged only while running, so the error
                // caused by stop() closing the socket stays quiet.
                socket.send(new DatagramPacket(pkt, pkt.length, addr, udpPort));
            }
        } catch (Exception e) { if (running) Log.e(TAG, "envoi", e); }
    }

    private void recvLoop() {
        // The buffer is reused for every datagram, and anything past 2048 bytes is cut off.
        byte[] buf = new byte[2048];
        try {
            while (running) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { socket.receive(p); } catch (SocketTimeoutException te) { continue; }
                int len = p.getLength();
                // Datagrams under 60 bytes are skipped without trying to decrypt them.
                if (len < 60) continue;
                byte[] nonce = HallouCrypto.slice(p.getData(), 0, 12);
                // The slice ends at the received length, not the buffer size, so bytes left over
                // from a longer earlier datagram are excluded.
                byte[] ct = HallouCrypto.slice(p.getData(), 12, len);
                try {
                    // A packet that fails decryption, for example under another key, is dropped
                    // and the loop goes on.
                    byte[] pcm = HallouCrypto.aesGcmDecrypt(key, nonce, ct, aad);
                    if (track != null && pcm.length > 0) track.write(pcm, 0, pcm.length);
                } catch (Exception ignored) { /* paquet non déchiffrable : ignoré */ }
            }
        } catch (Exception e) { if (running) Log.e(TAG, "réception", e); }
    }

    public void stop() {
        // Running is cleared first so both loops stop at their next check and skip error logging.
        running = false;
        // BYE is sent before the socket closes so the relay is told the call has ended; the
        // socket is closed even if that send fails.
        try { if (socket != null) { byte[] bye = "BYE".getBytes("UTF-8"); socket.send(new DatagramPacket(bye, bye.length, addr, udpPort)); } } catch (Exception ignored) {}
        if (socket != null) socket.close();
        try { if (record != null) { record.stop(); record.release(); } } catch (Exception ignored) {}
        try { if (track != null) { track.stop(); track.release(); } } catch (Exception ignored) {}
        try { AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE); am.setMode(AudioManager.MODE_NORMAL); am.setSpeakerphoneOn(false); am.setMicrophoneMute(false); } catch (Exception ignored) {}
        // Both references are cleared after release so no later code uses released audio objects.
        record = null; track = null;
    }
}
