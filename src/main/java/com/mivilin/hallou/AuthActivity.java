/*
 * Runs a two-step sign-in. Step one sends a digits-only number and a name to request a code. Step
 * two sends the six-character code with the device's public key bundle and, on success, stores the
 * token, number and name, starts SyncService and opens MainActivity. Network calls run on plain
 * threads and post UI changes back through runOnUiThread, while busy() disables both buttons
 * during a request. Users who are already signed in are forwarded at once.
 */
package com.mivilin.hallou;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** Connexion en deux étapes par code SMS. */
public class AuthActivity extends AppCompatActivity {

    private EditText inNumber, inName, inCode;
    private LinearLayout step1, step2;
    private TextView authError, codeHint;
    private Button btnCode, btnVerify;
    private TextView serverLabel;
    /**
     * Set by requestCode and read by verify. Step two only becomes visible after requestCode
     * succeeds, so both are filled by then.
     */
    private String pendingNumber, pendingName;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Returns before setContentView, so the view fields stay null on this path; goMain also
        // finishes the activity.
        if (App.I.loggedIn()) { goMain(); return; }
        setContentView(R.layout.activity_auth);

        inNumber = findViewById(R.id.inputNumber);
        inName = findViewById(R.id.inputName);
        inCode = findViewById(R.id.inputCode);
        step1 = findViewById(R.id.step1);
        step2 = findViewById(R.id.step2);
        authError = findViewById(R.id.authError);
        codeHint = findViewById(R.id.codeHint);
        btnCode = findViewById(R.id.btnCode);
        btnVerify = findViewById(R.id.btnVerify);
        serverLabel = findViewById(R.id.serverLabel);
        serverLabel.setText("Serveur : " + App.I.serverUrl() + "  ✎");
        serverLabel.setOnClickListener(v -> editServer());

        btnCode.setOnClickListener(v -> requestCode());
        btnVerify.setOnClickListener(v -> verify());
    }

    private void editServer() {
        EditText e = new EditText(this);
        e.setText(App.I.serverUrl());
        e.setTextColor(Ui.color("#EEF5F0"));
        new AlertDialog.Builder(this, R.style.Theme_Hallou)
                .setTitle("Adresse du serveur Hallou")
                .setView(e)
                .setPositiveButton("Enregistrer", (d, w) -> {
                    String u = e.getText().toString().trim();
                    // Only input starting with "http" is saved; anything else closes the dialog
                    // and keeps the old address. The label re-reads serverUrl(), so trailing
                    // slashes appear already stripped.
                    if (u.startsWith("http")) {
                        App.I.prefs.put("serverUrl", u);
                        serverLabel.setText("Serveur : " + App.I.serverUrl() + "  ✎");
                    }
                })
                .setNegativeButton("Annuler", null).show();
    }

    private void busy(boolean on) {
        btnCode.setEnabled(!on); btnVerify.setEnabled(!on);
    }

    private void requestCode() {
        // Drops every non-digit, so "+33 6 12 34 56 78" becomes "33612345678".
        String number = inNumber.getText().toString().replaceAll("[^0-9]", "");
        String name = inName.getText().toString().trim();
        if (number.length() < 8) { authError.setText("Entre un numéro valide (8 chiffres minimum)."); return; }
        // The length check above guarantees at least two digits, so a number ending in 78 gets the
        // default name "Hallou 78".
        if (name.isEmpty()) name = "Hallou " + number.substring(number.length() - 2);
        pendingNumber = number; pendingName = name;
        authError.setText(""); busy(true);
        // The lambda needs an effectively final copy because name may have been reassigned above.
        final String n = name;
        new Thread(() -> {
            try {
                JSONObject r = Api.requestCode(number, n);
                // A non-empty devCode means the server returned the code in its reply; it is shown
                // and pre-filled. ttlSec defaults to 300, which displays "5 min"; integer division
                // turns 90 s into "1 min".
                String devCode = r.optString("devCode", "");
                String msg = "Valable " + (r.optInt("ttlSec", 300) / 60) + " min.";
                runOnUiThread(() -> {
                    busy(false);
                    step1.setVisibility(View.GONE);
                    step2.setVisibility(View.VISIBLE);
                    codeHint.setText(devCode.isEmpty()
                            ? "Code envoyé par SMS. " + msg
                            : "Mode démo — ton code : " + devCode + "  (" + msg + ")");
                    if (!devCode.isEmpty()) inCode.setText(devCode);
                });
            } catch (Exception e) {
                // The message comes from Api.req and includes the HTTP status and the server's
                // error text.
                runOnUiThread(() -> { busy(false); authError.setText("Impossible de joindre le serveur : " + e.getMessage()); });
            }
        }).start();
    }

    private void verify() {
        String code = inCode.getText().toString().trim();
        // Only the length is checked, so six non-digit characters still reach the server.
        if (code.length() != 6) { authError.setText("Le code fait 6 chiffres."); return; }
        authError.setText(""); busy(true);
        new Thread(() -> {
            try {
                // Runs before bundleJson, so the bundle is built after any identity setup;
                // failures in either step land in the catch below.
                App.I.crypto.ensureIdentity();
                JSONObject bundle = App.I.crypto.bundleJson();
                JSONObject r = Api.verify(pendingNumber, code, pendingName, bundle);
                // getString throws if the reply has no token, so nothing is stored and the error
                // is shown instead.
                App.I.prefs.put("token", r.getString("token"));
                App.I.prefs.put("number", pendingNumber);
                App.I.prefs.put("name", pendingName);
                // The token is saved before SyncService starts, so loggedIn() is already true for
                // code run from here.
                runOnUiThread(() -> { busy(false); SyncService.start(this); goMain(); });
            } catch (Exception e) {
                runOnUiThread(() -> { busy(false); authError.setText("Vérification impossible : " + e.getMessage()); });
            }
        }).start();
    }

    private void goMain() {
        // Finishing removes the sign-in screen from the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
