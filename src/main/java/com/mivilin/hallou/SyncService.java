/*
 * Runs a foreground service whose background thread repeatedly pulls the server mailbox, processes
 * each message and acknowledges the processed ones in one batch per round. Each message goes
 * through handle: plaintext control messages update group or channel metadata, group envelopes are
 * decrypted with the group key, and other envelopes are decrypted from the sender's session and
 * dispatched by payload type to the database, media storage, notifications or the call screen. A
 * network failure on one message stops the round and leaves it and the rest unacknowledged. The
 * undelivered map carries already-decrypted payloads whose media download failed into the next
 * round.
 */
package com.mivilin.hallou;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.mivilin.hallou.crypto.HallouCrypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service de premier plan : relève la boîte aux lettres, déchiffre, applique
 * les contrôles de groupe / canaux, reçoit les fichiers chiffrés, et n'acquitte
 * côté serveur qu'après traitement.
 */
public class SyncService extends Service {
    /**
     * Broadcast limited to this package after each processed batch, so open screens can reload
     * their data.
     */
    public static final String ACTION_REFRESH = "com.mivilin.hallou.REFRESH";
    /**
     * Broadcast carrying non-offer call signalling, with the call JSON under EXTRA_CALL.
     */
    public static final String ACTION_CALL = "com.mivilin.hallou.CALL";
    public static final String EXTRA_CALL = "callJson";
    public static final String TAG = "HallouSync";

    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while loop reads
     * it on the sync thread.
     */
    private volatile boolean running = false;
    private Thread thread;

    /**
     * Start failures are swallowed, so the caller gets no signal if the service could not start.
     */
    public static void start(Context c) { try { c.startForegroundService(new Intent(c, SyncService.class)); } catch (Exception ignored) {} }
    public static void stop(Context c) { try { c.stopService(new Intent(c, SyncService.class)); } catch (Exception ignored) {} }

    @Override public void onCreate() {
        super.onCreate();
        // Promotes the service with notification id 1001 right away, since it is started with
        // startForegroundService.
        try { startForeground(1001, Notify.foreground(this)); } catch (Exception ignored) {}
    }

    /**
     * Starts at most one sync thread, and only once a user is logged in; START_STICKY asks the
     * system to restart the service after it is killed.
     */
    @Override public int onStartCommand(Intent i, int f, int id) {
        if (!running && App.I.loggedIn()) {
            running = true;
            thread = new Thread(this::loop, "hallou-sync");
            thread.start();
        }
        return START_STICKY;
    }

    private void broadcastRefresh() {
        try { sendBroadcast(new Intent(ACTION_REFRESH).setPackage(getPackageName())); } catch (Exception ignored) {}
    }

    /**
     * Stops once running is cleared, the user logs out, or the thread is interrupted.
     */
    private void loop() {
        while (running && App.I.loggedIn()) {
            try {
                JSONArray msgs = Api.box(App.I.token(), 25);
                if (msgs != null && msgs.length() > 0) {
                    JSONArray ackIds = new JSONArray();
                    boolean retry = false;
                    // Messages are handled in server order; a break here leaves the current
                    // message and all later ones unacknowledged for the next round.
                    for (int k = 0; k < msgs.length(); k++) {
                        JSONObject el = msgs.getJSONObject(k);
                        String id = el.optString("id");
                        try {
                            // A false result would leave the message unacknowledged, but every
                            // return path of handle yields true.
                            if (handle(el)) ackIds.put(id);
                        } catch (IOException netErr) {
                            // Only IOException counts as transient, including a failed media
                            // download that stored its payload in undelivered.
                            retry = true; break; // laisse pour le prochain cycle
                        } catch (Exception bad) {
                            // Message impossible à traiter : on l'ignore pour ne pas
                            // bloquer toute la file, et on l'acquitte.
                            Log.e(TAG, "message ignoré " + id + " : " + bad.getMessage());
                            // Any other failure, such as bad JSON or decryption errors,
                            // acknowledges the message so that it cannot block the queue forever.
                            ackIds.put(id);
                        }
                    }
                    if (ackIds.length() > 0) {
                        // Un échec d'acquittement n'interrompt pas la boucle.
                        try { Api.ack(App.I.token(), ackIds); } catch (IOException ignored) {}
                    }
                    // Sent for every non-empty batch, even when nothing was acknowledged.
                    broadcastRefresh();
                    // Waits 3 seconds before polling again after a network failure in the middle
                    // of the batch.
                    if (retry) Thread.sleep(3000);
                }
                // Runs on every round, whether or not messages arrived.
                App.I.crypto.replenishIfNeeded();
            } catch (InterruptedException ie) { break; }
            catch (Exception e) {
                // Any other error, such as a failed poll, waits 2.5 seconds before retrying; an
                // interrupt during that wait ends the loop.
                try { Thread.sleep(2500); } catch (InterruptedException ie) { break; }
            }
        }
    }

