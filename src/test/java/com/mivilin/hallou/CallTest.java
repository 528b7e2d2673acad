/*
 * Runs two simulated phones, Alice and Bob, through four calls: an answered call whose audio
 * crosses the stub server's UDP relay, a call back from the log that Bob declines, a call muted
 * before it is answered, and one Alice abandons with Back. Fake microphones give each phone frames
 * filled with one byte of its own, and an audio-track listener keeps the first byte of every
 * played buffer, so hearing both bytes proves audio went both ways. Helper methods set the relay
 * port, wait for the incoming-call intent and notification, and call back from a log row. The
 * steps alternate between the phones through Phones.use and Phones.sync.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/** J10: call signalling between two phones, encrypted audio through the stub's UDP relay, the call log. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    static final String ALICE = "33611000001", BOB = "33611000002";

    /** Points the phone's calls at the stub's UDP relay through the settings screen. */
    static void udpSetting() throws Exception {
        // Types the stub's UDP port into the settings screen and saves it as a user would; it runs
        // once for each phone, right after that phone signs in.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.inputUdpPort)).setText(String.valueOf(Phones.server().udpPort()));
        s.findViewById(R.id.btnSaveServer).performClick();
    }

    static ActivityController<CallActivity> ringing(Phones.Phone callee) throws Exception {
        Intent[] in = new Intent[1];
        // The one-slot array keeps the first CallActivity intent found; the short-circuit stops
        // later polls from overwriting it with null.
        Phones.sync(callee, () -> in[0] != null || (in[0] = Phones.started(App.I, CallActivity.class)) != null);
        NotificationManager nm = (NotificationManager) App.I.getSystemService(Context.NOTIFICATION_SERVICE);
        // The incoming call must also raise notification 9001 titled "Appel entrant chiffré"
        // before the screen is built from the same intent.
        assertEquals("Appel entrant chiffré", shadowOf(nm).getNotification(9001).extras.getString("android.title"));
        return Robolectric.buildActivity(CallActivity.class, in[0]).setup();
    }

    /** Calls back from the call log's row, as Alice; returns once the offer waits in the callee's box. */
    static CallActivity callBack(MainActivity main, View row, Phones.Phone callee) throws Exception {
        row.findViewById(R.id.callBtn).performClick();
        CallActivity call = Robolectric.buildActivity(CallActivity.class, Phones.started(main, CallActivity.class)).setup().get();
        // Returns only once exactly one item waits in the callee's box, the offer sent by the
        // click.
        Phones.waitFor(() -> Phones.pending(callee) == 1);
        return call;
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void offerAnswerAudioHangupDeclineAndCallBack() throws Exception {
        // The microphone is the device's: each phone's AudioRecord gives 20 ms frames of its own byte.
        Set<Byte> heard = ConcurrentHashMap.newKeySet();
        // Each AudioRecord the shadow opens takes the next byte, starting at 0x11, so the first
        // recorder reads 0x11 frames and the second 0x12.
        byte[] next = {0x11};
        ShadowAudioRecord.setSourceProvider(r -> { byte b = next[0]++; return new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] a, int off, int n, boolean blocking) {
                // Sleeping 20 ms per read paces the fake microphone at one frame per 20 ms; an
                // interrupt ends the read with 0 bytes.
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                Arrays.fill(a, off, off + n, b); return n; } }; });
        // Only the first byte of each played buffer is kept; since each source frame is filled
        // with one byte, that byte names the sending microphone, and 0 is the silence checked
        // later.
        ShadowAudioTrack.addAudioDataListener((t, data, f) -> heard.add(data[0]));
        shadowOf(App.I).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Phones.Phone alice = Phones.first();
        // Bob signs in on a separate phone first, then Alice signs in again on the first phone,
        // each followed by the relay setting.
        Phones.Phone bob = Phones.signedIn(Phones.another("bob_"), BOB, "Bob");
        udpSetting();
        Phones.signedIn(alice, ALICE, "Alice");
        udpSetting();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_calls);
        main.findViewById(R.id.fab).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Phones.findEdit(ask)).setText(BOB);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CallActivity call = Robolectric.buildActivity(CallActivity.class, Phones.started(main, CallActivity.class)).setup().get();
        TextView status = call.findViewById(R.id.callStatus);
        // One item in Bob's box is the call offer.
        Phones.waitFor(() -> Phones.pending(bob) == 1);

        ActivityController<CallActivity> bobCall = ringing(bob);
        assertEquals(View.VISIBLE, bobCall.get().findViewById(R.id.incomingBar).getVisibility());
        assertEquals("Alice", ((TextView) bobCall.get().findViewById(R.id.callName)).getText().toString());
        Phones.iconStandsOut(bobCall.get().findViewById(R.id.btnAccept));
        Phones.iconStandsOut(bobCall.get().findViewById(R.id.btnDecline));
        bobCall.get().findViewById(R.id.btnAccept).performClick();
        // Bob's accept leaves one item for Alice; once she processes it her status text must start
        // with "Appel chiffré".
        Phones.waitFor(() -> Phones.pending(alice) == 1);
        Phones.sync(alice, () -> status.getText().toString().startsWith("Appel chiffré"));
        // Each side plays the other's frames, decrypted after the relay.
        Phones.waitFor(() -> heard.contains((byte) 0x11) && heard.contains((byte) 0x12));

        Phones.iconStandsOut(call.findViewById(R.id.btnHangup));
        call.findViewById(R.id.btnHangup).performClick();
        // Hanging up finishes Alice's screen at once, without waiting for the peer.
        assertTrue(call.isFinishing());
        Phones.waitFor(() -> Phones.pending(bob) == 1);
        Phones.sync(bob, () -> bobCall.get().isFinishing());
        // Bob's screen finishes and shows "Appel terminé" once the hangup reaches him.
        assertEquals("Appel terminé", ((TextView) bobCall.get().findViewById(R.id.callStatus)).getText().toString());

        // Alice calls back from her call log; Bob declines.
        Phones.use(alice);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_chats);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_calls);
        // Switching to chats and back to calls reloads the log, which then holds one row, the
        // first call, marked outgoing.
        RecyclerView log = main.findViewById(R.id.callsList);
        assertEquals(1, log.getAdapter().getItemCount());
        View row = Phones.row(log, 0);
        assertTrue(((TextView) row.findViewById(R.id.meta)).getText().toString().startsWith("Audio · ↗ Sortant"));
        CallActivity again = callBack(main, row, bob);
        ActivityController<CallActivity> bobAgain = ringing(bob);
        // Bob declines the second call; the single item it sends to Alice must finish her screen
        // with "Appel terminé".
        bobAgain.get().findViewById(R.id.btnDecline).performClick();
        Phones.waitFor(() -> Phones.pending(alice) == 1);
        Phones.sync(alice, again::isFinishing);
        assertEquals("Appel terminé", ((TextView) again.findViewById(R.id.callStatus)).getText().toString());
        // Each phone logs both calls, whichever side ended them.
        Function<Phones.Phone, String> directions = p -> p.db.listCalls().stream().map(c -> c.direction).collect(Collectors.joining(" "));
        // Each phone keeps both calls, in its own direction, whether the call was answered or
        // declined.
        assertEquals("sortant sortant", directions.apply(alice));
        assertEquals("entrant entrant", directions.apply(bob));

        // A mute tapped while ringing holds once Bob answers: he hears silence. Hanging up unmutes the microphone.
        AudioManager audio = (AudioManager) App.I.getSystemService(Context.AUDIO_SERVICE);
        // The same log row starts the third call, and the mute is tapped before Bob answers.
        CallActivity mutedCall = callBack(main, row, bob);
        mutedCall.findViewById(R.id.btnMute).performClick();
        ActivityController<CallActivity> bobMuted = ringing(bob);
        bobMuted.get().findViewById(R.id.btnAccept).performClick();
        Phones.waitFor(() -> Phones.pending(alice) == 1);
        // Clearing heard after the answer means only buffers played from now count; a buffer
        // starting with 0 is the silence the muted side sends.
        heard.clear();
        Phones.sync(alice, () -> heard.contains((byte) 0));
        // Mute is held through the system AudioManager's microphone mute, which the hangup click
        // must clear.
        assertTrue(audio.isMicrophoneMute());
        mutedCall.findViewById(R.id.btnHangup).performClick();
        assertFalse(audio.isMicrophoneMute());
        Phones.waitFor(() -> Phones.pending(bob) == 1);
        Phones.sync(bob, bobMuted.get()::isFinishing);

        // Back on a ringing call tells Bob, whose incoming screen closes.
        Phones.use(alice);
        CallActivity backed = callBack(main, row, bob);
        ActivityController<CallActivity> bobRinging = ringing(bob);
        Phones.use(alice);
        // Back on the ringing screen must send one item to Bob, and processing it finishes his
        // incoming screen.
        backed.onBackPressed();
        Phones.waitFor(() -> Phones.pending(bob) == 1);
        Phones.sync(bob, bobRinging.get()::isFinishing);
    }
}
