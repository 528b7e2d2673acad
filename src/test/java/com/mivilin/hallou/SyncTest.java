package com.mivilin.hallou;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import com.mivilin.hallou.crypto.HallouCrypto;

/** J12: SyncService's loop over the box, its acks, its error paths and prekey top-up. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String ALICE = "33630000100";

    static void text(String to, String body) throws Exception {
        Sender.sendDirect(to, "text", new JSONObject().put("t", "text").put("b", body));
    }

    @Test public void eachMessageIsHandledAndAckedAndPrekeysAreToppedUp() throws Exception {
        Phones.Phone alice = Phones.signedIn(Phones.first(), ALICE, "Alice");
        // Sixteen first messages use sixteen of Alice's twenty one-time prekeys.
        for (int i = 1; i <= 16; i++) {
            Phones.signedIn(Phones.another("p" + i + "_"), "3363000" + (1000 + i), "Ami " + i);
            text(ALICE, "Bonjour " + i);
        }
        assertEquals(16, Phones.pending(alice));
        Phones.sync(alice, () -> Phones.pending(alice) == 0 && App.I.prefs.getInt("nextOpkId", 0) == 41);
        assertEquals(16, alice.db.listChats("type='direct'", null).size());
        assertEquals("Bonjour 7", alice.db.getMessages("d_33630001007").get(0).body);
        assertEquals(4 + 20, App.I.crypto.opks().size());
    }

    @Test public void networkErrorKeepsTheRestForNextRoundAndBadMessagesAreDropped() throws Exception {
        Phones.Phone alice = Phones.signedIn(Phones.first(), "33630000200", "Alice");
        Phones.signedIn(Phones.another("bob_"), "33630000201", "Bob");
        text("33630000200", "premier");
        Api.sendMessage(App.I.token(), new JSONArray().put("33630000200"), "text",
                HallouCrypto.b64("{\"k\":\"msg\"}".getBytes(StandardCharsets.UTF_8)), null);
        // A photo whose blob the server does not have: its download fails with an IOException.
        Sender.sendDirect("33630000200", "image", new JSONObject().put("t", "image").put("blob", "absent"));
        text("33630000200", "dernier");
        // The first round takes the text, drops the undecryptable one and stops at the photo; the
        // next round, 3 s later, tries the photo again and still keeps it and what follows.
        long start = System.currentTimeMillis();
        Phones.sync(alice, () -> !alice.db.getMessages("d_33630000201").isEmpty() && Phones.pending(alice) == 2
                && System.currentTimeMillis() - start > 4500);
        assertEquals(1, alice.db.getMessages("d_33630000201").size());
        assertEquals("premier", alice.db.getMessages("d_33630000201").get(0).body);
        assertEquals(2, Phones.pending(alice));
    }
}
