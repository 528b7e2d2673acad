package com.mivilin.hallou;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.json.JSONArray;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.HallouServer;

/**
 * Test helper: one stub server on loopback for the JVM, sign-in through AuthActivity's own views,
 * and several phones in one app: each phone is its own data set (encrypted prefs and database
 * under a name prefix) that App.I is switched to.
 */
final class Phones {
    static HallouServer server;

    /** One phone's data: what App.I.prefs and App.I.db hold while it is in use. */
    static final class Phone {
        final Prefs prefs; final Db db;
        Phone(Prefs prefs, Db db) { this.prefs = prefs; this.db = db; }
    }

    /** The phone that App.onCreate built. */
    static Phone first() { return new Phone(App.I.prefs, App.I.db); }

    /** Another phone: prefs files and database named with the tag in front. */
    static Phone another(String tag) throws Exception {
        ContextWrapper c = new ContextWrapper(App.I) {
            @Override public Context getApplicationContext() { return this; }
            @Override public SharedPreferences getSharedPreferences(String name, int mode) { return super.getSharedPreferences(tag + name, mode); }
            @Override public File getDatabasePath(String name) { return super.getDatabasePath(tag + name); }
        };
        return new Phone(new Prefs(c), new Db(c));
    }

    /** Messages waiting in the phone's server box (read without acking). */
    static int pending(Phone p) {
        try { return Api.box(p.prefs.get("token", null), 0).length(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static void use(Phone p) { App.I.prefs = p.prefs; App.I.db = p.db; }

    /** Signs a user in on a phone of its own and leaves that phone in use. */
    static Phone signedIn(Phone p, String number, String name) throws Exception {
        use(p);
        signIn(number, name);
        return p;
    }

    /** Alice on the first phone and Bob on another, both signed in; Alice's phone is left in use. */
    static Phone[] aliceAndBob(String alice, String bob) throws Exception {
        Phone a = first();
        Phone b = signedIn(another("bob_"), bob, "Bob");
        signedIn(a, alice, "Alice");
        return new Phone[]{a, b};
    }

    /**
     * Runs the phone's SyncService until the condition holds, then stops it. An empty message to
     * itself ends the service's long poll, so its thread is gone before another phone is used;
     * one that the thread did not take is acked here.
     */
    static void sync(Phone p, BooleanSupplier done) throws Exception {
        use(p);
        ServiceController<SyncService> s = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        try { waitFor(done); } finally {
            s.destroy();
            Api.sendMessage(App.I.token(), new JSONArray().put(App.I.number()), "wake", "", null);
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("hallou-sync")) t.join(30000);
            JSONArray left = Api.box(App.I.token(), 0), wakes = new JSONArray();
            for (int i = 0; i < left.length(); i++)
                if ("wake".equals(left.getJSONObject(i).optString("type"))) wakes.put(left.getJSONObject(i).getString("id"));
            if (wakes.length() > 0) Api.ack(App.I.token(), wakes);
        }
    }

    static synchronized HallouServer server() throws Exception {
        if (server == null) server = HallouServer.start(0, 0);
        return server;
    }

    static String url() throws Exception { return "http://127.0.0.1:" + server().httpPort(); }

    /** Runs the main looper until the condition holds (background threads post back to it). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

    static View findEdit(Dialog d) {
        return findEdit(d.getWindow().getDecorView());
    }

    private static View findEdit(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findEdit(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    /** The next activity started for the given class, past other starts (permission requests). */
    static Intent started(ContextWrapper a, Class<?> target) {
        Intent i;
        shadowOf(Looper.getMainLooper()).idle();
        do i = shadowOf(a).getNextStartedActivity();
        while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(target.getName())));
        return i;
    }

    /** The list's row at a position, bound by the list's own adapter. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a =
                (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    /** Opens a chat screen as the chat list and notifications do: its id, type and title. */
    static ChatActivity openChat(String chatId, String type, String title) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent(App.I, ChatActivity.class)
                .putExtra("chatId", chatId).putExtra("type", type).putExtra("title", title)).setup().get();
    }

    /** Types a text in the chat's input and taps send. */
    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.input)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    /** Draws a view with native graphics and gives the colour at (x, y), as fractions of its width and height. */
    static int colourAt(View v, float x, float y) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel((int) (v.getWidth() * x), (int) (v.getHeight() * y));
    }

    /** The width and height, as "WxH", of the bitmap an ImageView shows. */
    static String shownSize(View image) {
        Bitmap b = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    /** An icon button's icon (its centre) is drawn in another colour than its background (near its top). */
    static void iconStandsOut(View button) {
        assertNotEquals(colourAt(button, .5f, .125f), colourAt(button, .5f, .5f));
    }

    /** Taps an item of the latest dialog's list. */
    static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** The picker is the device's: the run hands back a file Uri of a PNG that it copied. */
    static void pick(Activity a, int request) throws Exception {
        File png = new File(a.getCacheDir(), "photo.png");
        Files.copy(new File("src/main/res/drawable/ic_call.png").toPath(), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ShadowActivity.IntentForResult r;
        do r = shadowOf(a).getNextStartedActivityForResult(); while (r.requestCode != request);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    /** Signs a user in through both steps of AuthActivity. */
    static AuthActivity signIn(String number, String name) throws Exception {
        ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity a = c.get();
        setServer(a);
        ((EditText) a.findViewById(R.id.inputNumber)).setText(number);
        ((EditText) a.findViewById(R.id.inputName)).setText(name);
        a.findViewById(R.id.btnCode).performClick();
        waitFor(() -> a.findViewById(R.id.step2).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btnVerify).performClick();
        waitFor(() -> App.I.loggedIn() && a.isFinishing());
        return a;
    }
}
