/*
 * Formatting helpers for the screens: avatar initials, short and full French-style timestamps,
 * dp-to-pixel conversion and colour parsing.
 */
package com.mivilin.hallou;

import android.content.Context;
import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Aides d'affichage partagées par tous les écrans. */
public class Ui {

    /** Initiales d'un nom pour l'avatar. */
    public static String initial(String name) {
        // Blank or null names show "?". Otherwise up to two initials are taken, so "jean paul
        // dupont" gives "JP" and "marie" gives "M".
        if (name == null || name.trim().isEmpty()) return "?";
        String[] p = name.trim().split("\\s+");
        String a = p[0].substring(0, 1).toUpperCase();
        if (p.length > 1 && !p[1].isEmpty()) a += p[1].substring(0, 1).toUpperCase();
        return a;
    }

    /** Horodatage lisible : heure pour aujourd'hui, date sinon. */
    public static String time(long ts) {
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ts);
        // Today means the same year and day of year in the device's default time zone; otherwise
        // the day and month are shown.
        boolean today = now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
        SimpleDateFormat f = new SimpleDateFormat(today ? "HH:mm" : "dd/MM", Locale.FRANCE);
        return f.format(new Date(ts));
    }

    public static String fullTime(long ts) {
        return new SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.FRANCE).format(new Date(ts));
    }

    /**
     * Rounds to the nearest pixel, for example 16 dp at density 2.75 gives 44.5, which truncates
     * to 44.
     */
    public static int dp(Context c, float v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as a hex
     * value without "#".
     */
    public static int color(String hex) { return Color.parseColor(hex); }
}
