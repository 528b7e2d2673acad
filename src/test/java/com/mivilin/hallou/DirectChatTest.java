/*
 * Drives a direct text chat through the screens: Alice opens a chat by typing Bob's number and
 * sends a text. The test then checks that Bob's server box holds no plain text, that Bob gets the
 * message, the preview, an unread count and a notification, and that opening the chat on Bob's
 * side turns Alice's ticks to ic_done_all. A separate test checks that a blank number shows a
 * toast and opens no chat.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import com.mivilin.hallou.crypto.HallouCrypto;

/** J4: a direct text chat between two phones, with the read receipt coming back. */
@RunWith(RobolectricTestRunner.class)
public class DirectChatTest {
    static final String ALICE = "33610000041", BOB = "33610000042";

    /**
     * Taps the new-chat button, picks the first chooser option, types the number into the dialog's
     * edit field and confirms.
     */
    static void newChat(MainActivity main, String number) {
        main.findViewById(R.id.fab).performClick();
        Phones.choose(0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Phones.findEdit(ask)).setText(number);
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test public void blankNumberOpensNoChat() throws Exception {
        Phones.signIn("33610000049", "Alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        newChat(main, "");
        assertNull(Phones.started(main, ChatActivity.class));
        // The blank number is refused with the toast "Numéro invalide".
        assertEquals("Numéro invalide", ShadowToast.getTextOfLatestToast());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void textReachesPeerEncryptedAndReadReceiptTurnsTicks() throws Exception {
        Phones.Phone alice = Phones.signedIn(Phones.first(), ALICE, "Alice");
        Phones.Phone bob = Phones.signedIn(Phones.another("bob_"), BOB, "Bob");
        Phones.use(alice);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phones.iconStandsOut(main.findViewById(R.id.fab));
        // The number is typed with a plus and spaces, yet later lookups use d_ plus the bare
        // digits, so the app must reduce it to digits.
        newChat(main, "+33 6 10 00 00 42");
        Intent open = Phones.started(main, ChatActivity.class);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        Phones.iconStandsOut(chat.findViewById(R.id.btnMic));
        ((EditText) chat.findViewById(R.id.input)).setText("Bonjour Bob");
        Phones.iconStandsOut(chat.findViewById(R.id.btnSend));
        chat.findViewById(R.id.btnSend).performClick();
        // The send is done once Alice's message has status 1 and Bob's box holds two items.
        Phones.waitFor(() -> alice.db.getMessages("d_" + BOB).get(0).status == 1 && Phones.pending(bob) == 2);
        // The server only ever holds ciphertext.
        JSONArray box = Api.box(bob.prefs.get("token", null), 0);
        for (int i = 0; i < box.length(); i++)
            assertFalse(new String(HallouCrypto.unb64(box.getJSONObject(i).getString("envelope")), StandardCharsets.UTF_8).contains("Bonjour"));

        Phones.sync(bob, () -> !bob.db.getMessages("d_" + ALICE).isEmpty());
        Db.Msg got = bob.db.getMessages("d_" + ALICE).get(0);
        assertEquals("Bonjour Bob", got.body);
        assertEquals("Bonjour Bob", bob.db.getChat("d_" + ALICE).lastMsg);
        // Before Bob opens the chat, the chat counts one unread message.
        assertEquals(1, bob.db.getChat("d_" + ALICE).unread);
        NotificationManager nm = (NotificationManager) App.I.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "Bonjour Bob".equals(n.extras.getString("android.text"))));
        MainActivity bobMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, ((RecyclerView) bobMain.findViewById(R.id.chatsList)).getAdapter().getItemCount());

        // Opening the chat as Bob must leave one item for Alice and reset his unread count to 0.
        Phones.openChat("d_" + ALICE, "direct", null);
        Phones.waitFor(() -> Phones.pending(alice) == 1);
        assertEquals(0, bob.db.getChat("d_" + ALICE).unread);
        // Alice's message reaches status 2 once she processes that item.
        Phones.sync(alice, () -> alice.db.getMessages("d_" + BOB).get(0).status == 2);
        RecyclerView list = chat.findViewById(R.id.messagesList);
        // The row's ticks icon must come from ic_done_all, checked by the drawable's source
        // resource id once the list shows its single message.
        Phones.waitFor(() -> list.getAdapter().getItemCount() == 1 && shadowOf(((ImageView) Phones.row(list, 0).findViewById(R.id.ticks)).getDrawable()).getCreatedFromResId() == R.drawable.ic_done_all);
    }
}
