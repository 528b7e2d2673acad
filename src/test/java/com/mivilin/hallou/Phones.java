package com.mivilin.hallou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.HallouServer;

/** Test helper: one stub server on loopback for the JVM, and sign-in through AuthActivity's own views. */
final class Phones {
    static HallouServer server;

    static synchronized HallouServer server() throws Exception {
        if (server == null) server = HallouServer.start(0, 0);
        return server;
    }

    static String url() throws Exception { return "http://127.0.0.1:" + server().httpPort(); }

    /** Runs the main looper until the condition holds (background threads post back to it). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", done.getAsBoolean());
    }

    /** Points the app at the stub through the server-address dialog, as a user does. */
    static void setServer(AuthActivity a) throws Exception {
        a.findViewById(R.id.serverLabel).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText e = (EditText) findEdit(d);
        e.setText(url());
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.view.View findEdit(Dialog d) {
        return findEdit(d.getWindow().getDecorView());
    }

    private static android.view.View findEdit(android.view.View v) {
        if (v instanceof EditText) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    /** Signs a user in through both steps of AuthActivity. */
    static AuthActivity signIn(String number, String name) throws Exception {
        ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity a = c.get();
        setServer(a);
        ((EditText) a.findViewById(R.id.inputNumber)).setText(number);
        ((EditText) a.findViewById(R.id.inputName)).setText(name);
        a.findViewById(R.id.btnCode).performClick();
        waitFor(() -> a.findViewById(R.id.step2).getVisibility() == android.view.View.VISIBLE);
        a.findViewById(R.id.btnVerify).performClick();
        waitFor(() -> App.I.loggedIn() && a.isFinishing());
        return a;
    }
}
