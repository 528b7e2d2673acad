/*
 * Checks sign-in against the stub server. The first test takes the full path through Phones.signIn
 * and then checks what was stored and started. The second test checks the local refusals of each
 * step and the server's refusal of a wrong code.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2: sign-in against the stub server, and the rules of both steps. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test public void signInStoresAccountStartsSyncAndOpensMain() throws Exception {
        AuthActivity a = Phones.signIn("33612345678", "Alice");
        assertEquals(Phones.url(), App.I.serverUrl());
        assertEquals("33612345678", App.I.number());
        assertEquals("Alice", App.I.name());
        // Sign-in starts SyncService on the application context, and MainActivity from the auth
        // screen.
        Intent service = shadowOf(App.I).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The server took the key bundle: another user can fetch it.
        assertTrue(Api.keys(App.I.token(), "33612345678").getJSONObject("bundle").has("signKey"));
    }

    @Test public void shortNumberAndShortCodeAreRefused() throws Exception {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Phones.setServer(a);
        TextView error = a.findViewById(R.id.authError);
        ((EditText) a.findViewById(R.id.inputNumber)).setText("+33 61 2");
        a.findViewById(R.id.btnCode).performClick();
        assertEquals("Entre un numéro valide (8 chiffres minimum).", error.getText().toString());
        ((EditText) a.findViewById(R.id.inputNumber)).setText("33699887766");
        a.findViewById(R.id.btnCode).performClick();
        // The hint changes only after the server has answered the code request.
        Phones.waitFor(() -> ((TextView) a.findViewById(R.id.codeHint)).getText().toString().contains("(Valable 5 min.)"));
        EditText code = a.findViewById(R.id.inputCode);
        // The field already holds the code shown after the request; it is kept so that a
        // different, wrong code can be chosen.
        String devCode = code.getText().toString();
        // Three digits fail the six-digit check before any request.
        code.setText("123");
        a.findViewById(R.id.btnVerify).performClick();
        assertEquals("Le code fait 6 chiffres.", error.getText().toString());
        // This is a six-digit code that differs from the real one, for example 111111 when the
        // real code is 000000, so the server refuses it with a 400.
        code.setText(devCode.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.btnVerify).performClick();
        Phones.waitFor(() -> error.getText().toString().startsWith("Vérification impossible : Erreur serveur 400"));
        assertFalse(App.I.loggedIn());
    }
}
