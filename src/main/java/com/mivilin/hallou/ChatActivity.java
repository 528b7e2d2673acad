/*
 * Shows and sends the messages of one conversation, whose id, type, title and peer come from the
 * launching intent, with direct, group and channel variants. onCreate sets the header and input
 * per type and binds an adapter to a list that refreshMessages reloads from storage on create, on
 * resume, after each send and on the REFRESH broadcast, which is received only between onStart and
 * onStop. Every send first stores a local message with status 0, then a worker thread transmits it
 * and raises the status to 1 on success. Photos and voice notes are copied to the app's "media"
 * folder, encrypted with a fresh media key, uploaded as a blob, and announced to peer in a direct
 * payload. One shared MediaPlayer plays voice notes, and playingPath tells the adapter which
 * bubble shows the stop icon.
 */
package com.mivilin.hallou;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivilin.hallou.crypto.HallouCrypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Écran de discussion — supporte discussions directes, groupes et canaux.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * chatId and type are required extras; peer is the other party's number, used for direct
     * sends, calls and read receipts.
     */
    private String chatId, type, title, peer; // peer = numéro (pour 'direct')
    /**
     * Backing list of the adapter; refreshMessages replaces its whole content from storage, so
     * entries are never edited in place.
     */
    private final List<Db.Msg> messages = new ArrayList<>();
    private MsgAdapter adapter;
    private RecyclerView list;
    private EditText input;
    private ImageButton btnSend, btnMic, btnImage, btnCall, btnVideo;
    private LinearLayout inputBar;
    private TextView readOnlyBar, ephemeralBadge, titleView, subtitleView;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so broadcasts reload
     * the list only while the screen is visible.
     */
    private BroadcastReceiver refreshReceiver;

    // Voice recording
    private MediaRecorder recorder;
    /**
     * Target file of the current voice note; it is deleted if stopping the recorder fails.
     */
    private File voiceFile;
    /**
     * Set only after the recorder has started; updateSendButton reads it to choose the mic
     * button's visibility and icon.
     */
    private boolean recording = false;
    /**
     * Start time in milliseconds, used to compute the whole-second duration sent with the note.
     */
    private long recStart;
    /**
     * Single player shared by all voice bubbles; a new playback always stops the previous one
     * first.
     */
    private MediaPlayer player;
    /**
     * Path of the note being played, compared with each message's filePath to toggle playback and
     * to pick the play or stop icon.
     */
    private String playingPath;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_chat);

        chatId = getIntent().getStringExtra("chatId");
        type = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");
        peer = getIntent().getStringExtra("peer");

        // Without an id or a type no messages can be loaded and no send path chosen, so the screen
        // closes at once.
        if (chatId == null || type == null) { finish(); return; }

        // Extraire le pair du chatId si discussion directe
        if (type.equals("direct")) {
            // Example: chat id "d_12345" gives peer "12345"; ids without this prefix keep the peer
            // extra.
            if (chatId.startsWith("d_")) peer = chatId.substring(2);
            if (title == null || title.isEmpty()) {
                Db.Chat ch = App.I.db.getChat(chatId);
                // Title falls back to the stored chat name, then to "+" followed by the peer
                // number.
                title = ch != null ? ch.name : "+" + peer;
            }
        }

        // Views
        list = findViewById(R.id.messagesList);
        input = findViewById(R.id.input);
        btnSend = findViewById(R.id.btnSend);
        btnMic = findViewById(R.id.btnMic);
        btnImage = findViewById(R.id.btnImage);
        btnCall = findViewById(R.id.btnCall);
        btnVideo = findViewById(R.id.btnVideo);
        inputBar = findViewById(R.id.inputBar);
        readOnlyBar = findViewById(R.id.readOnlyBar);
        ephemeralBadge = findViewById(R.id.ephemeralBadge);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);

        titleView.setText(title);
        TextView avatarText = findViewById(R.id.avatarText);
        avatarText.setText(Ui.initial(title));

        View avatarBg = findViewById(R.id.avatar);
        avatarBg.setBackgroundResource(type.equals("direct") ? R.drawable.bg_circle_emerald : R.drawable.bg_circle_gold);

        // Any type other than "direct" or "group" is handled as a channel here and in sendText.
        if (type.equals("direct")) {
            subtitleView.setText("chiffré de bout en bout");
            ephemeralBadge.setText("Chiffré de bout en bout · 0 message conservé sur le serveur");
        } else if (type.equals("group")) {
            subtitleView.setText("groupe · clé chiffrée");
            ephemeralBadge.setText("Clé de groupe chiffrée · 0 message conservé sur le serveur");
        } else {
            subtitleView.setText("canal · diffusion chiffrée");
            ephemeralBadge.setText("Clé de canal chiffrée · 0 publication conservée sur le serveur");
        }

        // Call buttons only for direct chats
        if (!type.equals("direct")) {
            btnCall.setVisibility(View.GONE);
            btnVideo.setVisibility(View.GONE);
        }

        btnCall.setOnClickListener(v -> startCall(false));
        btnVideo.setOnClickListener(v -> startCall(true));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        btnSend.setOnClickListener(v -> sendText());
        btnMic.setOnClickListener(v -> toggleRecording());
        btnImage.setOnClickListener(v -> {
            // Photos are refused outside direct chats because sendMedia always transmits to peer
            // through the direct path.
            if (!type.equals("direct")) { Toast.makeText(this, "Médias : disponibles en discussion 1 à 1 (jalon 1)", Toast.LENGTH_SHORT).show(); return; }
            pickImage();
        });

        // Only onTextChanged acts: each edit switches between the send and mic buttons.
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { updateSendButton(); }
            public void afterTextChanged(Editable s) {}
        });

        // Canaux : si non propriétaire, masquer la saisie
        if (type.equals("channel")) {
            JSONObject ch = App.I.crypto.getChannel(chatId);
            // A channel missing from the crypto store counts as not owned; non-owners get the
            // read-only bar instead of the input bar.
            if (ch == null || !ch.optBoolean("isOwner", false)) {
                inputBar.setVisibility(View.GONE);
                readOnlyBar.setVisibility(View.VISIBLE);
                readOnlyBar.setText("Canal en lecture seule — attends la clé chiffrée ou abonne-toi depuis l'onglet Canaux");
            }
        }

        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MsgAdapter();
        list.setAdapter(adapter);

        // Any matching broadcast reloads the whole list rather than inserting single messages.
        refreshReceiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { refreshMessages(); } };
        refreshMessages();
    }

    /**
     * Same ownership test as in onCreate: a missing channel record or a missing "isOwner" flag
     * both give false.
     */
    private boolean isChannelOwner() {
        JSONObject ch = App.I.crypto.getChannel(chatId);
        return ch != null && ch.optBoolean("isOwner", false);
    }

    @Override protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(SyncService.ACTION_REFRESH);
        // From API 33 a receiver flag must be given; RECEIVER_NOT_EXPORTED accepts only broadcasts
        // sent from within the app.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(refreshReceiver, filter);
    }

    @Override protected void onStop() {
        super.onStop();
        // Exceptions, such as the one for a receiver that is not registered, are swallowed.
        try { unregisterReceiver(refreshReceiver); } catch (Exception ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        // Marks this conversation as the one on screen; onPause clears the marker.
        App.openChatId = chatId;
        // S'assurer que le chat existe dans la DB
        App.I.db.ensureChat(chatId, type, type.equals("direct") ? peer : null, title);
        App.I.db.clearUnread(chatId);
        refreshMessages();
        // Envoyer read receipt
        if (type.equals("direct") && peer != null) {
            // The read receipt is sent on a new thread so the UI thread does not wait for it.
            new Thread(() -> Sender.sendRead(peer)).start();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Clears the marker only while it still holds this chat's id, leaving any other value
        // untouched.
        if (chatId != null && chatId.equals(App.openChatId)) App.openChatId = null;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops and releases a recording still in progress so the microphone is freed; errors are
        // ignored.
        try { if (recorder != null) { recorder.stop(); recorder.release(); } } catch (Exception ignored) {}
        stopPlayer();
    }

    private void updateSendButton() {
        // Whitespace-only input counts as empty, so "   " shows the mic instead of the send
        // button.
        boolean hasText = input.getText().toString().trim().length() > 0;
        btnSend.setVisibility(hasText ? View.VISIBLE : View.GONE);
        btnMic.setVisibility(hasText || recording ? View.GONE : View.VISIBLE);
        // Restores the mic icon whenever no recording runs, undoing the stop icon set when
        // recording began.
        if (!recording) btnMic.setImageResource(R.drawable.ic_mic);
    }

    private void refreshMessages() {
        messages.clear();
        messages.addAll(App.I.db.getMessages(chatId));
        adapter.notifyDataSetChanged();
        // Scrolls to the newest message; skipped on an empty list, where position -1 would be
        // invalid.
        if (!messages.isEmpty()) list.scrollToPosition(messages.size() - 1);
    }

    /**
     * Stores the message locally before transmitting it, so it appears at once with faded ticks.
     */
    private void sendText() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;

        if (type.equals("group")) {
            JSONObject g = App.I.crypto.getGroup(chatId);
            String key = g != null ? g.optString("key", "") : "";
            // Without a non-empty group key nothing is stored and the input is kept, so the text
            // can be sent later.
            if (key.isEmpty()) { Toast.makeText(this, "En attente de la clé chiffrée du groupe…", Toast.LENGTH_SHORT).show(); return; }
        }

        // The input is cleared only after the checks pass.
        input.setText("");
        long now = System.currentTimeMillis();
        Db.Msg m = new Db.Msg();
        // Local id is "l_" plus base64 of 8 random bytes.
        m.id = "l_" + HallouCrypto.b64(HallouCrypto.randomBytes(8));
        m.chatId = chatId; m.sender = App.I.number(); m.senderName = App.I.name();
        // Status 0 means stored but not yet confirmed sent.
        m.outgoing = 1; m.kind = "text"; m.body = text; m.ts = now; m.status = 0;
        App.I.db.addMessage(m);
        App.I.db.touchChat(chatId, text, now, false);
        refreshMessages();

        // Network work runs on a worker thread; text and m are captured for it.
        new Thread(() -> {
            try {
                if (type.equals("direct")) {
                    JSONObject payload = new JSONObject().put("t", "text").put("b", text);
                    Sender.sendDirect(peer, "text", payload);
                } else if (type.equals("group")) {
                    JSONObject payload = new JSONObject()
                        .put("t", "group-msg").put("groupId", chatId)
                        .put("sender", App.I.name()).put("b", text);
                    Sender.sendGroupPayload(chatId, payload);
                } else {
                    JSONObject payload = new JSONObject()
                        .put("t", "channel-msg").put("channelId", chatId)
                        .put("sender", App.I.name()).put("b", text);
                    Sender.publishChannelPayload(chatId, payload);
                }
                // Reached only if the send did not throw; on failure the message stays at status 0
                // and a toast shows the error.
                App.I.db.updateStatus(m.id, 1);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Non envoyé : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
            // Runs after both outcomes so the list reflects the stored status either way.
            runOnUiThread(this::refreshMessages);
        }).start();
    }

    // ---------- Images ----------
    private void pickImage() {
        // CATEGORY_OPENABLE limits the choice to content that openInputStream can read.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 201 is the one onActivityResult accepts.
        startActivityForResult(Intent.createChooser(i, "Choisir une photo"), 201);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without a Uri.
        if (requestCode != 201 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        new Thread(() -> {
            try {
                byte[] bytes = readUri(uri);
                // 20 × 1024 × 1024 = 20,971,520 bytes; a larger photo throws here and the catch
                // below shows its message.
                if (bytes.length > 20 * 1024 * 1024) throw new Exception("Photo trop lourde (max 20 Mo)");
                // The copy gets a timestamped name in the app's "media" folder; the bubble later
                // decodes this file.
                File f = new File(new File(getFilesDir(), "media"), "img_" + System.currentTimeMillis() + ".jpg");
                f.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(bytes); }
                sendMedia(bytes, f.getName(), "image", 0, f);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Photo non envoyée : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Reads the whole stream into memory in 16 KiB chunks; the loop ends when read returns 0 or
     * -1.
     */
    private byte[] readUri(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Called from worker threads, hence the runOnUiThread below; the stored record has an empty
     * body and points at localFile so the bubble renders from disk.
     */
    private void sendMedia(byte[] bytes, String filename, String kind, int durationSec, File localFile) {
        long now = System.currentTimeMillis();
        Db.Msg m = new Db.Msg();
        m.id = "l_" + HallouCrypto.b64(HallouCrypto.randomBytes(8));
        m.chatId = chatId; m.sender = App.I.number(); m.senderName = App.I.name();
        m.outgoing = 1; m.kind = kind; m.body = ""; m.filePath = localFile.getAbsolutePath();
        m.duration = durationSec; m.ts = now; m.status = 0;
        App.I.db.addMessage(m);
        // Chat preview is "[Photo]" for images and "Note vocale" for every other kind.
        App.I.db.touchChat(chatId, kind.equals("image") ? "[Photo]" : "Note vocale", now, false);
        runOnUiThread(() -> { refreshMessages(); Toast.makeText(this, "Chiffrement et envoi en cours…", Toast.LENGTH_SHORT).show(); });

        new Thread(() -> {
            try {
                // A fresh key per message encrypts the bytes before upload, so only ciphertext is
                // uploaded; key and nonce travel inside the payload to peer.
                HallouCrypto.MediaKey mk = new HallouCrypto.MediaKey();
                byte[] enc = mk.encrypt(bytes);
                String blobId = Api.uploadBlob(App.I.token(), enc);
                // The MIME type follows kind: "image/jpeg" for images, "audio/mp4" otherwise,
                // matching the .m4a voice files.
                JSONObject payload = new JSONObject()
                    .put("t", kind).put("blob", blobId).put("k", mk.keyB64()).put("n", mk.nonceB64())
                    .put("name", filename).put("size", bytes.length)
                    .put("mime", kind.equals("image") ? "image/jpeg" : "audio/mp4")
                    .put("dur", durationSec).put("caption", "");
                Sender.sendDirect(peer, kind, payload);
                App.I.db.updateStatus(m.id, 1);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Média non envoyé : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
            runOnUiThread(this::refreshMessages);
        }).start();
    }

    // ---------- Voice recording ----------

    private void toggleRecording() {
        if (!recording) {
            // Without microphone permission it asks for it with code 61 and returns; recording
            // starts only on a later tap once granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 61); return;
            }
            try {
                File dir = new File(getFilesDir(), "media"); dir.mkdirs();
                voiceFile = new File(dir, "v_" + System.currentTimeMillis() + ".m4a");
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // 16 kHz sampling and 24 kbit/s AAC inside an MPEG-4 container, which the .m4a
                // name reflects.
                recorder.setAudioSamplingRate(16000);
                recorder.setAudioEncodingBitRate(24000);
                recorder.setOutputFile(voiceFile.getAbsolutePath());
                recorder.prepare(); recorder.start();
                recording = true; recStart = System.currentTimeMillis();
                btnMic.setImageResource(R.drawable.ic_stop);
                btnMic.setBackgroundResource(R.drawable.bg_button_gold);
                Toast.makeText(this, "Enregistrement… touche le carré pour envoyer", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any setup failure resets the state so the next tap tries to start again.
                recorder = null; recording = false;
                Toast.makeText(this, "Micro indisponible : " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // Cleared first so updateSendButton on both paths below shows the mic button again.
            recording = false;
            try { recorder.stop(); }
            catch (Exception e) { try { voiceFile.delete(); } catch (Exception ignored) {} Toast.makeText(this, "Note vocale trop courte", Toast.LENGTH_SHORT).show(); try { recorder.release(); } catch (Exception ignored) {} recorder = null; updateSendButton(); btnMic.setBackgroundResource(R.drawable.bg_circle_surface); return; }
            try { recorder.release(); } catch (Exception ignored) {}
            recorder = null; btnMic.setBackgroundResource(R.drawable.bg_circle_surface); updateSendButton();
            // Integer division truncates: 2,700 ms gives 2 s, and 400 ms gives 0, raised to 1.
            int dur = (int) Math.max(1, (System.currentTimeMillis() - recStart) / 1000);
            // Captured in a local because the field is replaced by the next recording, possibly
            // before the thread reads it.
            File f = voiceFile;
            new Thread(() -> {
                try { byte[] bytes = readFile(f); sendMedia(bytes, f.getName(), "voice", dur, f); }
                catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Note vocale non envoyée : " + e.getMessage(), Toast.LENGTH_LONG).show()); }
            }).start();
        }
    }

    private byte[] readFile(File f) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Same chunked read as readUri with 8 KiB chunks; try-with-resources closes the stream
        // even if a read throws.
        try (InputStream in = new FileInputStream(f)) { byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n); }
        return out.toByteArray();
    }

    // ---------- Call ----------

    private void startCall(boolean video) {
        // Does nothing without a peer number; the call screen receives the peer, title and video
        // flag.
        if (peer == null || peer.isEmpty()) return;
        startActivity(new Intent(this, CallActivity.class)
            .putExtra("to", peer).putExtra("name", title).putExtra("video", video));
    }

    // ---------- Voice playback ----------

    private void stopPlayer() {
        // Fields are cleared even if stop or release throws.
        try { if (player != null) { player.stop(); player.release(); } } catch (Exception ignored) {}
        player = null; playingPath = null;
    }

    private void playVoice(Db.Msg m, ImageButton btn) {
        if (m.filePath == null) return;
        // Tapping the note that is playing stops it; the adapter refresh switches its icon back to
        // play.
        if (playingPath != null && playingPath.equals(m.filePath)) { stopPlayer(); notifyDataSetChanged(); return; }
        stopPlayer();
        try {
            // prepare is synchronous, so a missing or unreadable file fails here and shows the
            // toast.
            player = new MediaPlayer(); player.setDataSource(m.filePath); player.prepare(); player.start();
            playingPath = m.filePath; notifyDataSetChanged();
            // On natural end the same reset runs as for a manual stop.
            player.setOnCompletionListener(mp -> { stopPlayer(); notifyDataSetChanged(); });
        } catch (Exception e) { Toast.makeText(this, "Lecture impossible", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Full refresh, so every voice bubble re-reads playingPath.
     */
    private void notifyDataSetChanged() { adapter.notifyDataSetChanged(); }

    // ---------- Adapter ----------

    private class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.VH> {
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
        }
        /**
         * Holders are recycled, so every section sets its visibility explicitly on each bind.
         */
        @Override public void onBindViewHolder(@NonNull VH vh, int pos) {
            Db.Msg m = messages.get(pos);
            boolean mine = m.outgoing == 1;
            vh.root.setGravity(mine ? Gravity.END : Gravity.START);
            vh.bubble.setBackgroundResource(mine ? R.drawable.bg_bubble_out : R.drawable.bg_bubble_in);

            // Nom de l'expéditeur (groupes + canaux)
            boolean showSender = !mine && (type.equals("group") || type.equals("channel")) && m.senderName != null && !m.senderName.isEmpty();
            vh.senderName.setVisibility(showSender ? View.VISIBLE : View.GONE);
            if (showSender) vh.senderName.setText(m.senderName);

            // Image
            if ("image".equals(m.kind) && m.filePath != null && new File(m.filePath).exists()) {
                vh.image.setVisibility(View.VISIBLE);
                try {
                    // inSampleSize 2 halves width and height, e.g. 4000×3000 decodes to 2000×1500,
                    // a quarter of the pixels.
                    BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = 2;
                    Bitmap bmp = BitmapFactory.decodeFile(m.filePath, opts);
                    if (bmp != null) vh.image.setImageBitmap(bmp);
                } catch (Exception ignored) {}
            } else vh.image.setVisibility(View.GONE);

            // Voice
            if ("voice".equals(m.kind)) {
                vh.voiceRow.setVisibility(View.VISIBLE);
                int d = Math.max(1, m.duration);
                int sec = d % 60;
                // Example: 65 s gives "1:05"; a stored duration of 0 is shown as "0:01".
                vh.voiceInfo.setText("Note vocale · " + (d / 60) + ":" + (sec < 10 ? "0" + sec : sec));
                boolean playing = playingPath != null && playingPath.equals(m.filePath);
                vh.voicePlay.setImageResource(playing ? R.drawable.ic_stop : R.drawable.ic_play);
                vh.voicePlay.setBackgroundResource(playing ? R.drawable.bg_button_gold : R.drawable.bg_circle_emerald);
            } else vh.voiceRow.setVisibility(View.GONE);

            // Body text
            String body = (m.body == null) ? "" : m.body;
            // Text is shown only for kinds other than image and voice, and only when non-empty.
            if (!body.isEmpty() && !"image".equals(m.kind) && !"voice".equals(m.kind)) {
                vh.body.setVisibility(View.VISIBLE); vh.body.setText(body);
            } else vh.body.setVisibility(View.GONE);

            vh.time.setText(Ui.time(m.ts));
            if (mine) {
                vh.ticks.setVisibility(View.VISIBLE);
                // Status 2 or higher shows the double tick, lower a single tick; status 0 is drawn
                // at 45% opacity.
                vh.ticks.setImageResource(m.status >= 2 ? R.drawable.ic_done_all : R.drawable.ic_check);
                vh.ticks.setAlpha(m.status >= 1 ? 1f : 0.45f);
            } else vh.ticks.setVisibility(View.GONE);

            // Set on every bind so a recycled holder always plays the message it currently shows.
            vh.voicePlay.setOnClickListener(v -> playVoice(m, vh.voicePlay));
        }
        @Override public int getItemCount() { return messages.size(); }

        class VH extends RecyclerView.ViewHolder {
            LinearLayout root, bubble; ImageView image, ticks; TextView body, time, senderName;
            LinearLayout voiceRow; ImageButton voicePlay; TextView voiceInfo;
            VH(@NonNull View v) {
                // The item layout's root must be a LinearLayout for this cast and for setGravity
                // in onBindViewHolder.
                super(v); root = (LinearLayout) v;
                bubble = v.findViewById(R.id.bubble);
                body = v.findViewById(R.id.body); time = v.findViewById(R.id.time); senderName = v.findViewById(R.id.senderName);
                image = v.findViewById(R.id.image); ticks = v.findViewById(R.id.ticks);
                voiceRow = v.findViewById(R.id.voiceRow); voicePlay = v.findViewById(R.id.voicePlay); voiceInfo = v.findViewById(R.id.voiceInfo);
            }
        }
    }
}
