/*
 * Stand-in for the Hallou server, which can't be had: its HTTP API (/v1/...) and its UDP call
 * relay, in memory, on 127.0.0.1 only. Usage: HallouServer <httpPort> [udpPort] (0 = any free
 * port; UDP defaults to 8811). It keeps accounts, key bundles, boxes, blobs, groups, channels and
 * call addresses from what the app sends.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class HallouServer {
    static final class User { String number, name, token; JsonObject bundle; JsonArray opks = new JsonArray();
        final List<JsonObject> box = new ArrayList<>(); }
    static final class Channel { String id, name, description, owner; final List<String> subs = new ArrayList<>(); }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>(); // number -> code, expiry millis
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Set<SocketAddress>> calls = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private int purged, seq;
    private HttpServer http;
    private DatagramSocket udp;

    public static void main(String[] a) throws Exception {
        HallouServer s = start(Integer.parseInt(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 8811);
        System.out.println("Hallou stub server: http://127.0.0.1:" + s.httpPort() + "  udp " + s.udpPort());
    }

    public static HallouServer start(int httpPort, int udpPort) throws Exception {
        HallouServer s = new HallouServer();
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        s.http.createContext("/v1/", s::handle);
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        s.udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
        Thread t = new Thread(s::relay, "hallou-udp");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int udpPort() { return udp.getLocalPort(); }
    public void stop() { http.stop(0); udp.close(); }

    private String id() { byte[] b = new byte[9]; random.nextBytes(b); return String.format("%018x", new BigInteger(1, b)); }

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath().substring(3), q = x.getRequestURI().getQuery();
            byte[] in = read(x.getRequestBody());
            if (path.equals("/health")) { reply(x, 200, health()); return; }
            if (path.startsWith("/auth/")) { JsonObject b = gson.fromJson(utf8(in), JsonObject.class); reply(x, 200, auth(path, b)); return; }
            String h = x.getRequestHeaders().getFirst("Authorization");
            User me;
            synchronized (this) { me = h == null ? null : byToken.get(h.replaceFirst("^Bearer ", "")); }
            if (me == null) { reply(x, 401, error("jeton absent ou inconnu")); return; }
            if (path.equals("/blob") && x.getRequestMethod().equals("POST")) {
                String id = id();
                synchronized (this) { blobs.put(id, in); }
                reply(x, 200, obj("id", id));
                return;
            }
            if (path.startsWith("/blob/")) {
                byte[] data;
                synchronized (this) { data = blobs.get(path.substring(6)); }
                if (data == null) { reply(x, 404, error("média inconnu")); return; }
                x.sendResponseHeaders(200, data.length);
                x.getResponseBody().write(data);
                x.close();
                return;
            }
            if (path.equals("/box")) { reply(x, 200, box(me, q == null ? 0 : Integer.parseInt(q.replaceAll(".*wait=(\\d+).*", "$1")))); return; }
            JsonObject b = in.length == 0 ? new JsonObject() : gson.fromJson(utf8(in), JsonObject.class);
            JsonObject r;
            synchronized (this) { r = call(me, path, q, b); }
            reply(x, r.has("error") ? 404 : 200, r);
        } catch (BadRequest e) {
            reply(x, 400, error(e.getMessage()));
        } catch (Exception e) {
            reply(x, 500, error(String.valueOf(e)));
        }
    }

    static final class BadRequest extends RuntimeException { BadRequest(String m) { super(m); } }

    private synchronized JsonObject auth(String path, JsonObject b) {
        String number = str(b, "number");
        if (number.isEmpty()) throw new BadRequest("numéro manquant");
        if (path.equals("/auth/request-code")) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(number, new String[]{code, String.valueOf(System.currentTimeMillis() + 300_000)});
            JsonObject r = obj("devCode", code);
            r.addProperty("ttlSec", 300);
            return r;
        }
        String[] c = codes.get(number);
        if (c == null || !c[0].equals(str(b, "code")) || Long.parseLong(c[1]) < System.currentTimeMillis())
            throw new BadRequest("code invalide ou expiré");
        codes.remove(number);
        User u = users.computeIfAbsent(number, n -> new User());
        if (u.token != null) byToken.remove(u.token);
        u.number = number;
        u.name = str(b, "name").isEmpty() ? number : str(b, "name");
        u.token = id() + id();
        JsonObject bundle = b.getAsJsonObject("bundle");
        if (bundle != null) {
            u.opks = bundle.has("oneTimePreKeys") ? bundle.getAsJsonArray("oneTimePreKeys") : new JsonArray();
            bundle.remove("oneTimePreKeys");
            u.bundle = bundle;
        }
        byToken.put(u.token, u);
        return obj("token", u.token);
    }

    private JsonObject call(User me, String path, String q, JsonObject b) {
        switch (path) {
            case "/users/me":
                me.name = str(b, "name");
                return obj("ok", "true");
            case "/users/prekeys":
                me.opks.addAll(b.getAsJsonArray("oneTimePreKeys"));
                return num("count", me.opks.size());
            case "/users/keys": {
                User u = users.get(q == null ? "" : q.replaceAll(".*number=([^&]*).*", "$1"));
                if (u == null || u.bundle == null) return error("numéro inconnu");
                JsonObject bundle = u.bundle.deepCopy();
                if (u.opks.size() > 0) bundle.add("oneTimePreKey", u.opks.remove(0));
                JsonObject r = new JsonObject();
                r.add("bundle", bundle);
                return r;
            }
            case "/messages": {
                int n = 0;
                for (JsonElement to : b.getAsJsonArray("to")) {
                    User u = users.get(to.getAsString());
                    if (u == null) continue;
                    JsonObject m = message(me, str(b, "type"));
                    m.addProperty("envelope", str(b, "envelope"));
                    if (b.has("groupId") && !b.get("groupId").isJsonNull()) m.add("groupId", b.get("groupId"));
                    if (b.has("channelId") && !b.get("channelId").isJsonNull()) m.add("channelId", b.get("channelId"));
                    deliver(u, m);
                    n++;
                }
                return num("accepted", n);
            }
            case "/ack": {
                List<String> ids = new ArrayList<>();
                for (JsonElement e : b.getAsJsonArray("ids")) ids.add(e.getAsString());
                int before = me.box.size();
                me.box.removeIf(m -> ids.contains(str(m, "id")));
                purged += before - me.box.size();
                return num("removed", before - me.box.size());
            }
            case "/groups": {
                String gid = "g_" + id();
                JsonArray members = new JsonArray();
                List<User> others = new ArrayList<>();
                members.add(member(me));
                for (JsonElement e : b.getAsJsonArray("members")) {
                    User u = users.get(e.getAsString());
                    if (u == null || u == me || others.contains(u)) continue;
                    others.add(u);
                    members.add(member(u));
                }
                JsonObject group = obj("id", gid);
                group.addProperty("name", str(b, "name"));
                group.add("members", members);
                JsonObject control = obj("type", "group-info");
                control.addProperty("groupId", gid);
                control.addProperty("name", str(b, "name"));
                control.add("members", members);
                control.addProperty("ownerNumber", me.number);
                for (User u : others) controlTo(me, u, control);
                JsonObject r = new JsonObject();
                r.add("group", group);
                return r;
            }
            case "/channels": {
                if (b.has("name")) {
                    Channel c = new Channel();
                    c.id = "c_" + id();
                    c.name = str(b, "name");
                    c.description = str(b, "description");
                    c.owner = me.number;
                    channels.put(c.id, c);
                    JsonObject r = new JsonObject();
                    r.add("channel", channel(me, c));
                    return r;
                }
                JsonArray arr = new JsonArray();
                for (Channel c : channels.values()) arr.add(channel(me, c));
                JsonObject r = new JsonObject();
                r.add("channels", arr);
                return r;
            }
            case "/status": {
                return obj("statusId", "s_" + id());
            }
        }
        if (path.startsWith("/channels/")) {
            String[] p = path.split("/");
            Channel c = channels.get(p[2]);
            if (c == null) return error("canal inconnu");
            if (p[3].equals("subscribe")) {
                if (!c.subs.contains(me.number) && !c.owner.equals(me.number)) c.subs.add(me.number);
                JsonObject sub = obj("type", "channel-sub");
                sub.addProperty("channelId", c.id);
                sub.addProperty("subscriberNumber", me.number);
                controlTo(me, users.get(c.owner), sub);
                JsonObject welcome = obj("type", "channel-welcome");
                welcome.addProperty("channelId", c.id);
                welcome.addProperty("channelName", c.name);
                welcome.addProperty("ownerNumber", c.owner);
                controlTo(users.get(c.owner), me, welcome);
                return num("subscribers", c.subs.size());
            }
            if (p[3].equals("publish")) {
                if (!c.owner.equals(me.number)) throw new BadRequest("seul le propriétaire publie");
                for (String s : c.subs) {
                    JsonObject m = message(me, "channel-post");
                    m.addProperty("envelope", str(b, "envelope"));
                    m.addProperty("channelId", c.id);
                    deliver(users.get(s), m);
                }
                return num("delivered", c.subs.size());
            }
        }
        return error("chemin inconnu : " + path);
    }

    private JsonObject box(User me, int waitSec) throws InterruptedException {
        long end = System.currentTimeMillis() + waitSec * 1000L;
        synchronized (this) {
            while (me.box.isEmpty() && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
            JsonArray arr = new JsonArray();
            for (JsonObject m : me.box) arr.add(m);
            JsonObject r = new JsonObject();
            r.add("messages", arr);
            return r;
        }
    }

    private JsonObject message(User from, String type) {
        JsonObject m = obj("id", "m" + (++seq));
        m.addProperty("from", from.number);
        m.addProperty("fromName", from.name);
        m.addProperty("type", type);
        m.addProperty("ts", System.currentTimeMillis());
        return m;
    }

    private void controlTo(User from, User to, JsonObject control) {
        if (to == null) return;
        JsonObject m = message(from, "control");
        m.add("control", control);
        deliver(to, m);
    }

    private void deliver(User to, JsonObject m) { to.box.add(m); notifyAll(); }

    private JsonObject member(User u) { JsonObject m = obj("number", u.number); m.addProperty("name", u.name); return m; }

    private JsonObject channel(User me, Channel c) {
        JsonObject o = obj("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("description", c.description);
        o.addProperty("ownerNumber", c.owner);
        o.addProperty("ownerName", users.get(c.owner).name);
        o.addProperty("subscribers", c.subs.size());
        o.addProperty("subscribed", c.subs.contains(me.number));
        o.addProperty("isOwner", c.owner.equals(me.number));
        return o;
    }

    private synchronized JsonObject health() {
        int box = 0;
        for (User u : users.values()) box += u.box.size();
        JsonObject r = num("boxMessages", box);
        r.addProperty("blobFiles", blobs.size());
        r.addProperty("users", users.size());
        r.addProperty("purgedBox", purged);
        r.addProperty("ephemeral", "effacé à l'accusé de réception, rien conservé sur disque");
        return r;
    }

    /** UDP relay: HELLO callId token registers an address; other datagrams go to the call's other party. */
    private void relay() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String head = new String(p.getData(), 0, Math.min(p.getLength(), 200), StandardCharsets.ISO_8859_1);
                SocketAddress from = p.getSocketAddress();
                synchronized (this) {
                    if (head.startsWith("HELLO ")) {
                        String[] f = head.trim().split(" ");
                        if (f.length == 3 && byToken.containsKey(f[2]))
                            calls.computeIfAbsent(f[1], k -> new HashSet<>()).add(from);
                        continue;
                    }
                    for (Set<SocketAddress> call : calls.values()) {
                        if (!call.contains(from)) continue;
                        if (head.startsWith("BYE")) { call.remove(from); break; }
                        for (SocketAddress to : call)
                            if (!to.equals(from)) udp.send(new DatagramPacket(p.getData(), p.getLength(), to));
                        break;
                    }
                }
            } catch (Exception e) {
                if (udp.isClosed()) return;
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[16384];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }

    private void reply(HttpExchange x, int code, JsonObject body) {
        try {
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
        } catch (Exception ignored) {
        } finally { x.close(); }
    }

    private static String utf8(byte[] b) { return new String(b, StandardCharsets.UTF_8); }
    private static String str(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    private static JsonObject obj(String k, String v) { JsonObject o = new JsonObject(); o.addProperty(k, v); return o; }
    private static JsonObject num(String k, int v) { JsonObject o = new JsonObject(); o.addProperty(k, v); return o; }
    private static JsonObject error(String m) { return obj("error", m); }
}
