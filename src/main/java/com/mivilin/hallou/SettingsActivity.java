/*
 * Settings screen: shows the profile and key fingerprint, edits the display name and server
 * address, shows a contact's safety number, and wipes local keys on logout. Network and crypto
 * work runs on plain background threads, and results return to the views through runOnUiThread.
 * Server health is loaded on every resume and again after the server settings are saved.
 */
package com.mivilin.hallou;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Paramètres : profil, vérification de sécurité (code d'identité), serveur, déconnexion. */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Bound once in onCreate; later handlers and background threads reach them only through
     * runOnUiThread.
     */
    private TextView profileInitial, profileName, profileNumber, fingerprint, serverStats;
    private EditText inputName, inputServer, inputUdpPort;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        profileInitial = findViewById(R.id.profileInitial);
        profileName = findViewById(R.id.profileName);
        profileNumber = findViewById(R.id.profileNumber);
        fingerprint = findViewById(R.id.fingerprint);
        serverStats = findViewById(R.id.serverStats);
        inputName = findViewById(R.id.inputName);
        inputServer = findViewById(R.id.inputServer);
        inputUdpPort = findViewById(R.id.inputUdpPort);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        profileName.setText(App.I.name());
        // The stored number has no leading "+", so one is added for display.
        profileNumber.setText("+" + App.I.number());
        profileInitial.setText(Ui.initial(App.I.name()));
        fingerprint.setText("Empreinte de clé : " + App.I.crypto.fingerprint()
                + "\nChiffrement : X25519 + Ed25519 · Double Ratchet · AES-256-GCM");

        inputServer.setText(App.I.serverUrl());
        inputUdpPort.setText(String.valueOf(App.I.udpPort()));

        findViewById(R.id.btnSaveName).setOnClickListener(v -> {
            String n = inputName.getText().toString().trim();
            // An empty or whitespace-only name is ignored without feedback.
            if (n.isEmpty()) return;
            new Thread(() -> {
                // The name preference is written only after updateMe returns without throwing;
                // otherwise the error is shown and the screen keeps the old name.
                try { Api.updateMe(App.I.token(), n); App.I.prefs.put("name", n); }
                catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Nom non enregistré : " + e.getMessage(), Toast.LENGTH_LONG).show()); return; }
                runOnUiThread(() -> {
                    profileName.setText(n);
                    profileInitial.setText(Ui.initial(n));
                    inputName.setText("");
                    Toast.makeText(this, "Nom enregistré", Toast.LENGTH_SHORT).show();
                });
            }).start();
        });

        findViewById(R.id.btnSaveServer).setOnClickListener(v -> {
            String u = inputServer.getText().toString().trim();
            // Only the "http" prefix is checked, so both http and https addresses pass.
            if (!u.startsWith("http")) {
                Toast.makeText(this, "Adresse http(s) attendue", Toast.LENGTH_SHORT).show();
                return;
            }
            App.I.prefs.put("serverUrl", u);
            // Parsing and re-printing normalises the port, e.g. "0080" is stored as "80";
            // non-numeric input leaves the old port in place.
            try { App.I.prefs.put("udpPort", String.valueOf(Integer.parseInt(inputUdpPort.getText().toString().trim()))); }
            catch (Exception ignored) { }
            Toast.makeText(this, "Serveur enregistré (redémarre l'appli pour la boîte)", Toast.LENGTH_SHORT).show();
            // The status line is refreshed right away after saving.
            loadStats();
        });

        findViewById(R.id.btnSafety).setOnClickListener(v -> chooseContactForSafety());

        findViewById(R.id.btnLogout).setOnClickListener(v -> new AlertDialog.Builder(this, R.style.Theme_Hallou)
                .setTitle("Se déconnecter ?")
                .setMessage("Les clés privées et les messages de cet appareil seront effacés définitivement.")
                .setPositiveButton("Effacer et sortir", (d, w) -> {
                    SyncService.stop(this);
                    App.I.crypto.wipe();
                    // The task-clearing flags make AuthActivity the new root, so Back cannot
                    // return to screens from the wiped session.
                    startActivity(new Intent(this, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                })
                .setNegativeButton("Annuler", null).show());
    }

    /**
     * Also runs on the first display, since onResume follows onCreate.
     */
    @Override protected void onResume() { super.onResume(); loadStats(); }

    /** Interroge l'état du serveur (Api.health) et l'affiche. */
    private void loadStats() {
        // Placeholder text stays until the background request finishes.
        serverStats.setText("État du serveur : vérification…");
        new Thread(() -> {
            try {
                JSONObject h = Api.health();
                // Missing numeric fields show as 0, and a missing "ephemeral" field shows as an
                // empty string.
                String txt = "Boîte éphémère : " + h.optInt("boxMessages") + " message(s) en attente, "
                        + h.optInt("blobFiles") + " média(s)\n"
                        + "Comptes : " + h.optInt("users") + " · messages déjà effacés à la réception : "
                        + h.optInt("purgedBox") + "\nContrat serveur : " + h.optString("ephemeral");
                runOnUiThread(() -> serverStats.setText(txt));
            } catch (Exception e) {
                // Any failure, network or JSON, replaces the placeholder with the exception
                // message.
                runOnUiThread(() -> serverStats.setText("Serveur injoignable : " + e.getMessage()));
            }
        }).start();
    }

    /** Affiche le code de sécurité (safety number) avec un contact — vérification hors bande. */
    private void chooseContactForSafety() {
        // LinkedHashSet removes duplicates and keeps order: pinned numbers first, then direct-chat
        // peers.
        Set<String> contacts = new LinkedHashSet<>();
        try {
            // Keys of the "pins" JSON object are taken as contacts; malformed JSON is ignored and
            // only chats are used.
            JSONObject pins = new JSONObject(App.I.prefs.get("pins", "{}"));
            Iterator<String> it = pins.keys();
            while (it.hasNext()) contacts.add(it.next());
        } catch (Exception ignored) { }
        // Only direct chats with a non-empty peer contribute.
        for (Db.Chat c : App.I.db.listChats("type='direct'", null)) if (c.peer != null && !c.peer.isEmpty()) contacts.add(c.peer);
        if (contacts.isEmpty()) { Toast.makeText(this, "Aucun contact : envoie d'abord un message", Toast.LENGTH_SHORT).show(); return; }
        List<String> list = new ArrayList<>(contacts);
        new AlertDialog.Builder(this, R.style.Theme_Hallou)
                .setTitle("Code de sécurité d'un contact")
                .setItems(list.toArray(new String[0]), (d, w) -> {
                    // w is the clicked position, which maps back through list because the array
                    // was built from it in the same order.
                    String peer = list.get(w);
                    new Thread(() -> {
                        try {
                            // Computed on a background thread, and its failures are shown as a
                            // toast.
                            String sn = App.I.crypto.safetyNumber(peer);
                            // Groupes de 5 chiffres, 6 groupes par ligne
                            StringBuilder f = new StringBuilder();
                            // Worked case: for a 60-digit code the loop makes 12 groups; groups 5
                            // and 11 (i/5 % 6 == 5) end with a newline, which gives two lines of
                            // six, and the next group's space then starts the second line.
                            for (int i = 0; i < sn.length(); i += 5) {
                                if (i > 0) f.append(' ');
                                // Math.min lets the last group be shorter than five digits.
                                f.append(sn, i, Math.min(sn.length(), i + 5));
                                if (i / 5 % 6 == 5) f.append('\n');
                            }
                            runOnUiThread(() -> new AlertDialog.Builder(this, R.style.Theme_Hallou)
                                    .setTitle("Code de sécurité — " + peer)
                                    .setMessage("Compare ce code avec ton contact (de vive voix ou en face). S'il est identique des deux côtés, aucun intrus ne peut lire vos messages.\n\n"
                                            + f).setPositiveButton("Fermer", null).show());
                        } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Code indisponible : " + e.getMessage(), Toast.LENGTH_LONG).show()); }
                    }).start();
                }).show();
    }
}
