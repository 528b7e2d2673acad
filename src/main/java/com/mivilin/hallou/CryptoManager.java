/*
 * Keeps the client's end-to-end key material and session state in app.prefs as JSON strings, and
 * uses HallouCrypto to encrypt and decrypt message payloads. One-to-one messages go through
 * encryptFor and decryptFrom. A stored session is reused by peer name. Otherwise a session is
 * started from the peer's fetched and verified bundle, or answered from a "pre" envelope using the
 * local signed pre-key and a consumed one-time pre-key. Peer identity keys are pinned under "pins"
 * on first contact, and later mismatches raise SecurityException. Group and channel payloads use a
 * per-id GroupKey whose state is written back after each use.
 */
package com.mivilin.hallou;

import com.mivilin.hallou.crypto.HallouCrypto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orchestre les sessions Double Ratchet côté client.
 * - génère l'identité X3DH + les pré-clés
 * - exporte le bundle public
 * - chiffre/déchiffre les contenus (le serveur ne voit que du blob)
 * - gère le TOFU (épinglage d'identité + alerte de changement)
 */
public class CryptoManager {
    /**
     * Shared application object; its prefs hold every key, pin, session and group record this
     * class reads, and wipe also clears its db.
     */
    private final App app;

    public CryptoManager(App app) {
        this.app = app;
    }

    /**
     * Returns at once if an identity is stored, so existing keys are not regenerated. Otherwise it
     * creates an identity, signed pre-key id 1 and one-time pre-keys with ids 1 to 20, then
     * records 21 as the next free id so that replenishment continues the sequence.
     */
    public synchronized void ensureIdentity() {
        if (app.prefs.get("identity", null) != null) return;
        HallouCrypto.Identity id = HallouCrypto.Identity.generate();
        HallouCrypto.SignedPreKey spk = HallouCrypto.SignedPreKey.generate(id, 1);
        JSONArray opks = new JSONArray();
        for (int i = 1; i <= 20; i++) {
            opks.put(HallouCrypto.OneTimePreKey.generate(i).serialize());
        }
        app.prefs.put("identity", id.serialize());
        app.prefs.put("spk", spk.serialize());
        app.prefs.put("opks", opks.toString());
        app.prefs.put("nextOpkId", "21");
    }

    public synchronized HallouCrypto.Identity identity() {
        return HallouCrypto.Identity.deserialize(app.prefs.get("identity", null));
    }

    public synchronized HallouCrypto.SignedPreKey spk() {
        return HallouCrypto.SignedPreKey.deserialize(app.prefs.get("spk", null));
    }

    /**
     * Returns a new list decoded from the stored JSON array. An absent entry yields an empty list.
     * A parse failure stops decoding and keeps only the keys read before the bad element.
     */
    public synchronized List<HallouCrypto.OneTimePreKey> opks() {
        List<HallouCrypto.OneTimePreKey> list = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(app.prefs.get("opks", "[]"));
            for (int i = 0; i < a.length(); i++) {
                list.add(HallouCrypto.OneTimePreKey.deserialize(a.getString(i)));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Replaces the whole stored array, so callers pass the complete list they got from opks and
     * then changed.
     */
    private synchronized void saveOpks(List<HallouCrypto.OneTimePreKey> list) {
        JSONArray a = new JSONArray();
        for (HallouCrypto.OneTimePreKey o : list) a.put(o.serialize());
        app.prefs.put("opks", a.toString());
    }

    /**
     * Builds the public upload form from the long-term signing and DH keys, the signed pre-key
     * with its id and signature, and each stored one-time pre-key's id and public half, all base64
     * encoded; only public fields are written.
     */
    public synchronized JSONObject bundleJson() throws Exception {
        HallouCrypto.Identity id = identity();
        HallouCrypto.SignedPreKey spk = spk();
        JSONObject bundle = new JSONObject();
        bundle.put("signKey", HallouCrypto.b64(id.signPub))
              .put("dhKey", HallouCrypto.b64(id.dhPub));
        bundle.put("signedPreKey", new JSONObject()
                .put("id", spk.id)
                .put("pub", HallouCrypto.b64(spk.pub))
                .put("sig", HallouCrypto.b64(spk.sig)));
        JSONArray opks = new JSONArray();
        for (HallouCrypto.OneTimePreKey o : opks()) {
            opks.put(new JSONObject().put("id", o.id).put("pub", HallouCrypto.b64(o.pub)));
        }
        bundle.put("oneTimePreKeys", opks);
        return bundle;
    }

    /// Téléverse un lot de pré-clés s'il en reste peu.
    public synchronized void replenishIfNeeded() {
        // Without a token nothing can be uploaded, so the call does nothing.
        if (app.token() == null) return;
        List<HallouCrypto.OneTimePreKey> list = opks();
        // With 5 or more keys left nothing happens; with 4 left, twenty new keys are made, giving
        // 24 stored.
        if (list.size() >= 5) return;
        // Default 21 is the first id after the initial batch of 20.
        int next = app.prefs.getInt("nextOpkId", 21);
        JSONArray batch = new JSONArray();
        for (int i = 0; i < 20; i++) {
            // next++ gives each new key a distinct id; starting at 21 the batch uses 21 to 40 and
            // leaves next at 41.
            HallouCrypto.OneTimePreKey o = HallouCrypto.OneTimePreKey.generate(next++);
            list.add(o);
            try {
                batch.put(new JSONObject().put("id", o.id).put("pub", HallouCrypto.b64(o.pub)));
            } catch (Exception ignored) {
            }
        }
        // Keys and the new counter are saved only after Api.prekeys returns. If the upload throws,
        // the generated keys are dropped and the stored list and counter stay unchanged, so a
        // later call retries from the same id.
        try {
            Api.prekeys(app.token(), batch);
            saveOpks(list);
            app.prefs.put("nextOpkId", String.valueOf(next));
        } catch (Exception ignored) {
        }
    }

    /// Empreinte courte de MON identité.
    public synchronized String fingerprint() {
        return identity().fingerprint();
    }

    /**
     * Missing or unparsable entries come back as an empty object, so a first use and a damaged
     * record are handled alike.
     */
    private synchronized JSONObject getJson(String key) {
        try {
            return new JSONObject(app.prefs.get(key, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private synchronized void putJson(String key, JSONObject value) {
        app.prefs.put(key, value.toString());
    }

    // ====== TOFU ======

    private HallouCrypto.PublicBundle parseBundle(JSONObject b) throws Exception {
        // The one-time pre-key is optional; when it is absent or null, id 0 and a null public key
        // mark that none is used.
        HallouCrypto.PublicBundle pb = new HallouCrypto.PublicBundle();
        pb.signKey = HallouCrypto.unb64(b.getString("signKey"));
        pb.dhKey = HallouCrypto.unb64(b.getString("dhKey"));
        JSONObject spk = b.getJSONObject("signedPreKey");
        pb.spkId = spk.getInt("id");
        pb.spkPub = HallouCrypto.unb64(spk.getString("pub"));
        pb.spkSig = HallouCrypto.unb64(spk.getString("sig"));
        if (b.has("oneTimePreKey") && !b.isNull("oneTimePreKey")) {
            JSONObject o = b.getJSONObject("oneTimePreKey");
            pb.opkId = o.getInt("id");
            pb.opkPub = HallouCrypto.unb64(o.getString("pub"));
        } else {
            pb.opkId = 0;
            pb.opkPub = null;
        }
        // A bundle whose signed pre-key fails the signature check is rejected before it can reach
        // session setup.
        if (!pb.verify()) throw new SecurityException("La pré-clé signée du correspondant est invalide");
        return pb;
    }

    /**
     * Trust on first use: an unknown peer has its base64 signing and DH keys stored. A known peer
     * must present the same signing key and, when dhKey is non-null, the same DH key, or a
     * SecurityException stops the caller.
     */
    private void pinCheck(String peer, byte[] signKey, byte[] dhKey) throws Exception {
        JSONObject pins = getJson("pins");
        String sk = HallouCrypto.b64(signKey);
        String dk = HallouCrypto.b64(dhKey);
        if (pins.has(peer)) {
            JSONObject p = pins.getJSONObject(peer);
            if (!sk.equals(p.optString("signKey")) || (dhKey != null && !dk.equals(p.optString("dhKey")))) {
                throw new SecurityException(
                        "Identité de " + peer + " CHANGÉE — conversation refusée par sécurité");
            }
        } else {
            pins.put(peer, new JSONObject().put("signKey", sk).put("dhKey", dk));
            putJson("pins", pins);
        }
    }

    /**
     * Pin checking runs after parsing, so a bundle with a bad signature is never pinned.
     */
    private HallouCrypto.PublicBundle fetchBundle(String peer) throws Exception {
        JSONObject resp = Api.keys(app.token(), peer);
        HallouCrypto.PublicBundle pb = parseBundle(resp.getJSONObject("bundle"));
        pinCheck(peer, pb.signKey, pb.dhKey);
        return pb;
    }

    // ====== chiffrement 1:1 ======

    /// Retourne l'enveloppe JSON (k pre|msg, pre?, body) à encoder à son tour
    /// en base64 avant envoi.
    public synchronized JSONObject encryptFor(String peer, JSONObject payload) throws Exception {
        JSONObject sessions = getJson("sessions");
        HallouCrypto.Session s = sessions.has(peer)
                ? HallouCrypto.Session.deserialize(sessions.getString(peer)) : null;
        // Only a missing session triggers a bundle fetch; a stored session is used without
        // contacting the server.
        if (s == null) {
            s = HallouCrypto.Session.initiate(identity(), fetchBundle(peer));
        }
        byte[] ct = s.encrypt(payload.toString().getBytes(StandardCharsets.UTF_8), null);
        // The kind is "pre" while the session still carries preKey, so the X3DH header goes out
        // with each message until decrypting a reply clears it; after that, "msg" is sent.
        JSONObject env = new JSONObject().put("v", 1).put("k", s.preKey != null ? "pre" : "msg");
        if (s.preKey != null) env.put("pre", s.preKey.serialize());
        env.put("body", HallouCrypto.b64(ct));
        // The session is saved after encrypt because encrypt may change its state; without this
        // write the next call would start from the old state.
        sessions.put(peer, s.serialize());
        putJson("sessions", sessions);
        return env;
    }

    /// Chiffre en base64 prêt pour le champ "body" de l'API serveur.
    public synchronized String encryptForB64(String peer, JSONObject payload) throws Exception {
        // Envelope JSON becomes UTF-8 bytes and then base64, the reverse of the first step in
        // decryptFrom.
        return HallouCrypto.b64(encryptFor(peer, payload).toString().getBytes(StandardCharsets.UTF_8));
    }

    /// Déchiffre une enveloppe (base64 -> JSON -> payload métier).
    public synchronized JSONObject decryptFrom(String peer, String b64Body) throws Exception {
        // Decodes in the order base64, then UTF-8 text, then envelope JSON.
        JSONObject env = new JSONObject(new String(HallouCrypto.unb64(b64Body), StandardCharsets.UTF_8));
        String kind = env.optString("k");
        JSONObject sessions = getJson("sessions");
        HallouCrypto.Session s = sessions.has(peer)
                ? HallouCrypto.Session.deserialize(sessions.getString(peer)) : null;
        if (s == null) {
            // Without a session only a "pre" envelope can start one, so a "msg" envelope from an
            // unknown peer is refused.
            if (!"pre".equals(kind)) {
                throw new SecurityException("Message sans session (prekey attendu)");
            }
            HallouCrypto.PreKeyHeader ph = HallouCrypto.PreKeyHeader.deserialize(env.getString("pre"));
            if (!ph.selfSignatureValid()) throw new SecurityException("Signature X3DH invalide");
            // Cohérence avec le bundle serveur + TOFU (alerte changement).
            JSONObject resp = Api.keys(app.token(), peer);
            JSONObject b = resp.getJSONObject("bundle");
            if (!b.getString("signKey").equals(HallouCrypto.b64(ph.ikSign))
                    || !b.getString("dhKey").equals(HallouCrypto.b64(ph.ikDh))) {
                throw new SecurityException("Clé d'identité X3DH différente du bundle serveur");
            }
            pinCheck(peer, ph.ikSign, ph.ikDh);
            // Pré-clé à usage unique (détruite après usage).
            HallouCrypto.OneTimePreKey opk = null;
            // opkId 0 means the sender used no one-time key. Otherwise the matching key is removed
            // and the shortened list saved before the session is built, so the same id cannot open
            // a second session; an unknown id is refused.
            if (ph.opkId > 0) {
                List<HallouCrypto.OneTimePreKey> list = opks();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).id == ph.opkId) { opk = list.remove(i); break; }
                }
                if (opk == null) throw new SecurityException("Pré-clé à usage unique absente (" + ph.opkId + ")");
                saveOpks(list);
            }
            HallouCrypto.SignedPreKey spk = spk();
            // Only the current signed pre-key is stored, so a header naming any other id is
            // refused.
            if (ph.spkId != spk.id) throw new SecurityException("Pré-clé signée inconnue");
            s = HallouCrypto.Session.respond(identity(), spk, opk, ph);
        }
        // If decryption throws, the newly built session is not stored.
        byte[] pt = s.decrypt(HallouCrypto.unb64(env.getString("body")), null);
        // Receiving a message ends the need to resend the X3DH header, so later encryptFor calls
        // for this peer send "msg" envelopes.
        s.preKey = null;
        sessions.put(peer, s.serialize());
        putJson("sessions", sessions);
        return new JSONObject(new String(pt, StandardCharsets.UTF_8));
    }

    // ====== groupes ======

    public synchronized JSONObject getGroup(String gid) {
        // Returns a copy made by reparsing, so callers may change it; changes persist only through
        // putGroup. Returns null if the id is unknown.
        JSONObject g = getJson("groups").optJSONObject(gid);
        try {
            return g == null ? null : new JSONObject(g.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads, changes and rewrites the whole "groups" map.
     */
    public synchronized void putGroup(String gid, JSONObject g) {
        JSONObject groups = getJson("groups");
        try { groups.put(gid, g); } catch (Exception ignored) {}
        putJson("groups", groups);
    }

    /**
     * Same copying rule as getGroup, applied to the "channels" map.
     */
    public synchronized JSONObject getChannel(String cid) {
        JSONObject c = getJson("channels").optJSONObject(cid);
        try { return c == null ? null : new JSONObject(c.toString()); }
        catch (Exception e) { return null; }
    }

    public synchronized void putChannel(String cid, JSONObject c) {
        JSONObject channels = getJson("channels");
        try { channels.put(cid, c); } catch (Exception ignored) {}
        putJson("channels", channels);
    }

    /// Chiffre pour un groupe/canal.
    public synchronized String groupEncrypt(String id, boolean isChannel, JSONObject payload) throws Exception {
        // An absent record or an empty "key" stops encryption before any ciphertext is produced.
        JSONObject g = isChannel ? getChannel(id) : getGroup(id);
        if (g == null || g.optString("key", "").isEmpty()) {
            throw new SecurityException("Clé de " + (isChannel ? "canal" : "groupe") + " absente");
        }
        HallouCrypto.GroupKey k = HallouCrypto.GroupKey.deserialize(g.getString("key"));
        byte[] ct = k.encrypt(payload.toString().getBytes(StandardCharsets.UTF_8), null);
        // Key state is written back after each encrypt, then the record is saved to the map it
        // came from, chosen by isChannel.
        g.put("key", k.serialize());
        if (isChannel) putChannel(id, g); else putGroup(id, g);
        JSONObject env = new JSONObject().put("v", 1).put("k", "group")
                .put("gid", id).put("body", HallouCrypto.b64(ct));
        return HallouCrypto.b64(env.toString().getBytes(StandardCharsets.UTF_8));
    }

    public synchronized JSONObject groupDecrypt(String gid, String b64Body) throws Exception {
        JSONObject env = new JSONObject(new String(HallouCrypto.unb64(b64Body), StandardCharsets.UTF_8));
        byte[] ct = HallouCrypto.unb64(env.getString("body"));
        // The envelope must name the caller's group or channel; a missing gid counts as that one.
        String id = env.optString("gid", gid);
        if (!id.equals(gid)) throw new SecurityException("Enveloppe d'un autre groupe");
        JSONObject g = getGroup(id);
        boolean isChannel = false;
        // Groups are tried first. An id with no usable group key falls back to the channel map,
        // and isChannel decides where the updated key is saved.
        if (g == null || g.optString("key", "").isEmpty()) {
            g = getChannel(id);
            isChannel = true;
        }
        if (g == null || g.optString("key", "").isEmpty()) {
            throw new SecurityException("Clé absente pour " + id);
        }
        HallouCrypto.GroupKey k = HallouCrypto.GroupKey.deserialize(g.getString("key"));
        byte[] pt = k.decrypt(ct, null);
        g.put("key", k.serialize());
        if (isChannel) putChannel(id, g); else putGroup(id, g);
        return new JSONObject(new String(pt, StandardCharsets.UTF_8));
    }

    /// Numéro de sécurité partagé avec `peer` ; il sert à vérifier
    /// hors-bande que les identités épinglées (TOFU) sont les bonnes.
    public synchronized String safetyNumber(String peer) throws Exception {
        JSONObject pins = getJson("pins");
        // An unpinned peer is fetched once so that the number is built from pinned keys; pins is
        // reread because fetchBundle saved a new copy.
        if (!pins.has(peer)) {
            fetchBundle(peer); // épingle au premier contact.
            pins = getJson("pins");
        }
        JSONObject p = pins.getJSONObject(peer);
        HallouCrypto.Identity me = identity();
        // Combines our public signing and DH keys with the peer's pinned ones, ours first.
        return HallouCrypto.Identity.safetyNumber(
                me.signPub, me.dhPub,
                HallouCrypto.unb64(p.getString("signKey")),
                HallouCrypto.unb64(p.getString("dhKey")));
    }

    // ====== remise à zéro ======

    public void wipe() {
        // Clears all preferences, including identity, pre-keys, pins, sessions and group keys,
        // then empties four local tables; the next ensureIdentity creates a fresh identity.
        app.prefs.clear();
        app.db.getWritableDatabase().execSQL("DELETE FROM chats");
        app.db.getWritableDatabase().execSQL("DELETE FROM messages");
        app.db.getWritableDatabase().execSQL("DELETE FROM statuses");
        app.db.getWritableDatabase().execSQL("DELETE FROM calls");
    }
}
