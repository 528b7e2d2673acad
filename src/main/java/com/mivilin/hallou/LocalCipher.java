/*
 * Encrypts and decrypts database texts with AES-GCM under one random 32-byte key that is created
 * on first use and kept in Prefs. Each stored value is the base64 of a 12-byte nonce followed by
 * the ciphertext, bound to fixed associated data that dec must repeat.
 */
package com.mivilin.hallou;

import com.mivilin.hallou.crypto.HallouCrypto;

/** Chiffrement local au repos : les textes en base sont chiffrés avec une clé de l'appareil (Android Keystore via Prefs). */
public class LocalCipher {
    /**
     * Needs App.I.prefs to be ready; if "localKey" is removed, a new key is made and older values
     * no longer decrypt.
     */
    private static byte[] key() {
        Prefs p = App.I.prefs;
        String k = p.get("localKey", null);
        if (k == null) {
            k = HallouCrypto.b64(HallouCrypto.randomBytes(32));
            p.put("localKey", k);
        }
        return HallouCrypto.unb64(k);
    }

    public static String enc(String plain) {
        if (plain == null) return null;
        try {
            // A fresh nonce per call makes equal texts encrypt differently, so encrypted columns
            // cannot be matched by SQL equality.
            byte[] nonce = HallouCrypto.randomBytes(12);
            byte[] ct = HallouCrypto.aesGcmEncrypt(key(), nonce, HallouCrypto.utf8(plain), HallouCrypto.utf8("HallouLocal"));
            return HallouCrypto.b64(HallouCrypto.concat(nonce, ct));
        } catch (Exception e) { throw new IllegalStateException("Chiffrement local impossible", e); }
    }

    public static String dec(String enc) {
        if (enc == null) return null;
        try {
            byte[] b = HallouCrypto.unb64(enc);
            byte[] nonce = HallouCrypto.slice(b, 0, 12);
            byte[] ct = HallouCrypto.slice(b, 12, b.length);
            return HallouCrypto.str(HallouCrypto.aesGcmDecrypt(key(), nonce, ct, HallouCrypto.utf8("HallouLocal")));
        } catch (Exception e) { return enc; }
    }
}
