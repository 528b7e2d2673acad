/*
 * Application subclass created before any activity. onCreate publishes the instance in the static
 * field I, builds Prefs, Db and CryptoManager, and registers two notification channels. Other
 * classes reach this shared state through App.I, and the accessors read the preferences on every
 * call, so values that AuthActivity writes take effect at once.
 */
package com.mivilin.hallou;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/** État global de l'app : préférences, base locale, moteur crypto. */
public class App extends Application {
    /** Serveur Hallou par défaut (modifiable à la connexion). */
    public static final String DEFAULT_SERVER = "https://hallou.example";
    /**
     * Set in onCreate and null before it runs; every other class in the app reaches app state
     * through it.
     */
    public static App I;
    public Prefs prefs;
    public Db db;
    public CryptoManager crypto;
    /** ID du chat actuellement affiché. */
    public static volatile String openChatId = null;
    /** Port UDP par défaut du relais d'appels. */
    public static final int DEFAULT_UDP_PORT = 8811;

    @Override
    public void onCreate() {
        super.onCreate();
        I = this;
        // If Prefs cannot be built, the app fails at startup with a RuntimeException instead of
        // running without stored settings.
        try {
            prefs = new Prefs(this);
        } catch (Exception e) {
            throw new RuntimeException("Keystore indisponible", e);
        }
        db = new Db(this);
        crypto = new CryptoManager(this);

        // canaux de notification destinés aux messages et à la synchro en arrière-plan
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Registering a channel again with the same id does not recreate it; Android only updates
        // its name and description, so this is safe on every launch.
        NotificationChannel msgs = new NotificationChannel("hallou_msgs", "Messages Hallou",
                NotificationManager.IMPORTANCE_HIGH);
        msgs.setDescription("Messages chiffrés reçus");
        nm.createNotificationChannel(msgs);
        NotificationChannel sync = new NotificationChannel("hallou_sync", "Synchronisation",
                NotificationManager.IMPORTANCE_LOW);
        sync.setShowBadge(false);
        nm.createNotificationChannel(sync);
    }

    public String serverUrl() {
        // Trailing slashes are stripped because Api paths begin with "/"; a saved value ending in
        // "//" loses both slashes and yields a single slash when joined.
        String u = prefs.get("serverUrl", DEFAULT_SERVER);
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }
    public int udpPort() { return prefs.getInt("udpPort", DEFAULT_UDP_PORT); }
    /**
     * Null until AuthActivity stores the token returned by verify.
     */
    public String token() { return prefs.get("token", null); }
    public String number() { return prefs.get("number", ""); }
    public String name() { return prefs.get("name", "Moi"); }
    /**
     * Checks only that a token is stored; the server is never asked whether the token is still
     * valid.
     */
    public boolean loggedIn() { return token() != null; }
}
