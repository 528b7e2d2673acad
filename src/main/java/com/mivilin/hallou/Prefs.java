/*
 * Wraps an EncryptedSharedPreferences file whose keys and values are encrypted under a MasterKey,
 * and exposes string reads and writes with a few helpers. All values are kept as strings.
 */
package com.mivilin.hallou;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/** Stockage sécurisé des préférences (EncryptedSharedPreferences). */
public class Prefs {
    private final SharedPreferences sp;

    /**
     * Any failure while building the key or the file passes to the caller.
     */
    public Prefs(Context ctx) throws Exception {
        MasterKey key = new MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        sp = EncryptedSharedPreferences.create(ctx, "hallou_secure", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    public String get(String k, String def) { return sp.getString(k, def); }
    public boolean has(String k) { return sp.contains(k); }
    /**
     * Integers are stored as strings; a missing key parses the default, and a non-numeric value
     * also returns def.
     */
    public int getInt(String k, int def) { try { return Integer.parseInt(sp.getString(k, String.valueOf(def))); } catch (Exception e) { return def; } }
    /**
     * apply() writes in the background and returns at once.
     */
    public void put(String k, String v) { sp.edit().putString(k, v).apply(); }
    public void remove(String k) { sp.edit().remove(k).apply(); }
    public void clear() { sp.edit().clear().apply(); }
}
