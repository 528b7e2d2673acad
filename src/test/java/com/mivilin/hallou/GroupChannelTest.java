/*
 * Tests groups and channels with several phones sharing one stub server. Alice creates a group
 * with Bob, Carol and an extra entry 12; each member gets two items and the group key, and a
 * message from Bob fans out to the others with his name. For channels, Alice creates one, Bob
 * finds it in the list, subscribes and gets its key, sees a read-only screen, and receives Alice's
 * post with her name.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J7 groups and J8 channels, each between phones of one test app. */
@RunWith(RobolectricTestRunner.class)
public class GroupChannelTest {
    /** Fills the name/second field of the latest dialog_form dialog and confirms it. */
    static void form(String first, String second) {
        // Works on whichever dialog was shown last, so it must be called right after the form
        // opens.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input1)).setText(first);
        ((EditText) d.findViewById(R.id.input2)).setText(second);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    static Intent opened(MainActivity main) throws Exception {
        Intent[] open = new Intent[1];
        // Same one-slot pattern as in the call test: the first ChatActivity intent found is kept
        // and not overwritten.
        Phones.waitFor(() -> open[0] != null || (open[0] = Phones.started(main, ChatActivity.class)) != null);
        return open[0];
    }


    @Test public void groupKeyReachesMembersAndMessagesFanOutWithSenderName() throws Exception {
        Phones.Phone alice = Phones.signedIn(Phones.first(), "33620000071", "Alice");
        Phones.Phone bob = Phones.signedIn(Phones.another("bob_"), "33620000072", "Bob");
        Phones.Phone carol = Phones.signedIn(Phones.another("carol_"), "33620000073", "Carol");
        Phones.use(alice);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        // The second chooser option opens the group form; the wait lets its fields appear before
        // they are filled.
        Phones.choose(1);
        Phones.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.input1) != null);
        // The list is comma-separated and includes 12, yet the group has three members below, so
        // that entry isn't added.
        form("Famille", "33620000072, 33620000073, 12");
        String gid = opened(main).getStringExtra("chatId");
        assertEquals("group", alice.db.getChat(gid).type);
        // group-info from the server and the group key from Alice, for each member.
        Phones.waitFor(() -> Phones.pending(bob) == 2 && Phones.pending(carol) == 2);

        // Bob syncs until his group entry exists with a non-empty key.
        Phones.sync(bob, () -> App.I.crypto.getGroup(gid) != null && !App.I.crypto.getGroup(gid).optString("key").isEmpty());
        assertEquals(3, App.I.crypto.getGroup(gid).getJSONArray("members").length());
        MainActivity bobMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Bob's first chat row is the group, and clicking it opens the chat screen.
        Phones.row(bobMain.findViewById(R.id.chatsList), 0).performClick();
        ChatActivity bobChat = Robolectric.buildActivity(ChatActivity.class, opened(bobMain)).setup().get();
        Phones.send(bobChat, "Salut le groupe");
        Phones.waitFor(() -> bob.db.getMessages(gid).get(0).status == 1);
        // Alice gets one item and Carol three, her two earlier ones plus the new message; Bob's
        // box stays empty, so the sender gets no copy.
        assertEquals(1, Phones.pending(alice));
        assertEquals(3, Phones.pending(carol));
        assertEquals(0, Phones.pending(bob));

        Phones.sync(carol, () -> !carol.db.getMessages(gid).isEmpty());
        Db.Msg m = carol.db.getMessages(gid).get(0);
        assertEquals("Salut le groupe", m.body);
        assertEquals("Bob", m.senderName);
        // The group preview puts the sender's name and " : " before the text.
        assertEquals("Bob : Salut le groupe", carol.db.getChat(gid).lastMsg);
        ChatActivity carolChat = Phones.openChat(gid, "group", "Famille");
        View row = Phones.row(carolChat.findViewById(R.id.messagesList), 0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.senderName)).getText().toString());
        assertEquals("Salut le groupe", ((TextView) row.findViewById(R.id.body)).getText().toString());
    }

    @Test public void subscriberGetsChannelKeyAndOwnersPostsReadOnly() throws Exception {
        Phones.Phone alice = Phones.signedIn(Phones.first(), "33620000081", "Alice");
        Phones.Phone bob = Phones.signedIn(Phones.another("bob_"), "33620000082", "Bob");
        Phones.use(alice);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_channels);
        main.findViewById(R.id.fab).performClick();
        form("Infos Ouaga", "Annonces du quartier");
        // Waits until the created channel is stored, then takes its id from the first channel row.
        Phones.waitFor(() -> !alice.db.listChats("type='channel'", null).isEmpty());
        String cid = alice.db.listChats("type='channel'", null).get(0).id;

        Phones.use(bob);
        MainActivity bobMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) bobMain.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_channels);
        RecyclerView channels = bobMain.findViewById(R.id.channelsList);
        // The channel list loads from the server, so the row is read only once the adapter has
        // items.
        Phones.waitFor(() -> channels.getAdapter().getItemCount() > 0);
        View row = Phones.row(channels, 0);
        assertEquals("Infos Ouaga", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Before subscribing the meta line shows the owner and 0 subscribers.
        assertEquals("Alice · 0 abonné(s)", ((TextView) row.findViewById(R.id.meta)).getText().toString());
        TextView subscribe = row.findViewById(R.id.subBtn);
        assertEquals("S'ABONNER", subscribe.getText().toString());
        subscribe.performClick();
        // Subscribing leaves one item for Alice and one for Bob.
        Phones.waitFor(() -> Phones.pending(alice) == 1 && Phones.pending(bob) == 1);

        // When Alice processes her item, Bob's box grows to two; after Bob processes it, his
        // channel key must be present.
        Phones.sync(alice, () -> Phones.pending(bob) == 2);
        Phones.sync(bob, () -> App.I.crypto.getChannel(cid) != null && !App.I.crypto.getChannel(cid).optString("key").isEmpty());
        ChatActivity bobChat = Phones.openChat(cid, "channel", "Infos Ouaga");
        // A subscriber's screen hides the input bar and shows the read-only bar, while the owner's
        // keeps the input.
        assertEquals(View.GONE, bobChat.findViewById(R.id.inputBar).getVisibility());
        assertEquals(View.VISIBLE, bobChat.findViewById(R.id.readOnlyBar).getVisibility());

        Phones.use(alice);
        ChatActivity aliceChat = Phones.openChat(cid, "channel", "Infos Ouaga");
        assertEquals(View.VISIBLE, aliceChat.findViewById(R.id.inputBar).getVisibility());
        Phones.send(aliceChat, "Coupure d'eau demain");
        // The post is sent once Alice's message has status 1 and Bob's box holds one item.
        Phones.waitFor(() -> alice.db.getMessages(cid).get(0).status == 1 && Phones.pending(bob) == 1);
        Phones.sync(bob, () -> !bob.db.getMessages(cid).isEmpty());
        List<Db.Msg> got = bob.db.getMessages(cid);
        assertEquals("Coupure d'eau demain", got.get(0).body);
        assertEquals("Alice", got.get(0).senderName);
    }
}
