/*
 * Sends a photo and a voice note between two phones through the chat screen and checks what the
 * peer stores and shows. For the photo, Bob's copy in the media folder must equal the picked file
 * while the server blob differs, and the bubble shows it at half size. For the voice note, the
 * test writes bytes into the recorder's output file between the two mic taps, then checks the
 * peer's kind, duration, file bytes, label and the play button turning to stop.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** J5 photo and J6 voice note in a direct chat between two phones. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void pickedPhotoIsSentEncryptedAndShownByPeer() throws Exception {
        Phones.Phone[] both = Phones.aliceAndBob("33690000001", "33690000002");
        Phones.Phone alice = both[0], bob = both[1];
        ChatActivity chat = Phones.openChat("d_33690000002", "direct", null);
        chat.findViewById(R.id.btnImage).performClick();
        Phones.pick(chat, 201);
        Phones.waitFor(() -> !alice.db.getMessages("d_33690000002").isEmpty() && alice.db.getMessages("d_33690000002").get(0).status == 1);
        // The picked image is ic_call.png, so its bytes are what Bob's copy must equal.
        byte[] original = Files.readAllBytes(new File("src/main/res/drawable/ic_call.png").toPath());

        Phones.sync(bob, () -> !bob.db.getMessages("d_33690000001").isEmpty());
        Db.Msg m = bob.db.getMessages("d_33690000001").get(0);
        assertEquals("image", m.kind);
        // The peer stores the decrypted file in the media folder under the files directory.
        assertEquals(new File(App.I.getFilesDir(), "media"), new File(m.filePath).getParentFile());
        assertTrue(Arrays.equals(original, Files.readAllBytes(new File(m.filePath).toPath())));
        assertEquals("[Photo]", bob.db.getChat("d_33690000001").lastMsg);
        // The server's blob (named in the stored file) is ciphertext, not the photo.
        String blobId = new File(m.filePath).getName().split("_img_")[0];
        assertFalse(Arrays.equals(original, Api.downloadBlob(App.I.token(), blobId)));
        View row = Phones.row(Phones.openChat("d_33690000001", "direct", null).findViewById(R.id.messagesList), 0);
        // The bubble's image view is visible for a photo message.
        assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
        // The bubble shows the picked 24x24 image, decoded at half size.
        assertEquals("12x12", Phones.shownSize(row.findViewById(R.id.image)));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void recordedVoiceNoteIsSentWithDurationAndPlayedByPeer() throws Exception {
        Phones.Phone[] both = Phones.aliceAndBob("33690000011", "33690000012");
        Phones.Phone alice = both[0], bob = both[1];
        shadowOf(App.I).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = Phones.openChat("d_33690000012", "direct", null);
        chat.findViewById(R.id.btnMic).performClick();
        // The microphone is the device's: the run writes the recorded bytes where the code asked.
        MediaRecorder rec = ReflectionHelpers.getField(chat, "recorder");
        byte[] voice = "voix enregistrée".getBytes("UTF-8");
        // Writes the test bytes there before the second tap stops recording and sends the file.
        Files.write(new File(shadowOf(rec).getOutputPath()).toPath(), voice);
        chat.findViewById(R.id.btnMic).performClick();
        Phones.waitFor(() -> !alice.db.getMessages("d_33690000012").isEmpty() && alice.db.getMessages("d_33690000012").get(0).status == 1);

        Phones.sync(bob, () -> !bob.db.getMessages("d_33690000011").isEmpty());
        Db.Msg m = bob.db.getMessages("d_33690000011").get(0);
        assertEquals("voice", m.kind);
        // Bob's copy has duration 1, shown below as 0:01, and the same bytes that were written.
        assertEquals(1, m.duration);
        assertTrue(Arrays.equals(voice, Files.readAllBytes(new File(m.filePath).toPath())));
        // Registers a 1000 ms clip for the stored file so the shadow player can prepare it when
        // play is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.filePath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecyclerView list = Phones.openChat("d_33690000011", "direct", null).findViewById(R.id.messagesList);
        View row = Phones.row(list, 0);
        Phones.iconStandsOut(list.getChildAt(0).findViewById(R.id.voicePlay));
        assertEquals("Note vocale · 0:01", ((TextView) row.findViewById(R.id.voiceInfo)).getText().toString());
        row.findViewById(R.id.voicePlay).performClick();
        // The row is fetched again after the click, and its play button must now show ic_stop.
        ImageButton play = Phones.row(list, 0).findViewById(R.id.voicePlay);
        assertEquals(R.drawable.ic_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}
