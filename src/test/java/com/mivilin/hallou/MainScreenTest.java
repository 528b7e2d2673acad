/*
 * Drives the main screen across its tabs for a freshly signed-in user: empty states for chats and
 * calls, the status tab's own row, the channel list matching what the stub serves, then chats from
 * two senders with unread counts, last message and search. Bob and Carol each send two direct
 * texts to Alice before she syncs.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J3: the main screen's tabs, empty states, search and unread counts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Reads the text of the TextView with the given id inside a view.
     */
    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test public void tabsSwitchListsEmptyStatesSearchAndUnread() throws Exception {
        Phones.Phone alice = Phones.signedIn(Phones.first(), "33670000001", "Alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View chats = main.findViewById(R.id.chatsList), empty = main.findViewById(R.id.emptyView);
        assertEquals(View.GONE, chats.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With no chats the list is gone and the empty state reads "Aucune discussion".
        assertEquals("Aucune discussion", text(main.getWindow().getDecorView(), R.id.emptyTitle));

        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        nav.setSelectedItemId(R.id.nav_calls);
        assertEquals("Aucun appel", text(main.getWindow().getDecorView(), R.id.emptyTitle));
        assertEquals(View.VISIBLE, empty.getVisibility());
        nav.setSelectedItemId(R.id.nav_status);
        // The status tab hides the empty view and search field and shows the list with "Mon
        // statut" first.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.statusList).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.searchInput).getVisibility());
        assertEquals("Mon statut", text(Phones.row(main.findViewById(R.id.statusList), 0), R.id.name));
        nav.setSelectedItemId(R.id.nav_channels);
        // The stub is shared by the tests: other users' channels may be listed, else the empty state.
        int served = Api.channels(App.I.token()).length();
        RecyclerView channels = main.findViewById(R.id.channelsList);
        Phones.waitFor(() -> channels.getAdapter().getItemCount() == served
                && (served > 0 || text(main.getWindow().getDecorView(), R.id.emptyTitle).equals("Aucun canal") && empty.getVisibility() == View.VISIBLE));
        assertEquals("Canaux — diffusion chiffrée", text(main.getWindow().getDecorView(), R.id.subtitle));

        for (String[] p : new String[][]{{"bob_", "33670000002", "Bob"}, {"carol_", "33670000003", "Carol"}}) {
            Phones.signedIn(Phones.another(p[0]), p[1], p[2]);
            // Each sender sends two texts, so Alice ends with two direct chats of two messages
            // each.
            Sender.sendDirect("33670000001", "text", new JSONObject().put("t", "text").put("b", "Salut de " + p[2]));
            Sender.sendDirect("33670000001", "text", new JSONObject().put("t", "text").put("b", "Tu es là ?"));
        }
        // Alice syncs until both chats exist and her box is empty.
        Phones.sync(alice, () -> alice.db.listChats("type='direct'", null).size() == 2 && Phones.pending(alice) == 0);
        nav.setSelectedItemId(R.id.nav_chats);
        RecyclerView list = (RecyclerView) chats;
        assertEquals(View.VISIBLE, chats.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        View row = Phones.row(list, 0);
        // The first row shows 2 unread and "Tu es là ?", the second text both senders sent.
        assertEquals("2", text(row, R.id.unread));
        assertEquals("Tu es là ?", text(row, R.id.last));

        ((EditText) main.findViewById(R.id.searchInput)).setText(" car ");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Carol", text(Phones.row(list, 0), R.id.name));
        ((EditText) main.findViewById(R.id.searchInput)).setText("zz");
        // A query matching nothing brings back the empty view.
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