    /**
     * Keeps only letters, digits, dot, underscore and hyphen, so for example "mon doc/1.pdf"
     * becomes "mon_doc_1.pdf" and cannot leave the media folder; null or empty gives "fichier".
     */
    private static String safeName(String n) {
        if (n == null || n.isEmpty()) return "fichier";
        return n.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Payloads whose media download failed on the network, by message id: their ratchet key is
     * used up by the first decryption, so the next round takes them from here.
     */
    private final Map<String, JSONObject> undelivered = new HashMap<>();

    /**
     * Downloads the encrypted blob named in the payload and decrypts it with the per-file key "k"
     * and nonce "n" from the payload. On a network error the payload is saved under the message id
     * before rethrowing, so a retry can skip session decryption.
     */
    private byte[] downloadMedia(JSONObject el, JSONObject pl) throws Exception {
        String blobId = pl.getString("blob");
        byte[] enc;
        try { enc = Api.downloadBlob(App.I.token(), blobId); }
        catch (IOException e) { undelivered.put(el.optString("id"), pl); throw e; }
        HallouCrypto.MediaKey k = HallouCrypto.MediaKey.of(pl.getString("k"), pl.getString("n"));
        return k.decrypt(enc);
    }

    /**
     * Processes one mailbox entry and returns true when it may be acknowledged; an IOException
     * means retry later, and any other exception means drop it.
     */
    private boolean handle(JSONObject el) throws Exception {
        String from = el.optString("from");
        String fromName = el.optString("fromName", from);
        long now = System.currentTimeMillis();
        App app = App.I;
        Db db = app.db;

        // Contrôle en clair : la session n'est pas touchée
        if (el.has("control") && !el.isNull("control")) {
            // Control messages are not encrypted and leave the session untouched; every control
            // type, including unknown ones, is acknowledged.
            JSONObject c = el.getJSONObject("control");
            String t = c.optString("type");
            if ("group-info".equals(t)) {
                String gid = c.getString("groupId");
                JSONObject g = app.crypto.getGroup(gid);
                if (g == null) g = new JSONObject();
                g.put("name", c.optString("name"));
                g.put("members", c.optJSONArray("members"));
                g.put("ownerNumber", c.optString("ownerNumber"));
                // Keeps an existing group key; a group first known from this message gets an empty
                // key until a group-key payload arrives.
                if (!g.has("key")) g.put("key", "");
                app.crypto.putGroup(gid, g);
                db.ensureChat(gid, "group", null, c.optString("name"));
            } else if ("channel-sub".equals(t)) {
                // un membre s'abonne : on renvoie la clé de canal
                JSONObject ch = app.crypto.getChannel(c.getString("channelId"));
                // Only replies when this device holds the channel, which in practice means it owns
                // it.
                if (ch != null) Sender.sendChannelKey(c.getString("channelId"), c.getString("subscriberNumber"));
            } else if ("channel-welcome".equals(t)) {
                String cid = c.getString("channelId");
                JSONObject ch = app.crypto.getChannel(cid);
                if (ch == null) ch = new JSONObject();
                ch.put("name", c.optString("channelName"));
                ch.put("ownerNumber", c.optString("ownerNumber"));
                if (!ch.has("key")) ch.put("key", "");
                app.crypto.putChannel(cid, ch);
                db.ensureChat(cid, "channel", null, c.optString("channelName"));
            }
            return true;
        }

        String envelope = el.optString("envelope", "");
        // Entries with neither a control object nor an envelope are acknowledged and dropped.
        if (envelope.isEmpty()) return true;

        // Détection de groupe par le champ k ("group") de l'enveloppe extérieure
        JSONObject outer = new JSONObject(new String(HallouCrypto.unb64(envelope), StandardCharsets.UTF_8));
        if ("group".equals(outer.optString("k"))) {
            String gid = outer.optString("gid");
            JSONObject payload = app.crypto.groupDecrypt(gid, envelope);
            String t = payload.optString("t");
            boolean isChannelMsg = "channel-msg".equals(t);
            // A channel message travels through the group path but is filed under its channelId,
            // falling back to the group id.
            String chatId = isChannelMsg ? payload.optString("channelId", gid) : gid;
            JSONObject meta = isChannelMsg ? app.crypto.getChannel(chatId) : app.crypto.getGroup(chatId);
            String name = meta != null ? meta.optString("name", chatId) : chatId;
            db.ensureChat(chatId, isChannelMsg ? "channel" : "group", null, name);
            JSONObject inner = payload.optJSONObject("inner");
            if (inner == null) inner = payload;
            String body = inner.optString("b", "");
            String senderName = payload.optString("sender", fromName);
            Db.Msg m = new Db.Msg();
            m.id = "r_" + el.optString("id"); m.chatId = chatId; m.sender = from; m.senderName = senderName;
            m.outgoing = 0; m.kind = inner.optString("tk", "text"); m.body = body;
            m.ts = el.optLong("ts", now); m.status = 1;
            db.addMessage(m);
            // Group previews are prefixed with the sender name, channel previews are not; an empty
            // body shows as a media placeholder.
            db.touchChat(chatId, (isChannelMsg ? "" : senderName + " : ") + (body.isEmpty() ? "[média]" : body), m.ts, true);
            Notify.message(this, chatId, isChannelMsg ? "channel" : "group", name, senderName + " : " + (body.isEmpty() ? "Nouveau message" : body));
            return true;
        }

        // A payload kept after a failed media download is reused instead of decrypting the
        // envelope a second time.
        JSONObject pl = undelivered.remove(el.optString("id"));
        if (pl == null) pl = app.crypto.decryptFrom(from, envelope);
        String t = pl.optString("t");
        // Direct chats are keyed by the sender number with a "d_" prefix.
        String chatId = "d_" + from;
        switch (t) {
            case "text": {
                String body = pl.optString("b", "");
                db.ensureChat(chatId, "direct", from, fromName);
                Db.Msg m = incoming(chatId, el, from, fromName, "text", body, null, 0, now);
                db.touchChat(chatId, body, m.ts, true);
                // The message is already read if the user is viewing this chat.
                if (chatId.equals(App.openChatId)) db.clearUnread(chatId);
                Notify.message(this, chatId, "direct", fromName, body);
                break;
            }
            case "read":
                db.markOutgoingRead(chatId);
                break;
            case "doc":
            case "image":
            case "voice": {
                // The file is saved as files/media/<blobId>_<name>, with both parts passed through
                // safeName; without a name it becomes <blobId>.bin.
                String blobId = pl.getString("blob");
                byte[] plain = downloadMedia(el, pl);
                File dir = new File(getFilesDir(), "media"); if (!dir.exists()) dir.mkdirs();
                String name = pl.optString("name", blobId + ".bin");
                File out = new File(dir, safeName(blobId) + "_" + safeName(name));
                try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(plain); }
                db.ensureChat(chatId, "direct", from, fromName);
                // A caption, when present, replaces the type label as the message body and chat
                // preview, and is added to the notification text.
                String label = t.equals("image") ? "[Photo]" : (t.equals("voice") ? "[Note vocale]" : "[Document] " + name);
                String caption = pl.optString("caption", "");
                Db.Msg m = incoming(chatId, el, from, fromName, t, caption.isEmpty() ? label : caption,
                        out.getAbsolutePath(), pl.optInt("dur", 0), now);
                db.touchChat(chatId, caption.isEmpty() ? label : caption, m.ts, true);
                Notify.message(this, chatId, "direct", fromName, label + (caption.isEmpty() ? "" : " : " + caption));
                break;
            }
            case "status": {
                Db.Status s = new Db.Status();
                s.id = pl.optString("statusId", "s_" + el.optString("id"));
                s.ownerNumber = from; s.ownerName = fromName;
                s.kind = pl.optString("kind", "text"); s.body = pl.optString("text", "");
                // A status expires 24 hours after its own timestamp, for example ts 1,000 gives
                // expires 86,401,000.
                s.ts = pl.optLong("ts", now); s.expires = s.ts + 24L * 3600 * 1000;
                if ("image".equals(s.kind) && pl.has("blob")) {
                    byte[] plain = downloadMedia(el, pl);
                    File dir = new File(getFilesDir(), "media"); if (!dir.exists()) dir.mkdirs();
                    File out = new File(dir, "status_" + safeName(s.id) + "_" + safeName(pl.optString("name", "photo.jpg")));
                    try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(plain); }
                    s.filePath = out.getAbsolutePath();
                }
                db.putStatus(s);
                Notify.message(this, "status", "status", "Nouveau statut", fromName + " a publié un statut : " + (s.body.isEmpty() ? "[Photo]" : s.body));
                break;
            }
            case "group-key": {
                String gid = pl.getString("groupId");
                JSONObject g = app.crypto.getGroup(gid);
                // A group not seen before is accepted from any sender.
                if (g == null) g = new JSONObject();
                // A known group takes a new key only from its owner.
                else if (!from.equals(g.optString("ownerNumber", from))) break;
                g.put("name", pl.optString("groupName", gid));
                g.put("key", pl.getString("key"));
                if (pl.has("members")) g.put("members", pl.optJSONArray("members"));
                // Receiving a key always marks this device as a non-owner member.
                g.put("isOwner", false);
                app.crypto.putGroup(gid, g);
                db.ensureChat(gid, "group", null, pl.optString("groupName", gid));
                break;
            }
            case "channel-key": {
                String cid = pl.getString("channelId");
                JSONObject ch = app.crypto.getChannel(cid);
                if (ch == null) ch = new JSONObject();
                else if (!from.equals(ch.optString("ownerNumber", from))) break;
                ch.put("name", pl.optString("channelName", cid));
                ch.put("key", pl.getString("key"));
                // The owner comes from the payload, defaulting to the sender.
                ch.put("ownerNumber", pl.optString("ownerNumber", from));
                app.crypto.putChannel(cid, ch);
                db.ensureChat(cid, "channel", null, pl.optString("channelName", cid));
                break;
            }
            case "call": {
                JSONObject call = new JSONObject();
                call.put("action", pl.optString("action"));
                call.put("callId", pl.optString("callId"));
                call.put("from", from);
                call.put("fromName", pl.optString("senderName", fromName));
                call.put("media", pl.optString("media", "audio"));
                call.put("key", pl.optString("key", ""));
                // Only an offer raises the incoming-call notification and opens CallActivity;
                // every other action is broadcast to a call screen that is already running.
                if ("offer".equals(pl.optString("action"))) {
                    Notify.incomingCall(this, call.optString("fromName"), call.toString(), call.optString("callId"));
                    try {
                        Intent ci = new Intent(this, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("incomingJson", call.toString());
                        startActivity(ci);
                    } catch (Exception ignored) {}
                } else {
                    sendBroadcast(new Intent(ACTION_CALL).setPackage(getPackageName()).putExtra(EXTRA_CALL, call.toString()));
                }
                break;
            }
            // Unknown payload types are only logged, and the message is still acknowledged.
            default: Log.w(TAG, "payload inconnu " + t);
        }
        return true;
    }

    /** Insère un message entrant en base. */
    private Db.Msg incoming(String chatId, JSONObject el, String from, String fromName, String kind,
                              String body, String path, int dur, long now) {
        Db.Msg m = new Db.Msg();
        m.id = "r_" + el.optString("id"); m.chatId = chatId; m.sender = from; m.senderName = fromName;
        m.outgoing = 0; m.kind = kind; m.body = body; m.filePath = path; m.duration = dur;
        m.ts = el.optLong("ts", now); m.status = 1;
        App.I.db.addMessage(m);
        return m;
    }

    @Override public void onDestroy() {
        // Clearing the flag ends the loop, and the interrupt wakes the thread out of a sleep.
        running = false;
        if (thread != null) thread.interrupt();
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
