/*
 * Checks rules of the message sessions straight through App.I.crypto and the Api calls, with no
 * screens. Direct and group messages are encrypted in the order un, deux, trois and decrypted as
 * un, trois, deux, which must all succeed, and a second decrypt of deux must throw
 * SecurityException. A registered bundle whose signed prekey signature was altered must make
 * sending fail before anything reaches the box, and two fetches of one user's keys must hand out
 * different one-time prekeys.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the sessions: bundle checks at set-up, skipped and replayed direct and group messages. */
@RunWith(RobolectricTestRunner.class)
public class CryptoRulesTest {
    /**
     * Builds a text payload: kind under "t", body under "b", the key the assertions read back.
     */
    static JSONObject text(String b) throws Exception { return new JSONObject().put("t", "text").put("b", b); }

    @Test public void outOfOrderMessagesDecryptAndReplaysAreRefused() throws Exception {
        Phones.Phone[] both = Phones.aliceAndBob("33613000001", "33613000002");
        // Bob (both[1]) encrypts three messages for Alice before she reads any of them.
        Phones.use(both[1]);
        String e1 = App.I.crypto.encryptForB64("33613000001", text("un"));
        String e2 = App.I.crypto.encryptForB64("33613000001", text("deux"));
        String e3 = App.I.crypto.encryptForB64("33613000001", text("trois"));
        Phones.use(both[0]);
        assertEquals("un", App.I.crypto.decryptFrom("33613000002", e1).getString("b"));
        // Trois decrypts before deux, so the session must keep a key for the skipped message, and
        // deux still decrypts afterwards.
        assertEquals("trois", App.I.crypto.decryptFrom("33613000002", e3).getString("b"));
        assertEquals("deux", App.I.crypto.decryptFrom("33613000002", e2).getString("b"));
        // A second decrypt of the same ciphertext must be refused with SecurityException.
        try { App.I.crypto.decryptFrom("33613000002", e2); fail("replay accepted"); }
        catch (SecurityException expected) { }
        // The session goes on after the refused replay, and the answer needs no new X3DH header.
        String reply = App.I.crypto.encryptForB64("33613000002", text("reçu"));
        Phones.use(both[1]);
        assertEquals("reçu", App.I.crypto.decryptFrom("33613000001", reply).getString("b"));
    }

    @Test public void bundleWithBadSignatureIsRefusedAndEachFetchTakesAnotherPrekey() throws Exception {
        Phones.Phone[] both = Phones.aliceAndBob("33613000011", "33613000012");
        // Two fetches of the same user's bundle must carry one-time prekeys with different ids.
        JSONObject first = Api.keys(App.I.token(), "33613000012").getJSONObject("bundle");
        JSONObject second = Api.keys(App.I.token(), "33613000012").getJSONObject("bundle");
        assertNotEquals(first.getJSONObject("oneTimePreKey").getInt("id"), second.getJSONObject("oneTimePreKey").getInt("id"));

        // A user whose signed prekey signature does not match its identity key.
        JSONObject forged = App.I.crypto.bundleJson();
        JSONObject spk = forged.getJSONObject("signedPreKey");
        String sig = spk.getString("sig");
        // Swaps the first base64 character of the signature, to B if it was A and to A otherwise,
        // so the signature always changes while its length stays the same.
        spk.put("sig", (sig.charAt(0) == 'A' ? "B" : "A") + sig.substring(1));
        // The stub returns the code as devCode, which lets the forged user verify and register the
        // altered bundle.
        String code = Api.requestCode("33613000019", "Mallory").getString("devCode");
        String token = Api.verify("33613000019", code, "Mallory", forged).getString("token");
        // Sending to that number must throw SecurityException; the forged user's box then holds
        // nothing from index 0, and no pin for the number was stored.
        try { Sender.sendDirect("33613000019", "text", text("secret")); fail("forged bundle used"); }
        catch (SecurityException expected) { }
        assertEquals(0, Api.box(token, 0).length());
        assertFalse(App.I.prefs.get("pins", "{}").contains("33613000019"));
    }

    @Test public void groupMessagesOutOfOrderDecryptAndReplaysOrOtherKeysAreRefused() throws Exception {
        Phones.Phone sender = Phones.first(), member = Phones.another("m_");
        // Two groups get distinct keys, created with 7 and 8; the loop stores both on the member
        // first and the sender last, so the encrypts after it run as the sender.
        String key = com.mivilin.hallou.crypto.HallouCrypto.GroupKey.create(7).serialize();
        String key2 = com.mivilin.hallou.crypto.HallouCrypto.GroupKey.create(8).serialize();
        for (Phones.Phone p : new Phones.Phone[]{member, sender}) {
            Phones.use(p);
            App.I.crypto.putGroup("g1", new JSONObject().put("name", "Famille").put("key", key));
            App.I.crypto.putGroup("g2", new JSONObject().put("key", key2));
        }
        String e1 = App.I.crypto.groupEncrypt("g1", false, text("un"));
        String e2 = App.I.crypto.groupEncrypt("g1", false, text("deux"));
        String e3 = App.I.crypto.groupEncrypt("g1", false, text("trois"));
        String other = App.I.crypto.groupEncrypt("g2", false, text("ailleurs"));
        Phones.use(member);
        assertEquals("un", App.I.crypto.groupDecrypt("g1", e1).getString("b"));
        // Out of order as in the direct case: trois before deux must both decrypt.
        assertEquals("trois", App.I.crypto.groupDecrypt("g1", e3).getString("b"));
        assertEquals("deux", App.I.crypto.groupDecrypt("g1", e2).getString("b"));
        // A message for another group the member is in is refused in this one.
        for (String refused : new String[]{e2, other})
            try { App.I.crypto.groupDecrypt("g1", refused); fail("accepted"); } catch (SecurityException expected) { }
        // ...and still reads in its own group.
        assertEquals("ailleurs", App.I.crypto.groupDecrypt("g2", other).getString("b"));
    }
}
