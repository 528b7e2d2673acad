/*
 * Provides end-to-end encryption: byte helpers, HMAC-SHA256 with an HKDF-style expander, AES-GCM
 * through the JCA, and X25519 and Ed25519 through BouncyCastle. Long-term identity keys, signed
 * pre-keys and one-time pre-keys feed an X3DH-style handshake. The initiator builds a Session from
 * the peer's PublicBundle and emits a PreKeyHeader, from which the responder derives the same root
 * key. The Session then runs a Double Ratchet, taking message keys from symmetric chains and doing
 * a DH step whenever a new peer ratchet key arrives. GroupKey runs one sender chain for groups and
 * MediaKey seals attachments; most key and state types persist as pipe-separated strings with
 * Base64 fields.
 */
package com.mivilin.hallou.crypto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * HallouCrypto — chiffrement de bout en bout.
 */
public final class HallouCrypto {

    /**
     * Static helpers and nested types only, so no instance is ever created.
     */
    private HallouCrypto() {}

    // ============================================================
    // Primitives — helpers
    // ============================================================

    public static final SecureRandom RNG = new SecureRandom();

    /**
     * Each key, ephemeral, chain seed, IV and media nonce in this class is drawn through here from
     * the shared SecureRandom.
     */
    public static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    /**
     * Standard Base64 with padding; its alphabet never contains '|' or ',', which is what lets the
     * serialize methods use those characters as separators.
     */
    public static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
    public static byte[] unb64(String s) {
        return Base64.getDecoder().decode(s);
    }
    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
    public static String str(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Null arguments are skipped, so a null associated-data array appended to a header adds
     * nothing rather than failing.
     */
    public static byte[] concat(byte[]... arrs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] a : arrs) if (a != null) out.write(a, 0, a.length);
        return out.toByteArray();
    }

    /**
     * Reads a big-endian 32-bit int from buf[p..p+3], the inverse of intBytes; each byte is masked
     * with 0xff to stop sign extension, so bytes 00 00 01 02 give 258.
     */
    public static int readInt(byte[] buf, int p) {
        return ((buf[p] & 0xff) << 24) | ((buf[p+1] & 0xff) << 16) | ((buf[p+2] & 0xff) << 8) | (buf[p+3] & 0xff);
    }
    /**
     * Copies the half-open range [from, to) into a new array; a range outside buf throws, which is
     * why the decrypt paths check the message length before slicing.
     */
    public static byte[] slice(byte[] buf, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(buf, from, r, 0, to - from);
        return r;
    }

    // ============================================================
    // HMAC-SHA256 / HKDF
    // ============================================================

    public static byte[] hmac(byte[] key, byte[] data) {
        // A new Mac is created per call, so no Mac state is shared between callers; any provider
        // or key error surfaces as IllegalStateException.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("hmac", e);
        }
    }

    /**
     * HMAC over a single byte; kdfCk uses the constants 1 and 2 so one chain key yields two
     * unrelated outputs.
     */
    public static byte[] hmacByte(byte[] key, byte b) {
        return hmac(key, new byte[]{b});
    }

    /**
     * Extract-then-expand: a null or empty salt is replaced by 32 zero bytes, PRK = HMAC(salt,
     * ikm), then each block is HMAC(PRK, previous block || info || counter).
     */
    public static byte[] hkdf(byte[] ikm, byte[] salt, String info, int len) {
        byte[] s = (salt == null || salt.length == 0) ? new byte[32] : salt;
        byte[] prk = hmac(s, ikm);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = new byte[0];
        int i = 0;
        // Produces 32-byte blocks until len is reached; for len 64 the counter runs 1 then 2, the
        // second block chained on the first.
        while (out.size() < len) {
            i++;
            t = hmac(prk, concat(t, utf8(info), new byte[]{(byte) i}));
            out.write(t, 0, t.length);
        }
        byte[] all = out.toByteArray();
        // Trims the last block when len is not a multiple of 32, e.g. len 40 takes two blocks (64
        // bytes) and keeps 40.
        return slice(all, 0, len);
    }

    // ============================================================
    // AES-GCM via JCA
    // ============================================================

    public static byte[] aesGcmEncrypt(byte[] key, byte[] iv, byte[] plaintext, byte[] ad) {
        // Uses a 128-bit tag, so the output is ciphertext plus 16 tag bytes; null and empty ad
        // give the same result because AAD is only fed when non-empty. The same key and IV pair
        // must not be reused across different plaintexts.
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            if (ad != null && ad.length > 0) c.updateAAD(ad);
            return c.doFinal(plaintext);
        } catch (Exception e) {
            throw new IllegalStateException("aes-enc", e);
        }
    }

    /**
     * Any failure, including a tag mismatch from a wrong key, IV, ciphertext or ad, becomes
     * SecurityException, which Session.decrypt catches as a RuntimeException to roll its state
     * back.
     */
    public static byte[] aesGcmDecrypt(byte[] key, byte[] iv, byte[] ciphertext, byte[] ad) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            if (ad != null && ad.length > 0) c.updateAAD(ad);
            return c.doFinal(ciphertext);
        } catch (Exception e) {
            throw new SecurityException("dechiffrement_refuse", e);
        }
    }

    // ============================================================
    // X25519 / Ed25519 via BouncyCastle
    // ============================================================

    public static byte[] x25519Pub(byte[] priv) {
        // Derives the 32-byte public key from a private key read at offset 0, so priv needs at
        // least 32 bytes.
        X25519PrivateKeyParameters k = new X25519PrivateKeyParameters(priv, 0);
        return k.generatePublicKey().getEncoded();
    }

    /**
     * Returns the 32-byte shared secret; any BouncyCastle error is rethrown as
     * IllegalStateException.
     */
    public static byte[] x25519(byte[] priv, byte[] pubEncoded) {
        try {
            X25519Agreement agreement = new X25519Agreement();
            agreement.init(new X25519PrivateKeyParameters(priv, 0));
            byte[] out = new byte[32];
            agreement.calculateAgreement(new X25519PublicKeyParameters(pubEncoded, 0), out, 0);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("x25519", e);
        }
    }

    /**
     * Ed25519 over the whole message in one update, returning the 64-byte signature.
     */
    public static byte[] ed25519Sign(byte[] priv, byte[] msg) {
        Ed25519Signer s = new Ed25519Signer();
        s.init(true, new Ed25519PrivateKeyParameters(priv, 0));
        s.update(msg, 0, msg.length);
        return s.generateSignature();
    }

    /**
     * Any exception, such as a malformed public key, yields false, so callers only check the
     * boolean.
     */
    public static boolean ed25519Verify(byte[] pub, byte[] msg, byte[] sig) {
        try {
            Ed25519Signer v = new Ed25519Signer();
            v.init(false, new Ed25519PublicKeyParameters(pub, 0));
            v.update(msg, 0, msg.length);
            return v.verifySignature(sig);
        } catch (Exception e) {
            return false;
        }
    }

    // ============================================================
    // Identity — couple de cles permanentes
    // ============================================================

    public static class Identity {
        /**
         * Ed25519 pair for signing and X25519 pair for key agreement; generate and deserialize
         * always recompute the public halves from the private ones.
         */
        public byte[] signPriv;
        public byte[] signPub;
        public byte[] dhPriv;
        public byte[] dhPub;

        /**
         * Draws two independent 32-byte seeds, so signing and key agreement share no key material.
         */
        public static Identity generate() {
            Identity id = new Identity();
            id.signPriv = randomBytes(32);
            id.signPub = new Ed25519PrivateKeyParameters(id.signPriv, 0).generatePublicKey().getEncoded();
            id.dhPriv = randomBytes(32);
            id.dhPub = x25519Pub(id.dhPriv);
            return id;
        }

        /**
         * Stores only the two private keys as signPriv|dhPriv; deserialize rederives both public
         * keys.
         */
        public String serialize() {
            return b64(signPriv) + "|" + b64(dhPriv);
        }
        /**
         * split takes a regex, hence the escaped pipe; fewer than two fields throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Identity deserialize(String s) {
            String[] p = s.split("\\|");
            Identity id = new Identity();
            id.signPriv = unb64(p[0]);
            id.dhPriv = unb64(p[1]);
            id.signPub = new Ed25519PrivateKeyParameters(id.signPriv, 0).generatePublicKey().getEncoded();
            id.dhPub = x25519Pub(id.dhPriv);
            return id;
        }

        /**
         * HMAC keyed by a fixed label over signPub || dhPub, Base64-encoded and cut to its first
         * 16 characters (16 × 6 = 96 bits).
         */
        public String fingerprint() {
            byte[] h = hmac(utf8("HallouFingerprint"), concat(signPub, dhPub));
            return b64(h).substring(0, 16);
        }

        /**
         * Produces a 60-digit string both parties compute identically, because the two key pairs
         * are put in a fixed order before hashing.
         */
        public static String safetyNumber(byte[] signPubA, byte[] dhPubA, byte[] signPubB, byte[] dhPubB) {
            byte[] a = concat(signPubA, dhPubA);
            byte[] b = concat(signPubB, dhPubB);
            // Unsigned lexicographic order picks which side goes first; identical inputs choose a,
            // and second then becomes b.
            byte[] first = compareBytes(a, b) <= 0 ? a : b;
            byte[] second = (first == a) ? b : a;
            byte[] x = hmac(utf8("HallouSafetyNumber"), concat(first, second));
            StringBuilder digits = new StringBuilder();
            // Stretches the 32-byte HMAC through hkdf; the loop reads bytes 0..29, so i %
            // d2.length never wraps.
            byte[] d2 = hkdf(x, null, "HallouCode", 32);
            for (int i = 0; i < 30; i++) {
                // The signed byte plus 256 lies in 128..383 before the modulus: byte -1 gives 255
                // % 100 = 55, byte 5 gives 261 % 100 = 61, each appended as two digits.
                int v = (d2[i % d2.length] + 256) % 100;
                digits.append(String.format("%02d", v));
            }
            return digits.toString();
        }

        /**
         * Unsigned byte comparison; when one array is a prefix of the other, the shorter sorts
         * first.
         */
        private static int compareBytes(byte[] a, byte[] b) {
            int n = Math.min(a.length, b.length);
            for (int i = 0; i < n; i++) {
                int d = (a[i] & 0xff) - (b[i] & 0xff);
                if (d != 0) return d;
            }
            return a.length - b.length;
        }
    }

    // ============================================================
    // PublicBundle — cle publique publiee par le destinataire
    // ============================================================

    public static class PublicBundle {
        /**
         * Published keys of the recipient; opkPub may be null, and opkId travels into the
         * PreKeyHeader as given.
         */
        public byte[] signKey;
        public byte[] dhKey;       // cle identite X25519
        public byte[] spkPub;      // signed pre-key publique
        public int spkId;
        public byte[] spkSig;
        public byte[] opkPub;      // one-time pre-key publique (optionnelle)
        public int opkId;

        /**
         * Requires the identity keys, signed pre-key and its signature, and checks that spkPub was
         * signed by signKey; the one-time key fields are not part of this check.
         */
        public boolean verify() {
            if (signKey == null || dhKey == null || spkPub == null || spkSig == null) return false;
            return ed25519Verify(signKey, spkPub, spkSig);
        }
    }

    // ============================================================
    // SignedPreKey / OneTimePreKey
    // ============================================================

    public static class SignedPreKey {
        public int id;
        public byte[] pub;
        public byte[] priv;
        public byte[] sig;

        /**
         * Signs the raw 32-byte public key with the identity's Ed25519 key, the same message that
         * PublicBundle.verify and verifyWith check.
         */
        public static SignedPreKey generate(Identity identity, int id) {
            SignedPreKey k = new SignedPreKey();
            k.id = id;
            k.priv = randomBytes(32);
            k.pub = x25519Pub(k.priv);
            k.sig = ed25519Sign(identity.signPriv, k.pub);
            return k;
        }

        public boolean verifyWith(byte[] identitySignPub) {
            return ed25519Verify(identitySignPub, pub, sig);
        }

        /**
         * Keeps id, private, public and signature; deserialize reads them back in this order
         * without recomputing pub.
         */
        public String serialize() {
            return id + "|" + b64(priv) + "|" + b64(pub) + "|" + b64(sig);
        }
        public static SignedPreKey deserialize(String s) {
            String[] p = s.split("\\|");
            SignedPreKey k = new SignedPreKey();
            k.id = Integer.parseInt(p[0]);
            k.priv = unb64(p[1]);
            k.pub = unb64(p[2]);
            k.sig = unb64(p[3]);
            return k;
        }
    }

    public static class OneTimePreKey {
        public int id;
        public byte[] priv;
        public byte[] pub;

        /**
         * Unsigned X25519 pair; only the id and private key are persisted, the public key is
         * rederived on load.
         */
        public static OneTimePreKey generate(int id) {
            OneTimePreKey k = new OneTimePreKey();
            k.id = id;
            k.priv = randomBytes(32);
            k.pub = x25519Pub(k.priv);
            return k;
        }

        public String serialize() {
            return id + "|" + b64(priv);
        }
        public static OneTimePreKey deserialize(String s) {
            String[] p = s.split("\\|");
            OneTimePreKey k = new OneTimePreKey();
            k.id = Integer.parseInt(p[0]);
            k.priv = unb64(p[1]);
            k.pub = x25519Pub(k.priv);
            return k;
        }
    }

    // ============================================================
    // Session X3DH + Double Ratchet
    // ============================================================

    private static class MK {
        /**
         * Result of one chain step: mk is the message key seed, next replaces the chain key.
         */
        byte[] mk;
        byte[] next;
    }
    private static class RK {
        /**
         * Result of one root step: the new root key and a fresh chain key.
         */
        byte[] rk;
        byte[] ck;
    }

    /**
     * Advances a chain: the same key is HMACed with byte 1 for the message key and byte 2 for the
     * next chain key, and callers drop the old one.
     */
    private static MK kdfCk(byte[] ck) {
        MK o = new MK();
        o.mk = hmacByte(ck, (byte) 1);
        o.next = hmacByte(ck, (byte) 2);
        return o;
    }

    /**
     * Uses the current root key as salt and the DH output as input, expands to 64 bytes, and
     * splits them into new root key (0..31) and chain key (32..63).
     */
    private static RK kdfRk(byte[] rk, byte[] dhOut) {
        byte[] out = hkdf(dhOut, rk, "HallouRatchet", 64);
        RK r = new RK();
        r.rk = slice(out, 0, 32);
        r.ck = slice(out, 32, 64);
        return r;
    }

    /**
     * Prefixes 32 0xFF bytes to the DH outputs in fixed order; an absent fourth output adds
     * nothing, so both sides must pass the same pairs in the same order.
     */
    private static byte[] x3dh(byte[] a, byte[] b, byte[] c, byte[] d) {
        byte[] sep = new byte[32];
        for (int i = 0; i < 32; i++) sep[i] = (byte) 0xFF;
        byte[] ikm = concat(sep, a, b, c, d != null ? d : new byte[0]);
        return hkdf(ikm, null, "HallouX3DH", 32);
    }

    /**
     * Sent by the initiator so the responder can redo the handshake: identity keys, a signature
     * over ikDh, the ephemeral key and the pre-key ids used.
     */
    public static class PreKeyHeader {
        public byte[] ikDh;
        public byte[] ikSign;
        public byte[] ikSig;
        public byte[] ek;
        public int spkId;
        public int opkId;

        /**
         * Leading "1" then six fields; deserialize indexes from 1 and does not read the leading
         * field.
         */
        public String serialize() {
            return "1|" + b64(ikDh) + "|" + b64(ikSign) + "|" + b64(ikSig) + "|" + b64(ek)
                   + "|" + spkId + "|" + opkId;
        }
        public static PreKeyHeader deserialize(String s) {
            String[] p = s.split("\\|");
            PreKeyHeader h = new PreKeyHeader();
            h.ikDh = unb64(p[1]);
            h.ikSign = unb64(p[2]);
            h.ikSig = unb64(p[3]);
            h.ek = unb64(p[4]);
            h.spkId = Integer.parseInt(p[5]);
            h.opkId = Integer.parseInt(p[6]);
            return h;
        }
        /**
         * Checks only that ikDh is signed by ikSign, binding the two identity keys in the header
         * to each other.
         */
        public boolean selfSignatureValid() {
            return ed25519Verify(ikSign, ikDh, ikSig);
        }
    }

    /**
     * rk is the root key, dhs the own ratchet pair, dhrPub the peer's current ratchet key, cks and
     * ckr the sending and receiving chains, ns and nr their counters, pn the previous sending
     * chain length. skipped maps "Base64(peer key).n" to stored message key seeds.
     */
    public static class Session {
        byte[] rk, dhsPriv, dhsPub, dhrPub, cks, ckr;
        int ns, nr, pn;
        Map<String, byte[]> skipped = new HashMap<>();
        public PreKeyHeader preKey;

        private static String skipKey(byte[] pub, int n) { return b64(pub) + "." + n; }

        public static Session initiate(Identity identity, PublicBundle bundle) {
            // The signed pre-key must verify before any key material is derived.
            if (!bundle.verify()) throw new SecurityException("signature_prekey_invalide");
            Session s = new Session();
            byte[] ek = randomBytes(32);
            byte[] ekPub = x25519Pub(ek);
            // Initiator order: identity·SPK, ephemeral·identity, ephemeral·SPK, and ephemeral·OPK
            // if a one-time key was offered; respond computes the mirrored pairs in the same
            // order.
            byte[] dh1 = x25519(identity.dhPriv, bundle.spkPub);
            byte[] dh2 = x25519(ek, bundle.dhKey);
            byte[] dh3 = x25519(ek, bundle.spkPub);
            byte[] dh4 = bundle.opkPub != null ? x25519(ek, bundle.opkPub) : null;
            byte[] sk = x3dh(dh1, dh2, dh3, dh4);
            s.rk = sk;
            // The ephemeral key doubles as the first own ratchet key and the peer's SPK as its
            // ratchet key.
            s.dhsPriv = ek;
            s.dhsPub = ekPub;
            s.dhrPub = bundle.spkPub;
            // An immediate root step yields the sending chain, so the initiator can encrypt at
            // once while ckr stays null until a reply arrives.
            RK r = kdfRk(sk, x25519(s.dhsPriv, s.dhrPub));
            s.rk = r.rk;
            s.cks = r.ck;
            s.ckr = null;
            s.ns = 0; s.nr = 0; s.pn = 0;
            PreKeyHeader h = new PreKeyHeader();
            h.ikDh = identity.dhPub;
            h.ikSign = identity.signPub;
            // Signs the own X25519 identity key so the responder's selfSignatureValid passes; the
            // header is kept on the session so serialize persists it.
            h.ikSig = ed25519Sign(identity.signPriv, identity.dhPub);
            h.ek = ekPub;
            h.spkId = bundle.spkId;
            h.opkId = bundle.opkId;
            s.preKey = h;
            return s;
        }

        public static Session respond(Identity identity, SignedPreKey spk, OneTimePreKey opk, PreKeyHeader h) {
            if (!h.selfSignatureValid()) throw new SecurityException("signature_identite_invalide");
            // When a one-time key is supplied its id must match the one named in the header.
            if (opk != null && opk.id != h.opkId) throw new SecurityException("opk_inconnue");
            byte[] dh1 = x25519(spk.priv, h.ikDh);
            byte[] dh2 = x25519(identity.dhPriv, h.ek);
            byte[] dh3 = x25519(spk.priv, h.ek);
            // The fourth DH needs both a supplied one-time key and a positive opkId in the header.
            byte[] dh4 = (opk != null && h.opkId > 0) ? x25519(opk.priv, h.ek) : null;
            byte[] sk = x3dh(dh1, dh2, dh3, dh4);
            Session s = new Session();
            s.rk = sk;
            // The signed pre-key becomes the first own ratchet pair; with dhrPub null, the first
            // incoming message runs dhRatchet with the initiator's ephemeral key, giving a ckr
            // equal to the initiator's cks. No sending chain exists until then.
            s.dhsPriv = spk.priv;
            s.dhsPub = spk.pub;
            s.dhrPub = null;
            s.cks = null;
            s.ckr = null;
            s.ns = 0; s.nr = 0; s.pn = 0;
            return s;
        }

        /**
         * Stores message keys for indexes nr..until-1 of the current receiving chain; e.g. nr 3
         * and until 6 store 3, 4, 5 and leave nr at 6. Does nothing before a receiving chain
         * exists, and refuses gaps over 2000.
         */
        private void skipMessageKeys(int until) {
            if (ckr == null) return;
            if (until - nr > 2000) throw new SecurityException("trop_de_messages_sautes");
            while (nr < until) {
                MK k = kdfCk(ckr);
                ckr = k.next;
                skipped.put(skipKey(dhrPub, nr), k.mk);
                nr++;
            }
        }

        /**
         * pn records how many messages went out on the old sending chain and both counters
         * restart. The first root step pairs the old own key with the new peer key to give the
         * receiving chain; a fresh own pair then gives the sending chain, each step chained
         * through rk.
         */
        private void dhRatchet(byte[] theirDhPub) {
            pn = ns; ns = 0; nr = 0;
            dhrPub = theirDhPub;
            RK r1 = kdfRk(rk, x25519(dhsPriv, dhrPub));
            rk = r1.rk;
            ckr = r1.ck;
            dhsPriv = randomBytes(32);
            dhsPub = x25519Pub(dhsPriv);
            RK r2 = kdfRk(rk, x25519(dhsPriv, dhrPub));
            rk = r2.rk;
            cks = r2.ck;
        }

        /**
         * Header is 41 bytes: version byte 1, 32-byte dhsPub, pn and n; it goes into the AAD so
         * altering it fails the tag. Output is header, 12-byte IV and ciphertext with 16-byte tag,
         * at least 41 + 12 + 16 = 69 bytes.
         */
        public byte[] encrypt(byte[] plaintext, byte[] ad) {
            if (cks == null) throw new IllegalStateException("canal_envoi_pas_pret");
            MK k = kdfCk(cks);
            cks = k.next;
            int n = ns++;
            byte[] header = concat(new byte[]{1}, dhsPub, intBytes(pn), intBytes(n));
            // The chain output is expanded again with the "HallouMsg" label; every decrypt path
            // applies the same step.
            byte[] mk = hkdf(k.mk, null, "HallouMsg", 32);
            byte[] iv = randomBytes(12);
            byte[] ctAd = concat(header, ad);
            byte[] ct = aesGcmEncrypt(mk, iv, plaintext, ctAd);
            return concat(header, iv, ct);
        }

        public byte[] decrypt(byte[] message, byte[] ad) {
            // Snapshots all ratchet state; the byte arrays are only ever replaced, never written
            // into, so keeping references is enough.
            byte[] sRk = rk, sDhsPriv = dhsPriv, sDhsPub = dhsPub, sDhrPub = dhrPub;
            byte[] sCks = cks, sCkr = ckr;
            int sNs = ns, sNr = nr, sPn = pn;
            // skipped is mutated in place, so it is copied rather than referenced.
            Map<String, byte[]> sSkipped = new HashMap<>(skipped);
            try {
                return decryptInner(message, ad);
            } catch (RuntimeException e) {
                // Any failure, including a forged or corrupt message, restores the snapshot so
                // chains do not advance and cached keys are not consumed.
                rk = sRk; dhsPriv = sDhsPriv; dhsPub = sDhsPub; dhrPub = sDhrPub;
                cks = sCks; ckr = sCkr;
                ns = sNs; nr = sNr; pn = sPn;
                skipped = sSkipped;
                throw e;
            }
        }

        private byte[] decryptInner(byte[] message, byte[] ad) {
            // 69 is the smallest valid layout: 41-byte header, 12-byte IV and 16-byte tag.
            if (message.length < 69 || message[0] != 1) throw new SecurityException("format_message_invalide");
            byte[] theirDhPub = slice(message, 1, 33);
            // This local pn shadows the field: it is the sender's previous chain length, read from
            // the header.
            int pn = readInt(message, 33);
            int n = readInt(message, 37);
            byte[] header = slice(message, 0, 41);
            byte[] iv = slice(message, 41, 53);
            byte[] ct = slice(message, 53, message.length);
            byte[] adFull = concat(header, ad);
            String sk = skipKey(theirDhPub, n);
            // A key cached for this peer key and index is removed on lookup, so each stored key
            // serves one message.
            byte[] cached = skipped.remove(sk);
            if (cached != null) {
                byte[] mkCached = hkdf(cached, null, "HallouMsg", 32);
                return aesGcmDecrypt(mkCached, iv, ct, adFull);
            }
            // A new peer ratchet key first stores the remaining keys of the old chain up to the
            // header's pn, then performs the DH ratchet.
            if (dhrPub == null || !Arrays.equals(theirDhPub, dhrPub)) {
                skipMessageKeys(pn);
                dhRatchet(theirDhPub);
            }
            // Example: nr 0 and n 2 store keys 0 and 1, use key 2 and leave nr at 3.
            skipMessageKeys(n);
            if (ckr == null) throw new SecurityException("pas_de_cle_reception");
            MK k = kdfCk(ckr);
            ckr = k.next;
            nr++;
            byte[] mk = hkdf(k.mk, null, "HallouMsg", 32);
            return aesGcmDecrypt(mk, iv, ct, adFull);
        }

        /**
         * Twelve fields in fixed order; null dhrPub and chain keys become empty fields. The
         * pre-key header is nested as Base64 of its own string so its pipes do not break the outer
         * split.
         */
        public String serialize() {
            StringBuilder sb = new StringBuilder();
            sb.append("1|");
            sb.append(b64(rk)).append("|").append(b64(dhsPriv)).append("|").append(b64(dhsPub));
            sb.append("|").append(dhrPub == null ? "" : b64(dhrPub));
            sb.append("|").append(cks == null ? "" : b64(cks));
            sb.append("|").append(ckr == null ? "" : b64(ckr));
            sb.append("|").append(ns).append("|").append(nr).append("|").append(pn);
            sb.append("|").append(preKey != null ? b64(utf8(preKey.serialize())) : "");
            StringBuilder skipSer = new StringBuilder();
            for (Map.Entry<String, byte[]> e : skipped.entrySet()) {
                if (skipSer.length() > 0) skipSer.append(",");
                skipSer.append(e.getKey()).append("=").append(b64(e.getValue()));
            }
            sb.append("|").append(skipSer);
            return sb.toString();
        }

        public static Session deserialize(String s) {
            // The -1 limit keeps trailing empty fields, so an empty skipped list or empty pre-key
            // still produce their indexes.
            String[] p = s.split("\\|", -1);
            // Only format "1" is accepted.
            if (!"1".equals(p[0])) throw new IllegalStateException("version_session");
            Session x = new Session();
            x.rk = unb64(p[1]);
            x.dhsPriv = unb64(p[2]);
            x.dhsPub = unb64(p[3]);
            x.dhrPub = p[4].isEmpty() ? null : unb64(p[4]);
            x.cks = p[5].isEmpty() ? null : unb64(p[5]);
            x.ckr = p[6].isEmpty() ? null : unb64(p[6]);
            x.ns = Integer.parseInt(p[7]);
            x.nr = Integer.parseInt(p[8]);
            x.pn = Integer.parseInt(p[9]);
            x.preKey = p[10].isEmpty() ? null : PreKeyHeader.deserialize(str(unb64(p[10])));
            x.skipped = new HashMap<>();
            if (p.length > 11 && !p[11].isEmpty()) {
                for (String part : p[11].split(",")) {
                    // The key ends in ".n" and Base64 has no '.', so the first '=' after the dot
                    // is the separator; padding '=' of the key and of the value stays with them.
                    int idx = part.indexOf('=', part.lastIndexOf('.'));
                    x.skipped.put(part.substring(0, idx), unb64(part.substring(idx + 1)));
                }
            }
            return x;
        }

        /**
         * False for a responder until the first incoming message creates its sending chain.
         */
        public boolean canSend() { return cks != null; }
    }

    /**
     * Big-endian encoding, e.g. 258 gives 00 00 01 02; readInt reverses it.
     */
    public static byte[] intBytes(int n) {
        return new byte[]{(byte)(n >>> 24), (byte)(n >>> 16), (byte)(n >>> 8), (byte)n};
    }

    // ============================================================
    // Cles de groupe (sender keys)
    // ============================================================

    public static class GroupKey {
        /**
         * keyId names the chain, chainKey is its current value, iteration the index of the next
         * message, and skipped holds keys for indexes passed over.
         */
        public int keyId;
        public byte[] chainKey;
        public int iteration;
        Map<Integer, byte[]> skipped = new HashMap<>();

        /**
         * Starts a fresh random chain at iteration 0.
         */
        public static GroupKey create(int keyId) {
            GroupKey g = new GroupKey();
            g.keyId = keyId;
            g.chainKey = randomBytes(32);
            g.iteration = 0;
            return g;
        }

        /**
         * Header is keyId then n, 8 bytes, also bound in the AAD; the message key uses the
         * "HallouGroup" label. Output is at least 8 + 12 + 16 = 36 bytes.
         */
        public byte[] encrypt(byte[] plaintext, byte[] ad) {
            int n = iteration;
            MK k = kdfCk(chainKey);
            chainKey = k.next;
            iteration++;
            byte[] mk = hkdf(k.mk, null, "HallouGroup", 32);
            byte[] iv = randomBytes(12);
            byte[] header = concat(intBytes(keyId), intBytes(n));
            byte[] adFull = concat(header, ad);
            byte[] ct = aesGcmEncrypt(mk, iv, plaintext, adFull);
            return concat(header, iv, ct);
        }

        public byte[] decrypt(byte[] message, byte[] ad) {
            // 36 is the minimum: 8-byte header, 12-byte IV and 16-byte tag.
            if (message.length < 36) throw new SecurityException("format_groupe_invalide");
            int kid = readInt(message, 0);
            int n = readInt(message, 4);
            if (kid != keyId) throw new SecurityException("cle_de_groupe_differente");
            byte[] iv = slice(message, 8, 20);
            byte[] ct = slice(message, 20, message.length);
            byte[] header = slice(message, 0, 8);
            byte[] adFull = concat(header, ad);
            // An index behind the chain can only use a stored key, removed once used; a missing
            // one means already read or never stored.
            if (n < iteration) {
                byte[] cached = skipped.remove(n);
                if (cached == null) throw new SecurityException("message_groupe_deja_vu_ou_trop_ancien");
                byte[] mk = hkdf(cached, null, "HallouGroup", 32);
                return aesGcmDecrypt(mk, iv, ct, adFull);
            }
            if (n - iteration > 2000) throw new SecurityException("trop_de_messages_sautes");
            // Example: iteration 5 and n 8 store keys 5, 6, 7, use key 8 and leave iteration at 9.
            while (iteration < n) {
                MK k = kdfCk(chainKey);
                chainKey = k.next;
                skipped.put(iteration, k.mk);
                iteration++;
            }
            MK k = kdfCk(chainKey);
            chainKey = k.next;
            iteration++;
            byte[] mk = hkdf(k.mk, null, "HallouGroup", 32);
            return aesGcmDecrypt(mk, iv, ct, adFull);
        }

        public String serialize() {
            StringBuilder skipSer = new StringBuilder();
            for (Map.Entry<Integer, byte[]> e : skipped.entrySet()) {
                if (skipSer.length() > 0) skipSer.append(",");
                skipSer.append(e.getKey()).append("=").append(b64(e.getValue()));
            }
            // Format keyId|iteration|chainKey|index=key,...
            return keyId + "|" + iteration + "|" + b64(chainKey) + "|" + skipSer;
        }
        public static GroupKey deserialize(String s) {
            String[] p = s.split("\\|", -1);
            GroupKey g = new GroupKey();
            g.keyId = Integer.parseInt(p[0]);
            g.iteration = Integer.parseInt(p[1]);
            g.chainKey = unb64(p[2]);
            g.skipped = new HashMap<>();
            if (p.length > 3 && !p[3].isEmpty()) {
                for (String part : p[3].split(",")) {
                    // The map key is an integer, so the first '=' is the separator and any padding
                    // '=' stays with the Base64 value.
                    int idx = part.indexOf('=');
                    g.skipped.put(Integer.parseInt(part.substring(0, idx)), unb64(part.substring(idx + 1)));
                }
            }
            return g;
        }
    }

    // ============================================================
    // MediaKey
    // ============================================================

    public static class MediaKey {
        public byte[] key;
        public byte[] nonce;

        public MediaKey() {
            this.key = randomBytes(32);
            this.nonce = randomBytes(12);
        }

        /**
         * The nonce is fixed for the object and the label "HallouMedia" is the associated data, so
         * decrypt needs the same key, nonce and label.
         */
        public byte[] encrypt(byte[] plaintext) {
            return aesGcmEncrypt(key, nonce, plaintext, utf8("HallouMedia"));
        }
        public byte[] decrypt(byte[] ciphertext) {
            return aesGcmDecrypt(key, nonce, ciphertext, utf8("HallouMedia"));
        }
        public String keyB64() { return b64(key); }
        public String nonceB64() { return b64(nonce); }

        /**
         * Builds through the constructor, which draws random values, then replaces them with the
         * decoded key and nonce.
         */
        public static MediaKey of(String keyB64, String nonceB64) {
            MediaKey m = new MediaKey();
            m.key = unb64(keyB64);
            m.nonce = unb64(nonceB64);
            return m;
        }
    }

}
