/*
 * Stores the app's local state in one SQLite database: chat summaries, messages, statuses that
 * expire, and a call log, each table paired with a plain holder class that mirrors its rows. Write
 * methods build ContentValues, and read methods map cursor columns by position, so each SELECT
 * list must keep the order its reader expects. Message and status bodies and chat previews pass
 * through LocalCipher on the way in and out, while ids, names, paths and numbers are stored as
 * given. touchChat and clearUnread only update existing rows, so a chat must first be created with
 * ensureChat.
 */
package com.mivilin.hallou;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Base SQLite locale : conversations, messages, statuts, historique d'appels. */
public class Db extends SQLiteOpenHelper {
    /**
     * Row holder for the chats table; lastMsg holds the decrypted preview and unread is a running
     * counter kept by touchChat and clearUnread.
     */
    public static class Chat { public String id, type, peer, name, lastMsg; public long lastTs; public int unread; }
    /**
     * Row holder for messages; outgoing is used as a 0/1 flag (markOutgoingRead matches
     * outgoing=1), and body is plaintext in memory but encrypted in the table.
     */
    public static class Msg { public String id, chatId, sender, senderName, kind, body, filePath, extra; public int outgoing, status, duration; public long ts; }
    /**
     * seen is set to 1 by markStatusSeen; expires is compared against the caller's now in
     * activeStatuses and purgeOldStatuses.
     */
    public static class Status { public String id, ownerNumber, ownerName, kind, body, filePath; public long ts, expires; public int seen; }
    /**
     * video holds 0 or 1 from addCall's boolean, and duration holds the seconds passed to addCall.
     */
    public static class CallRec { public long id, ts; public String number, name, direction; public int video, duration; }

    /**
     * The schema version is 1 and onUpgrade below does nothing, so the tables are only built by
     * onCreate on a fresh database.
     */
    public Db(Context c) { super(c, "hallou.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE chats(id TEXT PRIMARY KEY, type TEXT, peer TEXT, name TEXT, lastMsg TEXT, lastTs INTEGER DEFAULT 0, unread INTEGER DEFAULT 0, meta TEXT)");
        d.execSQL("CREATE TABLE messages(id TEXT PRIMARY KEY, chatId TEXT, sender TEXT, senderName TEXT, outgoing INTEGER, kind TEXT, body TEXT, filePath TEXT, duration INTEGER DEFAULT 0, ts INTEGER, status INTEGER DEFAULT 0, extra TEXT)");
        // The composite index matches getMessages, which filters on chatId and sorts by ts.
        d.execSQL("CREATE INDEX idx_msg_chat ON messages(chatId, ts)");
        d.execSQL("CREATE TABLE statuses(id TEXT PRIMARY KEY, ownerNumber TEXT, ownerName TEXT, kind TEXT, body TEXT, filePath TEXT, ts INTEGER, expires INTEGER, seen INTEGER DEFAULT 0)");
        // calls is the only table with a generated key; the other tables use caller-supplied text
        // ids.
        d.execSQL("CREATE TABLE calls(id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, video INTEGER DEFAULT 0, direction TEXT, ts INTEGER, duration INTEGER DEFAULT 0)");
    }
    @Override public void onUpgrade(SQLiteDatabase d, int o, int n) {}

    // ---------- Chats ----------
    public void ensureChat(String id, String type, String peer, String name) {
        // Reads the stored name first, so an existing row is written only when a new, different,
        // non-null name is given.
        SQLiteDatabase d = getWritableDatabase();
        Cursor c = d.rawQuery("SELECT id, name FROM chats WHERE id=?", new String[]{id});
        boolean exists = c.moveToFirst();
        String existingName = exists ? c.getString(1) : null;
        c.close();
        if (!exists) {
            ContentValues v = new ContentValues();
            // A null name falls back to peer, and the preview starts as the encryption of an empty
            // string, so readChat decrypts it to "".
            v.put("id", id); v.put("type", type); v.put("peer", peer); v.put("name", name != null ? name : peer);
            v.put("lastMsg", LocalCipher.enc("")); v.put("lastTs", 0L); v.put("unread", 0);
            d.insert("chats", null, v);
        } else if (name != null && !name.equals(existingName)) {
            ContentValues v = new ContentValues(); v.put("name", name);
            d.update("chats", v, "id=?", new String[]{id});
        }
    }

