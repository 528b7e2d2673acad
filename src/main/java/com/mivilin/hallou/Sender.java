/*
 * Encrypts payloads through App.I.crypto and hands the resulting blobs to Api. sendDirect is the
 * common path: it encrypts for a single peer and sends one message, and the key-sharing,
 * read-receipt and call-signalling methods all build a JSON payload and go through it. Group sends
 * encrypt once with the group key and fan the same blob out to each member. Channel publishes send
 * that blob once to the server, which reports how many deliveries it made.
 */
package com.mivilin.hallou;

import org.json.JSONArray;
import org.json.JSONObject;

/** Envoi applicatif : chiffre pour un pair, un groupe ou un salon, puis envoie via l'API. */
public class Sender {
    /** Chiffre et émet un message pour un pair ; renvoie la valeur "accepted" de la réponse. */
    public static int sendDirect(String peer, String eventType, JSONObject plain) throws Exception {
        // Encryption happens before any network call, so a crypto failure throws without sending
        // anything.
        String blob = App.I.crypto.encryptForB64(peer, plain);
        JSONObject resp = Api.sendMessage(App.I.token(), new JSONArray().put(peer), eventType, blob, null);
        // A response without "accepted" counts as 0.
        return resp.optInt("accepted", 0);
    }

    /** Envoi de groupe par fan-out : un même blob (clé de groupe) adressé à chaque membre sauf soi. */
    public static int sendGroupPayload(String groupId, JSONObject plain) throws Exception {
        // The group key (flag false) encrypts once, and that blob is reused for every member.
        String blob = App.I.crypto.groupEncrypt(groupId, false, plain);
        JSONObject g = App.I.crypto.getGroup(groupId);
        // An unknown group, or one without a members array, sends nothing and returns 0.
        if (g == null) return 0;
        JSONArray members = g.optJSONArray("members");
        if (members == null) return 0;
        int delivered = 0;
        for (int i = 0; i < members.length(); i++) {
            String m = members.getJSONObject(i).optString("number");
            // Blank numbers and the own number are skipped; for members [A, me, B] two messages go
            // out and 2 is returned.
            if (m.isEmpty() || m.equals(App.I.number())) continue;
            // The extra fields sent alongside the blob carry only the group id.
            JSONObject extra = new JSONObject().put("groupId", groupId);
            Api.sendMessage(App.I.token(), new JSONArray().put(m), "group-msg", blob, extra);
            // Counts sends that returned without throwing; responses are not inspected, and an
            // exception stops the loop after earlier members were already sent to.
            delivered++;
        }
        return delivered;
    }

    /** Publication de salon : un seul blob (clé de salon). */
    public static int publishChannelPayload(String channelId, JSONObject plain) throws Exception {
        // Flag true selects the channel's key instead of a group key.
        String blob = App.I.crypto.groupEncrypt(channelId, true, plain);
        JSONObject resp = Api.publishChannel(App.I.token(), channelId, blob);
        return resp.optInt("delivered", 0);
    }

    /** Transmet la clé de salon à un pair (chiffrée pour lui). */
    public static void sendChannelKey(String channelId, String peer) throws Exception {
        JSONObject ch = App.I.crypto.getChannel(channelId);
        // Silently does nothing when the channel is unknown or has no key.
        if (ch == null || ch.optString("key", "").isEmpty()) return;
        sendDirect(peer, "channel-key", new JSONObject()
                .put("t", "channel-key").put("channelId", channelId)
                .put("channelName", ch.optString("name")).put("key", ch.getString("key"))
                .put("ownerNumber", App.I.number()));
    }

    /** Transmet la clé de groupe + la liste des membres à un pair (chiffrées pour lui). */
    public static void sendGroupKey(String groupId, String peer) throws Exception {
        JSONObject g = App.I.crypto.getGroup(groupId);
        // Same guard as for channels: no group or empty key means no message.
        if (g == null || g.optString("key", "").isEmpty()) return;
        sendDirect(peer, "group-key", new JSONObject()
                .put("t", "group-key").put("groupId", groupId).put("groupName", g.optString("name"))
                .put("key", g.getString("key")).put("members", g.optJSONArray("members")));
    }

    /** Accusé de lecture, best-effort. */
    public static void sendRead(String peer) {
        // Failures are swallowed; the timestamp is this device's clock.
        try {
            sendDirect(peer, "read", new JSONObject().put("t", "read").put("ts", System.currentTimeMillis()));
        } catch (Exception ignored) { }
    }

    /** Signalisation d'appel. */
    public static void sendCall(String peer, JSONObject payload) throws Exception {
        // The payload is sent unchanged, so the caller supplies its "t" field.
        sendDirect(peer, "call", payload);
    }
}
