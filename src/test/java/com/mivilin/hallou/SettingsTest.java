/*
 * Runs the settings screen end to end with Alice and Bob signed in on two phones, Alice's phone in
 * use. After Alice messages Bob, it opens settings from the main screen and checks the profile,
 * the button colours, the fingerprint, the server field and the stats line against the server's
 * own health counts. It then renames Alice and checks that Bob's box carries the new name, and
 * checks that a rename fails while the app points at a closed port. It saves a UDP port and
 * compares safety numbers from both phones, which needs a sync of Bob. Last, it logs out and
 * checks that the account and chats are wiped.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** J11: the settings screen, from the main screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * colourAt draws the view into a bitmap and reads its pixels, so this test runs with
     * Robolectric's native graphics.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void profileNameServerHealthSafetyNumberAndLogout() throws Exception {
        Phones.Phone[] both = Phones.aliceAndBob("33650000001", "33650000002");
        Phones.Phone alice = both[0], bob = both[1];
        // This puts Alice's message in Bob's box, so the stats counts checked below are not zero.
        Sender.sendRead("33650000002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        // Phones.started skips other launches, such as permission requests, and returns the
        // SettingsActivity intent, which then builds the screen as a real launch would.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, Phones.started(main, SettingsActivity.class)).setup().get();
        // The number was signed in without a plus; the profile shows it with a leading "+".
        assertEquals("+33650000001", ((TextView) s.findViewById(R.id.profileNumber)).getText().toString());
        // Each button shows its layout's background: gold for the safety number, red for logging out.
        assertEquals(0xFFE9B44C, Phones.colourAt(s.findViewById(R.id.btnSafety), .1f, .5f));
        assertEquals(0xFFE5484D, Phones.colourAt(s.findViewById(R.id.btnLogout), .1f, .5f));
        assertTrue(((TextView) s.findViewById(R.id.fingerprint)).getText().toString().contains(App.I.crypto.fingerprint()));
        // The field shows the address that setServer saved during sign-in.
        assertEquals(Phones.url(), ((EditText) s.findViewById(R.id.inputServer)).getText().toString());
        TextView stats = s.findViewById(R.id.serverStats);
        JSONObject h = Api.health();
        // The stats line is filled asynchronously, so waitFor runs the main looper until the text
        // starts with the counts from the health call made here.
        Phones.waitFor(() -> stats.getText().toString().startsWith("Boîte éphémère : " + h.optInt("boxMessages")
                + " message(s) en attente, " + h.optInt("blobFiles") + " média(s)\nComptes : " + h.optInt("users")));
        // Alice's message to Bob and both accounts make these counts at least 1 and 2.
        assertTrue(h.optInt("boxMessages") >= 1 && h.optInt("users") >= 2);

        ((EditText) s.findViewById(R.id.inputName)).setText("Alice K.");
        s.findViewById(R.id.btnSaveName).performClick();
        Phones.waitFor(() -> App.I.name().equals("Alice K."));
        assertEquals("Alice K.", ((TextView) s.findViewById(R.id.profileName)).getText().toString());
        // The server keeps the new name: Alice's next message to Bob carries it.
        Sender.sendRead("33650000002");
        // Index 1 assumes that Bob never synced, so the earlier sendRead left exactly one message
        // ahead of this one in his box.
        assertEquals("Alice K.", Api.box(bob.prefs.get("token", null), 0).getJSONObject(1).getString("fromName"));
        // With the server unreachable, a new name is refused with a message and the old one stays shown.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        ((EditText) s.findViewById(R.id.inputServer)).setText("http://localhost:" + gone.getLocalPort());
        // Saving makes the app use the dead address, so the next rename goes there and fails.
        s.findViewById(R.id.btnSaveServer).performClick();
        ((EditText) s.findViewById(R.id.inputName)).setText("Alice L.");
        s.findViewById(R.id.btnSaveName).performClick();
        Phones.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Nom non enregistré"));
        // The failed rename leaves the name saved before it on screen.
        assertEquals("Alice K.", ((TextView) s.findViewById(R.id.profileName)).getText().toString());
        ((EditText) s.findViewById(R.id.inputServer)).setText(Phones.url());

        ((EditText) s.findViewById(R.id.inputUdpPort)).setText("9911");
        // The restored address and the new UDP port are both saved by this one tap.
        s.findViewById(R.id.btnSaveServer).performClick();
        assertEquals(9911, App.I.udpPort());
        assertEquals(Phones.url(), App.I.serverUrl());

        s.findViewById(R.id.btnSafety).performClick();
        AlertDialog contacts = (AlertDialog) ShadowDialog.getLatestDialog();
        // This taps the first entry of the contact list that the safety button opens.
        Phones.choose(0);
        String mine = App.I.crypto.safetyNumber("33650000002");
        // The new dialog shows the safety number in groups, so the check looks for the first ten
        // digits as two groups of five split by a space.
        Phones.waitFor(() -> ShadowDialog.getLatestDialog() != contacts && ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString().contains(mine.substring(0, 5) + " " + mine.substring(5, 10)));
        // Bob's sync must empty his box and record a pin for Alice; after it App.I is Bob's, so
        // the next line computes the number from Bob's side and expects Alice's value.
        Phones.sync(bob, () -> Phones.pending(bob) == 0 && App.I.prefs.get("pins", "").contains("33650000001"));
        assertEquals(mine, App.I.crypto.safetyNumber("33650000001"));

        // sync left Bob's phone in use, so Alice's is switched back before logging out.
        Phones.use(alice);
        s.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent auth = Phones.started(s, AuthActivity.class);
        assertNotNull(auth);
        assertFalse(App.I.loggedIn());
        // Logout removes the stored identity, and the "1=1" filter shows that no chat row is left.
        assertNull(App.I.prefs.get("identity", null));
        assertTrue(App.I.db.listChats("1=1", null).isEmpty());
        assertTrue(s.isFinishing());
    }
}
