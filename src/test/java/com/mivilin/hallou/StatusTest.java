/*
 * Alice posts a text status and then a photo status from the main screen's status tab, and both
 * must reach Bob through the server. After a sync, Bob's database holds both, and the photo file
 * matches the picked PNG byte for byte. Bob's status list groups them under Alice as new. The
 * viewer shows them in turn on a timer, finishes after the last one, and leaves the row marked
 * seen.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** J9: text and photo statuses go to contacts, are grouped by owner and viewed one after another. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    /**
     * Runs with native graphics so that the picked PNG is decoded and drawn by real graphics code.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void statusesReachContactsAndViewerShowsThemAndMarksSeen() throws Exception {
        Phones.Phone[] both = Phones.aliceAndBob("33680000001", "33680000002");
        Phones.Phone alice = both[0], bob = both[1];
        // Alice first messages Bob, so Bob is among her contacts when she posts.
        Sender.sendRead("33680000002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_status);
        main.findViewById(R.id.fab).performClick();
        // In the fab's choice list, item 0 makes a text status and item 1, used below, a photo
        // status.
        Phones.choose(0);
        // The text dialog opens after the choice is handled, so the test waits until it has an
        // input field.
        Phones.waitFor(() -> Phones.findEdit(ShadowDialog.getLatestDialog()) != null);
        ((EditText) Phones.findEdit(ShadowDialog.getLatestDialog())).setText("Au marché");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phones.waitFor(() -> alice.db.activeStatuses(System.currentTimeMillis()).size() == 1);
        // The short pause gives the photo status a later time than the text; Bob's list order
        // below depends on it.
        Thread.sleep(5);
        main.findViewById(R.id.fab).performClick();
        Phones.choose(1);
        shadowOf(Looper.getMainLooper()).idle();
        // 302 is the request code the photo choice starts its picker with; pick answers it with a
        // copy of ic_call.png.
        Phones.pick(main, 302);
        // Bob's box then holds three messages: the earlier one and one for each status.
        Phones.waitFor(() -> alice.db.activeStatuses(System.currentTimeMillis()).size() == 2 && Phones.pending(bob) == 3);
        assertEquals("2 statut(s) actif(s) · non vu",
                ((TextView) Phones.row(main.findViewById(R.id.statusList), 0).findViewById(R.id.meta)).getText().toString());

        // Bob's sync ends once his database holds both of Alice's statuses.
        Phones.sync(bob, () -> bob.db.activeStatuses(System.currentTimeMillis()).size() == 2);
        List<Db.Status> got = bob.db.activeStatuses(System.currentTimeMillis());
        // The newest status comes first, so the photo is at index 0 and the text at index 1.
        Db.Status photo = got.get(0), text = got.get(1);
        assertEquals("Au marché", text.body);
        // The photo was saved under Bob's files/media folder with exactly the bytes that Alice
        // picked.
        assertTrue(photo.filePath.startsWith(new File(App.I.getFilesDir(), "media").getPath()));
        assertTrue(Arrays.equals(Files.readAllBytes(new File("src/main/res/drawable/ic_call.png").toPath()), Files.readAllBytes(new File(photo.filePath).toPath())));

        // The controller is kept so that the screen can be stopped while the viewer runs and
        // resumed after it.
        ActivityController<MainActivity> bobScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity bobMain = bobScreen.get();
        ((BottomNavigationView) bobMain.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_status);
        RecyclerView list = bobMain.findViewById(R.id.statusList);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = Phones.row(list, 1);
        assertEquals("Alice", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.meta)).getText().toString().endsWith(" · 2 statut(s)"));
        assertEquals("NOUVEAU", ((TextView) row.findViewById(R.id.badge)).getText().toString());
        row.performClick();
        // Pausing and stopping the main screen while the viewer covers it lets restart and resume
        // refresh the list later.
        bobScreen.pause().stop();
        StatusViewerActivity viewer = Robolectric.buildActivity(StatusViewerActivity.class, Phones.started(bobMain, StatusViewerActivity.class)).setup().get();
        assertEquals("Au marché", ((TextView) viewer.findViewById(R.id.text)).getText().toString());
        assertTrue(((TextView) viewer.findViewById(R.id.time)).getText().toString().endsWith(" · 1/2"));
        // Each status stays up for about five seconds; moving the clock 5.1 s ahead shows the
        // second status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("24x24", Phones.shownSize(viewer.findViewById(R.id.image)));
        assertTrue(((TextView) viewer.findViewById(R.id.time)).getText().toString().endsWith(" · 2/2"));
        // After the last status, one more period ends the viewer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertTrue(viewer.isFinishing());
        bobScreen.restart().resume();
        // After the resume, the row is bound again and shows that the viewer marked Alice's
        // statuses as seen.
        assertEquals("VU", ((TextView) Phones.row(list, 1).findViewById(R.id.badge)).getText().toString());
    }
}