    /**
     * Sets the preview and timestamp and can also bump unread; with an unknown id both statements
     * match no row, so no chat is created.
     */
    public void touchChat(String id, String lastMsg, long ts, boolean incUnread) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("lastMsg", LocalCipher.enc(lastMsg == null ? "" : lastMsg)); v.put("lastTs", ts);
        // The increment is done in SQL from the stored value, so no read is needed first; it runs
        // as a separate statement from the update below.
        if (incUnread) d.execSQL("UPDATE chats SET unread = unread + 1 WHERE id=?", new Object[]{id});
        d.update("chats", v, "id=?", new String[]{id});
    }

    public void clearUnread(String id) {
        ContentValues v = new ContentValues(); v.put("unread", 0);
        getWritableDatabase().update("chats", v, "id=?", new String[]{id});
    }

    public Chat getChat(String id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT id,type,peer,name,lastMsg,lastTs,unread FROM chats WHERE id=?", new String[]{id});
        // Returns null when no row has this id.
        Chat r = c.moveToFirst() ? readChat(c) : null;
        c.close();
        return r;
    }

    /**
     * Column positions 0 to 6 follow the SELECT lists in getChat and listChats, so changing either
     * list means changing this mapping.
     */
    private Chat readChat(Cursor c) {
        Chat ch = new Chat();
        ch.id = c.getString(0); ch.type = c.getString(1); ch.peer = c.getString(2); ch.name = c.getString(3);
        ch.lastMsg = LocalCipher.dec(c.getString(4));
        ch.lastTs = c.getLong(5); ch.unread = c.getInt(6);
        return ch;
    }

    public List<Chat> listChats(String typeWhere, String nameLike) {
        List<Chat> out = new ArrayList<>();
        // typeWhere becomes the whole WHERE condition as written, so it must be a complete SQL
        // expression; rows come most recent lastTs first.
        String sql = "SELECT id,type,peer,name,lastMsg,lastTs,unread FROM chats WHERE " + typeWhere + " ORDER BY lastTs DESC";
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            Chat ch = readChat(c);
            // The name filter runs in Java after the query: it trims the search text and matches
            // it case-insensitively anywhere in the name, so " ali " keeps a chat named "Alice"; a
            // null or blank filter keeps every row.
            if (nameLike != null && !nameLike.trim().isEmpty()
                    && !ch.name.toLowerCase().contains(nameLike.trim().toLowerCase())) continue;
            out.add(ch);
        }
        c.close();
        return out;
    }

    // ---------- Messages ----------
    public void addMessage(Msg m) {
        ContentValues v = new ContentValues();
        v.put("id", m.id); v.put("chatId", m.chatId); v.put("sender", m.sender); v.put("senderName", m.senderName);
        v.put("outgoing", m.outgoing); v.put("kind", m.kind); v.put("body", LocalCipher.enc(m.body)); v.put("filePath", m.filePath);
        v.put("duration", m.duration); v.put("ts", m.ts); v.put("status", m.status); v.put("extra", m.extra);
        // With CONFLICT_REPLACE, a message with an existing id replaces the whole stored row,
        // including status and filePath, instead of failing.
        getWritableDatabase().insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Columns 0 to 11 must follow the SELECT list in getMessages.
     */
    private Msg readMsg(Cursor c) {
        Msg m = new Msg();
        m.id = c.getString(0); m.chatId = c.getString(1); m.sender = c.getString(2); m.senderName = c.getString(3);
        m.outgoing = c.getInt(4); m.kind = c.getString(5); m.body = LocalCipher.dec(c.getString(6)); m.filePath = c.getString(7);
        m.duration = c.getInt(8); m.ts = c.getLong(9); m.status = c.getInt(10); m.extra = c.getString(11);
        return m;
    }

    public List<Msg> getMessages(String chatId) {
        List<Msg> out = new ArrayList<>();
        // Returns the chat's messages oldest first by ts, a query served by idx_msg_chat.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,chatId,sender,senderName,outgoing,kind,body,filePath,duration,ts,status,extra FROM messages WHERE chatId=? ORDER BY ts ASC",
                new String[]{chatId});
        while (c.moveToNext()) out.add(readMsg(c));
        c.close();
        return out;
    }

    /**
     * Matches by message id only; an unknown id updates nothing.
     */
    public void updateStatus(String msgId, int status) {
        ContentValues v = new ContentValues(); v.put("status", status);
        getWritableDatabase().update("messages", v, "id=?", new String[]{msgId});
    }

    public void updateFilePath(String msgId, String path) {
        ContentValues v = new ContentValues(); v.put("filePath", path);
        getWritableDatabase().update("messages", v, "id=?", new String[]{msgId});
    }

    /** Marque tous les messages sortants d'un chat comme lus (2). */
    public void markOutgoingRead(String chatId) {
        ContentValues v = new ContentValues(); v.put("status", 2);
        getWritableDatabase().update("messages", v, "chatId=? AND outgoing=1", new String[]{chatId});
    }

    public int unreadTotal() {
        // SUM adds the per-chat counters, so three chats with 2, 0 and 5 unread give 7.
        Cursor c = getReadableDatabase().rawQuery("SELECT SUM(unread) FROM chats", null);
        int r = 0;
        if (c.moveToFirst()) r = c.getInt(0);
        c.close();
        return r;
    }

    // ---------- Statuts ----------
    public void putStatus(Status s) {
        ContentValues v = new ContentValues();
        v.put("id", s.id); v.put("ownerNumber", s.ownerNumber); v.put("ownerName", s.ownerName);
        v.put("kind", s.kind); v.put("body", LocalCipher.enc(s.body)); v.put("filePath", s.filePath);
        v.put("ts", s.ts); v.put("expires", s.expires); v.put("seen", s.seen);
        // Replacing by id rewrites every column, so storing a status again overwrites seen with
        // whatever s.seen holds.
        getWritableDatabase().insertWithOnConflict("statuses", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keeps statuses whose expires is strictly after now, newest first; purgeOldStatuses deletes
     * exactly the rest (expires <= now), so with now = 1000 a status expiring at 1000 is hidden by
     * this method and removed by that one.
     */
    public List<Status> activeStatuses(long now) {
        List<Status> out = new ArrayList<>();
        // now is bound as text, and the INTEGER affinity of expires makes SQLite compare it as a
        // number.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,ownerNumber,ownerName,kind,body,filePath,ts,expires,seen FROM statuses WHERE expires>? ORDER BY ts DESC",
                new String[]{String.valueOf(now)});
        while (c.moveToNext()) {
            Status s = new Status();
            // Same column order as the SELECT above; only body is decrypted, the other fields are
            // read as stored.
            s.id = c.getString(0); s.ownerNumber = c.getString(1); s.ownerName = c.getString(2); s.kind = c.getString(3);
            s.body = LocalCipher.dec(c.getString(4)); s.filePath = c.getString(5); s.ts = c.getLong(6); s.expires = c.getLong(7);
            s.seen = c.getInt(8);
            out.add(s);
        }
        c.close();
        return out;
    }

    public void markStatusSeen(String id) {
        ContentValues v = new ContentValues(); v.put("seen", 1);
        getWritableDatabase().update("statuses", v, "id=?", new String[]{id});
    }

    public void purgeOldStatuses(long now) {
        getWritableDatabase().delete("statuses", "expires<=?", new String[]{String.valueOf(now)});
    }

    // ---------- Appels ----------
    public void addCall(String number, String name, boolean video, String direction, long durationSec) {
        ContentValues v = new ContentValues();
        v.put("number", number); v.put("name", name); v.put("video", video ? 1 : 0);
        // ts is taken when the row is written, not passed in by the caller, so it records when
        // addCall ran.
        v.put("direction", direction); v.put("ts", System.currentTimeMillis()); v.put("duration", durationSec);
        getWritableDatabase().insert("calls", null, v);
    }

    public List<CallRec> listCalls() {
        List<CallRec> out = new ArrayList<>();
        // Returns at most the 200 most recent calls; older rows stay in the table.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,number,name,video,direction,ts,duration FROM calls ORDER BY ts DESC LIMIT 200", null);
        while (c.moveToNext()) {
            CallRec r = new CallRec();
            r.id = c.getLong(0); r.number = c.getString(1); r.name = c.getString(2); r.video = c.getInt(3);
            r.direction = c.getString(4); r.ts = c.getLong(5); r.duration = c.getInt(6);
            out.add(r);
        }
        c.close();
        return out;
    }
}
