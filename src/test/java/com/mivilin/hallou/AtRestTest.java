/*
 * Checks that a sent direct message, its chat preview and a posted status reach the SQLite file as
 * text holding neither secret word, while the app's own read paths still return the plain values.
 * The database file is read through a separate read-only connection, and the values it returns are
 * compared with LocalCipher.dec and the Db getters. Last, the raw shared-preferences XML is
 * scanned for the token, the phone number and a key name.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** J13: prefs and SQLite texts are stored encrypted and read back plain. */
@RunWith(RobolectricTestRunner.class)
public class AtRestTest {
    /**
     * Opens a separate read-only connection on the app's database file, so it sees the values as
     * stored rather than as the app's Db layer returns them; the query must match a row, since the
     * cursor isn't checked after moveToFirst.
     */
    static String raw(String sql) {
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(App.I.getDatabasePath("hallou.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery(sql, null)) {
            // Only column 0 of the first row is returned, so each query below reads the first
            // message, chat or status.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test public void textsAndPreferencesAreEncryptedOnDisk() throws Exception {
        Phones.signIn("33660000001", "Alice");
        Phones.send(Phones.openChat("d_33660000009", "direct", null), "code du portail 4512");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_status);
        main.findViewById(R.id.fab).performClick();
        Phones.choose(0);
        Phones.waitFor(() -> ShadowDialog.getLatestDialog() != null && Phones.findEdit(ShadowDialog.getLatestDialog()) != null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Phones.findEdit(ask)).setText("en vacances");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The status may be saved after the click returns, so raw rows are read only once the app
        // lists an active status.
        Phones.waitFor(() -> !App.I.db.activeStatuses(System.currentTimeMillis()).isEmpty());

        String body = raw("SELECT body FROM messages"), last = raw("SELECT lastMsg FROM chats"), status = raw("SELECT body FROM statuses");
        // Each stored value is checked for both secret words, so a plain body, preview or status
        // text fails the test.
        for (String stored : new String[]{body, last, status}) assertFalse(stored.contains("4512") || stored.contains("vacances"));
        // Decrypting the raw body with LocalCipher must give back exactly the sent text.
        assertEquals("code du portail 4512", LocalCipher.dec(body));
        assertEquals("code du portail 4512", App.I.db.getMessages("d_33660000009").get(0).body);
        assertEquals("code du portail 4512", App.I.db.getChat("d_33660000009").lastMsg);
        assertEquals("en vacances", App.I.db.activeStatuses(System.currentTimeMillis()).get(0).body);

        // The preferences file is hallou_secure.xml under the data directory's shared_prefs
        // folder, read as raw UTF-8 bytes.
        File prefs = new File(App.I.getDataDir(), "shared_prefs/hallou_secure.xml");
        String xml = new String(Files.readAllBytes(prefs.toPath()), "UTF-8");
        // Neither the token value, the number nor the key name serverUrl may appear in the XML, so
        // both keys and values must be stored unreadably; App.I.number() must still return the
        // plain number.
        assertFalse(xml.contains(App.I.token()) || xml.contains("33660000001") || xml.contains("serverUrl"));
        assertEquals("33660000001", App.I.number());
    }
}
