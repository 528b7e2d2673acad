/*
 * Wraps each server endpoint in a static method that builds a JSON body and calls json(), which
 * encodes it as UTF-8 and passes it to req(). req() opens an HttpURLConnection to
 * App.I.serverUrl() plus the path, sends any body, reads the whole reply into memory and turns any
 * status of 400 or more into an IOException. Every call blocks until the reply arrives or a
 * timeout fires, so callers such as AuthActivity run them on background threads. No state is kept
 * between calls: each authenticated call receives the bearer token as a parameter.
 */
package com.mivilin.hallou;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client HTTP minimal vers l'API Hallou. Toutes les requêtes sont bloquantes :
 *  à appeler hors du thread UI. En cas d'erreur HTTP, lève une IOException avec le
 *  message renvoyé par le serveur. */
public class Api {

    /**
     * A null token sends no Authorization header, and a null body sends no request body.
     * contentType is used only when a body is present. The result is the raw response bytes.
     */
    public static byte[] req(String method, String path, String token, byte[] body, String contentType) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(App.I.serverUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Connecting may take up to 8 s and each read up to 45 s; a timeout surfaces as a
        // SocketTimeoutException, which is an IOException.
        c.setConnectTimeout(8000);
        c.setReadTimeout(45000);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream os = c.getOutputStream();
            os.write(body);
            os.close();
        }
        int code = c.getResponseCode();
        // For error statuses HttpURLConnection exposes the body through getErrorStream, which can
        // be null when the server sent no body; getInputStream would throw for those statuses
        // instead.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
        }
        byte[] data = out.toByteArray();
        if (code >= 400) {
            String txt = new String(data, StandardCharsets.UTF_8);
            // If the error body is a JSON object with an "error" field, only that text is kept;
            // otherwise the raw text stays and the parse failure is ignored. Example: 401 with
            // {"error":"bad token"} gives "Erreur serveur 401 : bad token".
            try { txt = new JSONObject(txt).optString("error", txt); } catch (Exception ignored) {}
            throw new IOException("Erreur serveur " + code + " : " + txt);
        }
        return data;
    }

    /**
     * A null body sends no request body. The reply must parse as a JSON object, so an empty or
     * non-object body makes this throw a JSONException.
     */
    public static JSONObject json(String method, String path, String token, JSONObject body) throws Exception {
        byte[] b = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        byte[] res = req(method, path, token, b, "application/json");
        return new JSONObject(new String(res, StandardCharsets.UTF_8));
    }

    // --- authentification ---
    public static JSONObject requestCode(String number, String name) throws Exception {
        return json("POST", "/v1/auth/request-code", null, new JSONObject().put("number", number).put("name", name));
    }
    public static JSONObject verify(String number, String code, String name, JSONObject bundle) throws Exception {
        // bundle is the public key bundle that AuthActivity builds with CryptoManager.bundleJson()
        // before calling this.
        return json("POST", "/v1/auth/verify", null,
                new JSONObject().put("number", number).put("code", code).put("name", name).put("bundle", bundle));
    }

    // --- utilisateurs & clés ---
    public static JSONObject updateMe(String token, String name) throws Exception {
        return json("POST", "/v1/users/me", token, new JSONObject().put("name", name));
    }
    public static JSONObject prekeys(String token, JSONArray arr) throws Exception {
        return json("POST", "/v1/users/prekeys", token, new JSONObject().put("oneTimePreKeys", arr));
    }
    public static JSONObject keys(String token, String number) throws Exception {
        // number goes into the query string as-is, so it must contain only URL-safe characters
        // such as the digits AuthActivity keeps.
        return json("GET", "/v1/users/keys?number=" + number, token, null);
    }
    public static JSONArray lookup(String token, JSONArray numbers) throws Exception {
        // optJSONArray returns null when "users" is absent or not an array, so callers must handle
        // null. The same holds for box, channels and statusFeed.
        return json("POST", "/v1/users/lookup", token, new JSONObject().put("numbers", numbers)).optJSONArray("users");
    }

    // --- messages ---
    public static JSONObject sendMessage(String token, JSONArray to, String type, String envelope, JSONObject extra) throws Exception {
        JSONObject b = new JSONObject().put("to", to).put("type", type).put("envelope", envelope);
        // Only groupId and channelId are copied from extra. opt() yields null for a missing key,
        // and JSONObject.put with a null value removes the key, so absent fields are simply left
        // out of the body.
        if (extra != null) b.put("groupId", extra.opt("groupId")).put("channelId", extra.opt("channelId"));
        return json("POST", "/v1/messages", token, b);
    }
    public static JSONArray box(String token, int waitSec) throws Exception {
        // waitSec goes to the server as the "wait" query parameter. The reply's "messages" array
        // is returned, or null if it is missing.
        return json("GET", "/v1/box?wait=" + waitSec, token, null).optJSONArray("messages");
    }
    public static JSONObject ack(String token, JSONArray ids) throws Exception {
        return json("POST", "/v1/ack", token, new JSONObject().put("ids", ids));
    }

    // --- médias ---
    public static String uploadBlob(String token, byte[] data) throws Exception {
        // The raw bytes are posted as octet-stream without going through json(). The reply must
        // carry an "id" string, or getString throws a JSONException.
        byte[] res = req("POST", "/v1/blob", token, data, "application/octet-stream");
        return new JSONObject(new String(res, StandardCharsets.UTF_8)).getString("id");
    }
    public static byte[] downloadBlob(String token, String id) throws IOException {
        // Returns the blob's raw bytes; id is appended to the path unescaped.
        return req("GET", "/v1/blob/" + id, token, null, null);
    }

    // --- groupes ---
    public static JSONObject createGroup(String token, String name, JSONArray members) throws Exception {
        return json("POST", "/v1/groups", token, new JSONObject().put("name", name).put("members", members));
    }

    // --- canaux ---
    public static JSONObject createChannel(String token, String name, String desc) throws Exception {
        return json("POST", "/v1/channels", token, new JSONObject().put("name", name).put("description", desc));
    }
    public static JSONArray channels(String token) throws Exception {
        return json("GET", "/v1/channels", token, null).optJSONArray("channels");
    }
    public static JSONObject subscribeChannel(String token, String id) throws Exception {
        // An empty JSON object is sent, so this POST still carries a body with a JSON content
        // type.
        return json("POST", "/v1/channels/" + id + "/subscribe", token, new JSONObject());
    }
    public static JSONObject publishChannel(String token, String id, String envelope) throws Exception {
        return json("POST", "/v1/channels/" + id + "/publish", token, new JSONObject().put("envelope", envelope));
    }

    // --- statuts ---
    public static JSONObject postStatus(String token, String kind) throws Exception {
        // Only the kind goes to the server, which issues the id; the status itself travels
        // encrypted to each contact.
        return json("POST", "/v1/status", token, new JSONObject().put("kind", kind).put("to", new JSONArray()));
    }
    public static JSONArray statusFeed(String token) throws Exception {
        return json("GET", "/v1/status/feed", token, null).optJSONArray("statuses");
    }

    public static JSONObject health() throws Exception {
        // Sends no token, so it can check that the server answers before the user is signed in.
        return json("GET", "/v1/health", null, null);
    }
}
