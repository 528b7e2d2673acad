/*
 * Builds the app's system notifications: a persistent one for the sync service, one per incoming
 * message that opens the chat, and a full-screen incoming-call alert that opens the call screen.
 * Each uses a PendingIntent with FLAG_IMMUTABLE and FLAG_UPDATE_CURRENT. foreground only returns
 * its notification, while message and incomingCall post theirs and swallow any exception.
 */
package com.mivilin.hallou;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Notifications locales (service de synchro, messages entrants, appels). */
public class Notify {

    /** Notification persistante minimale pour le service de synchronisation (android.app.Notification). */
    public static Notification foreground(Context ctx) {
        // The fixed request code 1 with SINGLE_TOP reuses a MainActivity already on top instead of
        // stacking another.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(ctx, "hallou_sync")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Hallou")
                .setContentText("Chiffrement actif — boîte éphémère")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    public static void message(Context ctx, String chatId, String type, String title, String body) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent i = new Intent(ctx, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("chatId", chatId).putExtra("type", type).putExtra("title", title);
            // The request code is the chat id's hash, so each chat keeps its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes its extras; a null chatId throws here and the
            // catch below drops the notification.
            PendingIntent pi = PendingIntent.getActivity(ctx, chatId.hashCode(), i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // A null or empty body shows a generic line, while the expanded style shows the body
            // or an empty string.
            Notification n = new Notification.Builder(ctx, "hallou_msgs")
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle(title)
                    .setContentText(body == null || body.isEmpty() ? "Nouveau message chiffré" : body)
                    .setAutoCancel(true).setContentIntent(pi)
                    .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                    .build();
            // Masking with 0x7fffffff clears the sign bit so the id is non-negative; a new id per
            // call makes messages stack as separate notifications.
            nm.notify((int) (System.currentTimeMillis() & 0x7fffffff), n);
        } catch (Exception ignored) {}
    }

    public static void incomingCall(Context ctx, String name, String incomingJson, String callId) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent i = new Intent(ctx, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("incomingJson", incomingJson);
            PendingIntent pi = PendingIntent.getActivity(ctx, callId.hashCode(), i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = new Notification.Builder(ctx, "hallou_msgs")
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle("Appel entrant chiffré")
                    .setContentText(name + " vous appelle — touchez pour répondre")
                    .setCategory(Notification.CATEGORY_CALL)
                    .setAutoCancel(true).setContentIntent(pi).setFullScreenIntent(pi, true)
                    .build();
            // The fixed id 9001 makes each new incoming call replace the previous call
            // notification.
            nm.notify(9001, n);
        } catch (Exception ignored) {}
    }
}
