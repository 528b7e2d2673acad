/*
 * Checks App's start and the launcher AuthActivity. When signed out, App has built its prefs,
 * database, crypto and notification channels, and step 1 shows. When signed in, the auth screen
 * finishes and opens the main screen.
 */
package com.mivilin.hallou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the manifest's App and launcher start: signed out on step 1 of the sign-in, signed in on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void signedOutStartShowsStepOne() {
        assertNotNull(App.I.prefs);
        assertNotNull(App.I.db);
        assertNotNull(App.I.crypto);
        NotificationManager nm = App.I.getSystemService(NotificationManager.class);
        // App creates both notification channels at start, before any screen opens.
        assertNotNull(nm.getNotificationChannel("hallou_msgs"));
        assertNotNull(nm.getNotificationChannel("hallou_sync"));
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.step1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.step2).getVisibility());
    }

    @Test public void signedInStartOpensMain() throws Exception {
        Phones.signIn("33612000001", "Alice");
        // This empties the queue of launches left by sign-in, so the MainActivity found below is
        // the one started by this new AuthActivity.
        while (shadowOf(App.I).getNextStartedActivity() != null) { }
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // With an account present, AuthActivity finishes itself at once.
        assertTrue(a.isFinishing());
        assertNotNull(Phones.started(a, MainActivity.class));
    }
}
