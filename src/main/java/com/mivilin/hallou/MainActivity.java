/*
 * Main screen activity with four tabs (chats, statuses, calls, channels), each backed by a
 * RecyclerView, an in-memory list and an adapter that reads that list directly. setTab switches
 * which list is visible and calls refresh, which reloads only the current tab's list from the
 * local Db, the prefs store or the server. The shared field tab drives refresh, the search watcher
 * and onFab, and background channel results are dropped once the user has left that tab. Network
 * work runs on plain threads and posts results back with runOnUiThread. A REFRESH broadcast,
 * registered between onStart and onStop, and every onResume reload the current tab.
 */
package com.mivilin.hallou;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivilin.hallou.crypto.HallouCrypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Accueil d'Hallou : 4 onglets (Discussions, Statuts, Appels, Canaux) + réglages. */
public class MainActivity extends AppCompatActivity {
    /**
     * Current tab index: 0 chats, 1 statuses, 2 calls, 3 channels. refresh and onFab treat any
     * value other than 0 to 2 as channels.
     */
    private int tab = 0;
    private RecyclerView chatsList, statusList, callsList, channelsList;
    private LinearLayout emptyView;
    private TextView emptyTitle, emptyText, subtitle;
    private Button emptyAction;
    private ImageButton fab;
    private EditText searchInput;
    private BroadcastReceiver refreshReceiver;
    private final List<Db.Chat> chats = new ArrayList<>();
    /**
     * The adapter casts each slot back by position, so the order written in loadStatuses and the
     * casts in StatusAdapter must stay in step.
     */
    private final List<Object[]> statusRows = new ArrayList<>(); // number,name,count,seen,ts
    private final List<Db.CallRec> calls = new ArrayList<>();
    private final List<JSONObject> channels = new ArrayList<>();
    private ChatAdapter chatAdapter; private StatusAdapter statusAdapter; private CallAdapter callAdapter; private ChannelAdapter channelAdapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        // The login check runs before any view lookup and returns early, so for a logged-out user
        // no list, adapter or receiver is set up and the activity closes after opening the auth
        // screen.
        if (!App.I.loggedIn()) { startActivity(new Intent(this, AuthActivity.class)); finish(); return; }

        chatsList = findViewById(R.id.chatsList); statusList = findViewById(R.id.statusList);
        callsList = findViewById(R.id.callsList); channelsList = findViewById(R.id.channelsList);
        emptyView = findViewById(R.id.emptyView); emptyTitle = findViewById(R.id.emptyTitle);
        emptyText = findViewById(R.id.emptyText); emptyAction = findViewById(R.id.emptyAction);
        fab = findViewById(R.id.fab); searchInput = findViewById(R.id.searchInput); subtitle = findViewById(R.id.subtitle);

        // All four lists get the same vertical linear layout and are allowed to change size as
        // their data changes.
        for (RecyclerView r : new RecyclerView[]{chatsList, statusList, callsList, channelsList}) {
            r.setLayoutManager(new LinearLayoutManager(this)); r.setHasFixedSize(false);
        }
        chatAdapter = new ChatAdapter(); chatsList.setAdapter(chatAdapter);
        statusAdapter = new StatusAdapter(); statusList.setAdapter(statusAdapter);
        callAdapter = new CallAdapter(); callsList.setAdapter(callAdapter);
        channelAdapter = new ChannelAdapter(); channelsList.setAdapter(channelAdapter);

        BottomNavigationView nav = findViewById(R.id.bottomNav);
        // The first three menu ids map to tabs 0 to 2 and any other id falls through to channels.
        // Returning true makes the navigation bar show the item as selected.
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_chats) setTab(0);
            else if (id == R.id.nav_status) setTab(1);
            else if (id == R.id.nav_calls) setTab(2);
            else setTab(3);
            return true;
        });

        fab.setOnClickListener(v -> onFab());
        // The empty-state button and the floating button share onFab, so what they do depends on
        // the current tab.
        emptyAction.setOnClickListener(v -> onFab());
        findViewById(R.id.btnSettings).setOnClickListener(v ->
            startActivity(new Intent(this, SettingsActivity.class)));

        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int c,int d){}
            // The search box only exists visibly on the chats tab. Each keystroke reloads chats,
            // and loadChats reads the current text as its filter.
            public void onTextChanged(CharSequence s,int a,int c,int d){ if (tab==0) loadChats(); }
            public void afterTextChanged(Editable s){}
        });

        // The notification permission is only requested at runtime from API 33, and only when it
        // is not already granted.
        if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 55);

        // The receiver is only created here and is registered in onStart. On each broadcast it
        // reloads whichever tab is showing.
        SyncService.start(this);
        refreshReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { refresh(); }
        };
        // Selecting tab 0 also performs the first load, because setTab ends with refresh.
        setTab(0);
    }

    @Override protected void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter(SyncService.ACTION_REFRESH);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver the
        // broadcast to it. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(refreshReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(refreshReceiver, f);
    }
    @Override protected void onStop() {
        super.onStop();
        // unregisterReceiver throws if the receiver is not currently registered. The catch
        // swallows that case.
        try { unregisterReceiver(refreshReceiver); } catch (Exception ignored) {}
    }
    /**
     * Reloads the current tab each time the screen returns to the front, for example after leaving
     * a chat or a call. It is skipped when the user is logged out.
     */
    @Override protected void onResume() { super.onResume(); if (App.I.loggedIn()) refresh(); }

    /**
     * t must be 0 to 3, since it indexes the four subtitles. Lists get their visibility here
     * first. The loaders called by refresh may then hide a list again and show the empty view
     * instead.
     */
    private void setTab(int t) {
        tab = t;
        chatsList.setVisibility(t == 0 ? View.VISIBLE : View.GONE);
        statusList.setVisibility(t == 1 ? View.VISIBLE : View.GONE);
        callsList.setVisibility(t == 2 ? View.VISIBLE : View.GONE);
        channelsList.setVisibility(t == 3 ? View.VISIBLE : View.GONE);
        searchInput.setVisibility(t == 0 ? View.VISIBLE : View.GONE);
        String[] sub = {"Parle. Ça s'efface.", "Statuts — 24 h puis disparus",
            "Appels chiffrés de bout en bout", "Canaux — diffusion chiffrée"};
        subtitle.setText(sub[t]);
        refresh();
    }

    private void refresh() {
        if (tab == 0) loadChats(); else if (tab == 1) loadStatuses();
        else if (tab == 2) loadCalls(); else loadChannels();
    }

    /**
     * With show false, only the container is hidden and the old texts stay. A null action hides
     * the button. Callers pass a label only when the list is empty.
     */
    private void showEmpty(boolean show, String title, String text, String action) {
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            emptyTitle.setText(title); emptyText.setText(text);
            emptyAction.setVisibility(action == null ? View.GONE : View.VISIBLE);
            if (action != null) emptyAction.setText(action);
        }
    }

    // ── Discussions ──
    private void loadChats() {
        // The first argument restricts results to direct and group chats, so channels never appear
        // here. The second is the raw search text. The list is replaced wholesale, which is why
        // the adapter is notified with a full change.
        chats.clear(); chats.addAll(App.I.db.listChats("type IN ('direct','group')", searchInput.getText().toString()));
        chatAdapter.notifyDataSetChanged();
        boolean empty = chats.isEmpty();
        showEmpty(empty, "Aucune discussion", "Tes messages sont chiffrés sur ton téléphone et effacés du serveur dès leur réception. Touche + pour commencer.", empty ? "Nouvelle discussion" : null);
        // An empty result hides the list so only the empty-state panel is visible.
        chatsList.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
    /**
     * Binds rows straight from the chats field, so any change to that list needs a notify call
     * afterwards.
     */
    private class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.H> {
        @Override public H onCreateViewHolder(ViewGroup p, int t) { return new H(LayoutInflater.from(p.getContext()).inflate(R.layout.item_chat, p, false)); }
        @Override public void onBindViewHolder(H h, int i) {
            Db.Chat c = chats.get(i);
            h.name.setText(c.name);
            // A null or empty last message shows a placeholder. A lastTs of 0 leaves the time
            // blank rather than formatting a zero timestamp.
            h.last.setText(c.lastMsg == null || c.lastMsg.isEmpty() ? "Discussion chiffrée" : c.lastMsg);
            h.time.setText(c.lastTs == 0 ? "" : Ui.time(c.lastTs));
            h.avatarText.setText(Ui.initial(c.name));
            // Only type "group" gets the gold avatar. Every other type gets the emerald one.
            // c.type must be non-null here.
            if (c.type.equals("group")) { h.avatar.setBackgroundResource(R.drawable.bg_circle_gold); h.avatarText.setTextColor(Ui.color("#1A1200")); }
            else { h.avatar.setBackgroundResource(R.drawable.bg_circle_emerald); h.avatarText.setTextColor(Ui.color("#04120A")); }
            if (c.unread > 0) { h.unread.setVisibility(View.VISIBLE); h.unread.setText(String.valueOf(c.unread)); }
            else h.unread.setVisibility(View.GONE);
            // Opens the conversation with its id, type and title. A null peer is sent as an empty
            // string so the extra is always present.
            h.itemView.setOnClickListener(v -> {
                Intent it = new Intent(MainActivity.this, ChatActivity.class)
                    .putExtra("chatId", c.id).putExtra("type", c.type)
                    .putExtra("title", c.name).putExtra("peer", c.peer == null ? "" : c.peer);
                startActivity(it);
            });
        }
        @Override public int getItemCount() { return chats.size(); }
        /**
         * Holds the row's views so each bind does not repeat findViewById.
         */
        class H extends RecyclerView.ViewHolder { TextView name,last,time,unread,avatarText; View avatar;
            H(View v){super(v);name=v.findViewById(R.id.name);last=v.findViewById(R.id.last);time=v.findViewById(R.id.time);
                unread=v.findViewById(R.id.unread);avatar=v.findViewById(R.id.avatar);avatarText=v.findViewById(R.id.avatarText);}}
    }

    // ── Statuts ──
    private void loadStatuses() {
        // Only statuses still active at the current time are listed. Statuses from other owners
        // are grouped by owner number, and the LinkedHashMap keeps owners in the order the query
        // first returned them. The user's own statuses are shown separately in adapter row 0.
        statusRows.clear();
        List<Db.Status> all = App.I.db.activeStatuses(System.currentTimeMillis());
        // grouper par propriétaire, exclure son propre statut (géré à part)
        Map<String, List<Db.Status>> map = new LinkedHashMap<>();
        List<Db.Status> mine = new ArrayList<>();
        for (Db.Status s : all) {
            if (s.ownerNumber.equals(App.I.number())) mine.add(s);
            else map.computeIfAbsent(s.ownerNumber, k -> new ArrayList<>()).add(s);
        }
        for (Map.Entry<String, List<Db.Status>> e : map.entrySet()) {
            // An owner counts as seen only if every one of their statuses has seen != 0. For
            // example, flags 1, 0, 1 give false, and the row shows the new badge.
            boolean seen = true; for (Db.Status s : e.getValue()) if (s.seen == 0) { seen = false; break; }
            // The name and timestamp shown come from the owner's first status in query order. The
            // count is the size of the group.
            statusRows.add(new Object[]{e.getKey(), e.getValue().get(0).ownerName, e.getValue().size(), seen, e.getValue().get(0).ts});
        }
        statusAdapter.notifyDataSetChanged();
        // The list is always shown and the empty view hidden, because row 0 for the user's own
        // status is always present even with no rows.
        statusList.setVisibility(View.VISIBLE); emptyView.setVisibility(View.GONE);
    }
    /**
     * The text option opens a second dialog whose input goes to publishTextStatus. The photo
     * option opens a picker under request code 302, which onActivityResult handles.
     */
    private void publishStatusDialog() {
        new AlertDialog.Builder(this, R.style.Theme_Hallou)
            .setTitle("Publier un statut (24 h)")
            .setItems(new String[]{"Statut texte", "Statut photo"}, (d, w) -> {
                if (w == 0) {
                    EditText e = new EditText(this); e.setHint("Écris ton statut…");
                    e.setTextColor(Ui.color("#EEF5F0")); e.setBackgroundResource(R.drawable.bg_input); e.setPadding(30,24,30,24);
                    new AlertDialog.Builder(this, R.style.Theme_Hallou).setTitle("Statut texte").setView(e)
                        .setPositiveButton("Publier", (dd, ww) -> publishTextStatus(e.getText().toString().trim()))
                        .setNegativeButton("Annuler", null).show();
                } else {
                    Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("image/*"); it.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(it, "Choisir une photo"), 302);
                }
            }).show();
    }
    /**
     * Recipients are the keys of the JSON object stored under "pins". If parsing fails, the keys
     * read so far are returned, possibly none.
     */
    private List<String> statusContacts() {
        List<String> list = new ArrayList<>();
        try { JSONObject pins = new JSONObject(App.I.prefs.get("pins", "{}"));
            Iterator<String> it = pins.keys(); while (it.hasNext()) list.add(it.next()); } catch (Exception ignored) {}
        return list;
    }
    private void publishTextStatus(String text) {
        // Input is already trimmed, so a blank status returns without any feedback.
        if (text.isEmpty()) return;
        Toast.makeText(this, "Publication chiffrée du statut…", Toast.LENGTH_SHORT).show();
        // On a worker thread, the server first issues the status id, then the payload is sent to
        // each contact, and finally the status is stored locally. A failed send to one contact is
        // ignored so the rest still receive it.
        new Thread(() -> {
            try {
                // If this call fails, the catch shows the error and nothing is sent or stored.
                String statusId = Api.postStatus(App.I.token(), "text").getString("statusId");
                long ts = System.currentTimeMillis();
                JSONObject payload = new JSONObject().put("t", "status").put("statusId", statusId)
                    .put("kind", "text").put("text", text).put("ts", ts);
                for (String c : statusContacts()) { try { Sender.sendDirect(c, "status", payload); } catch (Exception ignored) {} }
                Db.Status st = new Db.Status(); st.id = statusId; st.ownerNumber = App.I.number(); st.ownerName = App.I.name();
                // Expiry is 24 hours after ts. For example, ts = 1000 gives 1000 + 86,400,000 =
                // 86,401,000.
                st.kind = "text"; st.body = text; st.ts = ts; st.expires = ts + 24*3600_000L;
                App.I.db.putStatus(st);
                // Back on the UI thread, refresh reloads whichever tab is current at that moment.
                runOnUiThread(() -> { Toast.makeText(this, "Statut publié pour 24 h", Toast.LENGTH_SHORT).show(); refresh(); });
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Statut non publié : " + e.getMessage(), Toast.LENGTH_LONG).show()); }
        }).start();
    }
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful pick for request 302 with a content Uri is published. A cancelled pick
        // does nothing.
        if (req == 302 && res == RESULT_OK && data != null && data.getData() != null) publishPhotoStatus(data.getData());
    }
    private void publishPhotoStatus(Uri uri) {
        Toast.makeText(this, "Envoi de la photo de statut…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // The whole image is read into memory and encrypted with a new MediaKey, and only
                // the encrypted bytes are uploaded. The key and nonce, in base64, travel only in
                // the payload sent to each contact.
                byte[] data = readUri(uri);
                HallouCrypto.MediaKey mk = new HallouCrypto.MediaKey();
                byte[] blob = mk.encrypt(data);
                String blobId = Api.uploadBlob(App.I.token(), blob);
                String statusId = Api.postStatus(App.I.token(), "image").getString("statusId");
                long ts = System.currentTimeMillis();
                JSONObject payload = new JSONObject().put("t", "status").put("statusId", statusId)
                    .put("kind", "image").put("blob", blobId).put("k", mk.keyB64()).put("n", mk.nonceB64())
                    .put("name", "statut.jpg").put("text", "").put("ts", ts);
                for (String c : statusContacts()) { try { Sender.sendDirect(c, "status", payload); } catch (Exception ignored) {} }
                // The unencrypted image is kept under files/media as status_<id>.jpg, and its path
                // goes into the local status so it can be shown without downloading the blob.
                File dir = new File(getFilesDir(), "media"); dir.mkdirs();
                File f = new File(dir, "status_" + statusId + ".jpg");
                try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(data); }
                Db.Status st = new Db.Status(); st.id = statusId; st.ownerNumber = App.I.number(); st.ownerName = App.I.name();
                st.kind = "image"; st.filePath = f.getAbsolutePath(); st.ts = ts; st.expires = ts + 24*3600_000L;
                App.I.db.putStatus(st);
                runOnUiThread(() -> { Toast.makeText(this, "Statut photo publié (24 h)", Toast.LENGTH_SHORT).show(); refresh(); });
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Photo non publiée : " + e.getMessage(), Toast.LENGTH_LONG).show()); }
        }).start();
    }
    /**
     * Copies the stream in 16 KiB chunks until read returns -1 or 0.
     */
    private byte[] readUri(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toByteArray();
        }
    }
    /**
     * Position 0 is always the user's own status. Position i >= 1 maps to statusRows[i - 1], which
     * is why the item count is the number of rows plus one.
     */
    private class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.H> {
        @Override public H onCreateViewHolder(ViewGroup p, int t) { return new H(LayoutInflater.from(p.getContext()).inflate(R.layout.item_status, p, false)); }
        @Override public void onBindViewHolder(H h, int i) {
            if (i == 0) {
                // mon statut
                List<Db.Status> all = App.I.db.activeStatuses(System.currentTimeMillis());
                int cnt = 0; boolean seen = true;
                for (Db.Status s : all) if (s.ownerNumber.equals(App.I.number())) { cnt++; if (s.seen == 0) seen = false; }
                h.name.setText("Mon statut");
                h.avatarText.setText(Ui.initial(App.I.name()));
                h.meta.setText(cnt == 0 ? "Touchez pour publier un statut (24 h)" : cnt + " statut(s) actif(s) · " + (seen ? "vu" : "non vu"));
                h.badge.setText("PUBLIER"); h.badge.setTextColor(Ui.color("#E9B44C"));
                final int count = cnt;
                h.itemView.setOnClickListener(v -> {
                    // Tapping opens the viewer when at least one own status is active and
                    // otherwise opens the publish dialog. A long press always opens the publish
                    // dialog.
                    if (count > 0) startActivity(new Intent(MainActivity.this, StatusViewerActivity.class)
                        .putExtra("ownerNumber", App.I.number()).putExtra("ownerName", "Mon statut"));
                    else publishStatusDialog();
                });
                h.itemView.setOnLongClickListener(v -> { publishStatusDialog(); return true; });
                return;
            }
            // Slot casts follow the layout written in loadStatuses: 0 number, 1 name, 2 count, 3
            // seen, 4 timestamp.
            Object[] row = statusRows.get(i - 1);
            String name = (String) row[1]; h.name.setText(name); h.avatarText.setText(Ui.initial(name));
            h.meta.setText(Ui.time((long) row[4]) + " · " + row[2] + " statut(s)");
            boolean seen = (boolean) row[3];
            h.badge.setText(seen ? "VU" : "NOUVEAU");
            h.badge.setTextColor(Ui.color(seen ? "#8FA99D" : "#16B877"));
            h.itemView.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, StatusViewerActivity.class)
                .putExtra("ownerNumber", (String) row[0]).putExtra("ownerName", name)));
        }
        @Override public int getItemCount() { return statusRows.size() + 1; }
        class H extends RecyclerView.ViewHolder { TextView name,meta,badge,avatarText;
            H(View v){super(v);name=v.findViewById(R.id.name);meta=v.findViewById(R.id.meta);badge=v.findViewById(R.id.badge);avatarText=v.findViewById(R.id.avatarText);}}
    }

    // ── Appels ──
    private void loadCalls() {
        // Every call record is reloaded, with no filter.
        calls.clear(); calls.addAll(App.I.db.listCalls()); callAdapter.notifyDataSetChanged();
        boolean empty = calls.isEmpty();
        showEmpty(empty, "Aucun appel", "Appels audio et vidéo chiffrés de bout en bout, relayés sans écoute possible.", empty ? "Appeler un contact" : null);
        callsList.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
    private void callDialog() {
        // Both buttons strip every non-digit before calling. For example, "+12 (345) 678-90"
        // becomes "1234567890".
        final EditText e = new EditText(this); e.setHint("Numéro à appeler (ex. 22670…)"); e.setInputType(InputType.TYPE_CLASS_PHONE);
        e.setTextColor(Ui.color("#EEF5F0"));
        new AlertDialog.Builder(this, R.style.Theme_Hallou).setTitle("Nouvel appel chiffré").setView(e)
            .setPositiveButton("Appel audio", (d,w) -> startCall(e.getText().toString().replaceAll("[^0-9]", ""), false))
            .setNeutralButton("Appel vidéo", (d,w) -> startCall(e.getText().toString().replaceAll("[^0-9]", ""), true))
            .setNegativeButton("Annuler", null).show();
    }
    private void startCall(String num, boolean video) {
        // Numbers under 8 digits are rejected, so "1234567" fails. The display name comes from an
        // existing direct chat keyed "d_" plus the number and falls back to the digits.
        if (num.length() < 8) { Toast.makeText(this, "Numéro invalide", Toast.LENGTH_SHORT).show(); return; }
        Db.Chat c = App.I.db.getChat("d_" + num);
        String name = c != null ? c.name : num;
        startActivity(new Intent(this, CallActivity.class).putExtra("to", num).putExtra("name", name).putExtra("video", video));
    }
    private class CallAdapter extends RecyclerView.Adapter<CallAdapter.H> {
        @Override public H onCreateViewHolder(ViewGroup p, int t) { return new H(LayoutInflater.from(p.getContext()).inflate(R.layout.item_call, p, false)); }
        @Override public void onBindViewHolder(H h, int i) {
            Db.CallRec c = calls.get(i);
            h.name.setText(c.name != null && !c.name.isEmpty() ? c.name : c.number);
            // Any direction value other than "sortant" is shown as incoming.
            String dir = "sortant".equals(c.direction) ? "↗ Sortant" : "↙ Entrant";
            h.meta.setText((c.video == 1 ? "Vidéo · " : "Audio · ") + dir + " · " + Ui.time(c.ts)
                + (c.duration > 0 ? " · " + (c.duration / 60) + "m" + (c.duration % 60) + "s" : ""));
            h.icon.setImageResource(c.video == 1 ? R.drawable.ic_video : R.drawable.ic_call);
            // The row button always starts an audio call, whatever the record's video flag. The
            // stored name is passed as is, even when empty.
            h.callBtn.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, CallActivity.class)
                .putExtra("to", c.number).putExtra("name", c.name).putExtra("video", false)));
        }
        @Override public int getItemCount() { return calls.size(); }
        class H extends RecyclerView.ViewHolder { TextView name,meta; ImageView icon; ImageButton callBtn;
            H(View v){super(v);name=v.findViewById(R.id.name);meta=v.findViewById(R.id.meta);icon=v.findViewById(R.id.icon);callBtn=v.findViewById(R.id.callBtn);}}
    }

    // ── Canaux ──
    private void loadChannels() {
        // Loading has two phases. Channels saved in prefs appear at once, keeping only entries
        // whose key has arrived. A background request then merges in the server's list.
        channels.clear();
        try { JSONObject loc = new JSONObject(App.I.prefs.get("channels", "{}")); Iterator<String> it = loc.keys();
            while (it.hasNext()) { String id = it.next(); JSONObject o = loc.getJSONObject(id);
                if (o.optString("key", "").isEmpty()) continue; // n'afficher que les canaux dont la clé est reçue
                JSONObject e = new JSONObject(); e.put("id", id); e.put("name", o.optString("name", id));
                // Local entries have no subscriber count, so they show 0, and they are marked
                // subscribed, which makes their button open the channel.
                e.put("description", o.optString("description", "")); e.put("subscribers", 0);
                e.put("subscribed", true); e.put("isOwner", o.optBoolean("isOwner", false)); channels.add(e); }
        } catch (Exception ignored) {}
        channelAdapter.notifyDataSetChanged();
        // The worker merges a copy, since a later refresh may refill the list meanwhile.
        List<JSONObject> local = new ArrayList<>(channels);
        new Thread(() -> {
            try {
                JSONArray arr = Api.channels(App.I.token());
                List<JSONObject> found = new ArrayList<>(); Set<String> seen = new HashSet<>();
                for (int i = 0; arr != null && i < arr.length(); i++) { JSONObject o = arr.getJSONObject(i);
                    // Server entries flagged isOwner are skipped. The user's own channels can only
                    // come from the local list. Server entries come first, then local ones whose
                    // id the server did not return. For example, server A, B plus local B, C give
                    // A, B (server copy), C.
                    if (o.optBoolean("isOwner")) continue; seen.add(o.getString("id")); found.add(o); }
                for (JSONObject c : local) if (!seen.contains(c.getString("id"))) found.add(c);
                // If the user has left the channels tab by the time the result arrives, it is
                // dropped. This keeps the list and empty view of another tab from being
                // overwritten.
                runOnUiThread(() -> { if (tab != 3) return; channels.clear(); channels.addAll(found); channelAdapter.notifyDataSetChanged();
                    boolean empty = channels.isEmpty();
                    showEmpty(empty, "Aucun canal", "Suis des canaux d'information ou crée le tien : chaque publication est chiffrée pour ses abonnés.", empty ? "Créer un canal" : null);
                    channelsList.setVisibility(empty ? View.GONE : View.VISIBLE); });
            } catch (Exception e) { runOnUiThread(() -> { if (tab != 3) return;
                boolean empty = channels.isEmpty();
                showEmpty(empty, "Aucun canal", "Serveur injoignable : " + e.getMessage(), empty ? "Créer un canal" : null); }); }
        }).start();
    }
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.H> {
        @Override public H onCreateViewHolder(ViewGroup p, int t) { return new H(LayoutInflater.from(p.getContext()).inflate(R.layout.item_channel, p, false)); }
        @Override public void onBindViewHolder(H h, int i) {
            // Any JSON error while binding is swallowed, leaving the row as it was.
            try {
                JSONObject c = channels.get(i); String id = c.getString("id"); boolean owner = c.optBoolean("isOwner");
                // Owners count as subscribed. The button reads publish for owners, open for
                // subscribers and subscribe otherwise.
                boolean sub = c.optBoolean("subscribed") || owner;
                h.name.setText(c.optString("name")); h.desc.setText(c.optString("description", ""));
                h.meta.setText((owner ? "Mon canal" : c.optString("ownerName", c.optString("ownerNumber", ""))) + " · " + c.optInt("subscribers", 0) + " abonné(s)");
                h.subBtn.setText(owner ? "PUBLIER" : sub ? "OUVRIR" : "S'ABONNER");
                h.subBtn.setOnClickListener(v -> {
                    // Subscribing only calls the server and shows a toast. The row keeps its
                    // subscribe label until the channels are loaded again.
                    if (!owner && !sub) {
                        Toast.makeText(MainActivity.this, "Abonnement au canal…", Toast.LENGTH_SHORT).show();
                        new Thread(() -> { try { Api.subscribeChannel(App.I.token(), id);
                            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Abonné — la clé chiffrée du canal va arriver", Toast.LENGTH_SHORT).show()); }
                            catch (Exception ex) { runOnUiThread(() -> Toast.makeText(MainActivity.this, "Échec : " + ex.getMessage(), Toast.LENGTH_LONG).show()); } }).start();
                    } else {
                        // Owners and subscribers open the channel in the chat screen with type
                        // "channel" and an empty peer.
                        startActivity(new Intent(MainActivity.this, ChatActivity.class)
                            .putExtra("chatId", id).putExtra("type", "channel").putExtra("title", c.optString("name")).putExtra("peer", ""));
                    }
                });
            } catch (Exception ignored) {}
        }
        @Override public int getItemCount() { return channels.size(); }
        class H extends RecyclerView.ViewHolder { TextView name,desc,meta; Button subBtn;
            H(View v){super(v);name=v.findViewById(R.id.name);desc=v.findViewById(R.id.desc);meta=v.findViewById(R.id.meta);subBtn=v.findViewById(R.id.subBtn);}}
    }

    /**
     * Tab 0 asks between a direct chat and a group, tab 1 publishes a status, tab 2 starts a call,
     * and any other tab creates a channel.
     */
    private void onFab() {
        if (tab == 0) {
            new AlertDialog.Builder(this, R.style.Theme_Hallou)
                .setTitle("Commencer").setItems(new String[]{"Nouvelle discussion (1 à 1)", "Nouveau groupe"}, (d, w) -> {
                    if (w == 0) newChatDialog(); else newGroupDialog();
                }).show();
        } else if (tab == 1) publishStatusDialog();
        else if (tab == 2) callDialog();
        else newChannelDialog();
    }
    private void newChatDialog() {
        final EditText input = new EditText(this); input.setHint("Numéro du contact (ex. 22670…)");
        input.setInputType(InputType.TYPE_CLASS_PHONE); input.setTextColor(Ui.color("#EEF5F0"));
        input.setBackgroundResource(R.drawable.bg_input); input.setPadding(30,24,30,24);
        new AlertDialog.Builder(this, R.style.Theme_Hallou).setTitle("Nouvelle discussion chiffrée").setView(input)
            .setPositiveButton("Ouvrir", (d, w) -> {
                // Direct chats are keyed "d_" plus the digits, so "22670112233" opens chat
                // "d_22670112233". The title is the stored chat name or "+" plus the digits.
                String num = input.getText().toString().replaceAll("[^0-9]", "");
                if (num.length() < 8) { Toast.makeText(this, "Numéro invalide", Toast.LENGTH_SHORT).show(); return; }
                Db.Chat c = App.I.db.getChat("d_" + num);
                String title = c != null ? c.name : "+" + num;
                startActivity(new Intent(this, ChatActivity.class).putExtra("chatId", "d_" + num).putExtra("type", "direct").putExtra("title", title).putExtra("peer", num));
            }).setNegativeButton("Annuler", null).show();
    }
    private void newGroupDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_form, null);
        EditText name = v.findViewById(R.id.input1), members = v.findViewById(R.id.input2); TextView help = v.findViewById(R.id.help);
        name.setHint("Nom du groupe"); members.setHint("Numéros des membres séparés par une virgule");
        help.setText("La clé du groupe est distribuée chiffrée à chaque membre. Le serveur ne voit aucun contenu.");
        new AlertDialog.Builder(this, R.style.Theme_Hallou).setTitle("Nouveau groupe chiffré").setView(v)
            .setPositiveButton("Créer", (d, w) -> {
                String n = name.getText().toString().trim();
                // Only digits and commas are kept. Entries under 8 digits are dropped, so
                // "22670112233, 12" keeps one member. The array can end up empty even though the
                // field was not.
                String mem = members.getText().toString().replaceAll("[^0-9,]", "");
                if (n.isEmpty() || mem.isEmpty()) { Toast.makeText(this, "Nom et membres obligatoires", Toast.LENGTH_SHORT).show(); return; }
                JSONArray arr = new JSONArray(); for (String m : mem.split(",")) if (m.length() >= 8) arr.put(m);
                Toast.makeText(this, "Création du groupe…", Toast.LENGTH_SHORT).show();
                new Thread(() -> {
                    try {
                        // The server creates the group and returns its id and member list. The
                        // group key is created locally, seeded with a random int from 1 to 100000.
                        JSONObject res = Api.createGroup(App.I.token(), n, arr).getJSONObject("group");
                        String gid = res.getString("id");
                        HallouCrypto.GroupKey k = HallouCrypto.GroupKey.create(new Random().nextInt(100000) + 1);
                        JSONObject gobj = new JSONObject(); gobj.put("name", n); gobj.put("members", res.getJSONArray("members"));
                        gobj.put("ownerNumber", App.I.number()); gobj.put("key", k.serialize()); gobj.put("isOwner", true);
                        // The group record, including its serialized key, is stored before the
                        // chat entry is created. The key is then sent to each returned member
                        // except the user, and any single failure is ignored.
                        App.I.crypto.putGroup(gid, gobj);
                        App.I.db.ensureChat(gid, "group", null, n);
                        JSONArray members2 = res.getJSONArray("members");
                        for (int i = 0; i < members2.length(); i++) {
                            String num = members2.getJSONObject(i).optString("number");
                            if (!num.isEmpty() && !num.equals(App.I.number())) { try { Sender.sendGroupKey(gid, num); } catch (Exception ignored) {} }
                        }
                        // Once setup is done, the new group chat opens on the UI thread.
                        runOnUiThread(() -> startActivity(new Intent(this, ChatActivity.class).putExtra("chatId", gid).putExtra("type", "group").putExtra("title", n).putExtra("peer", "")));
                    } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Groupe non créé : " + e.getMessage(), Toast.LENGTH_LONG).show()); }
                }).start();
            }).setNegativeButton("Annuler", null).show();
    }
    private void newChannelDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_form, null);
        EditText name = v.findViewById(R.id.input1), desc = v.findViewById(R.id.input2); TextView help = v.findViewById(R.id.help);
        name.setHint("Nom du canal"); desc.setHint("Description courte (optionnel)");
        help.setText("Un canal diffuse à ses abonnés. Chaque publication est chiffrée avec la clé du canal, envoyée une fois pour tous.");
        new AlertDialog.Builder(this, R.style.Theme_Hallou).setTitle("Créer un canal").setView(v)
            .setPositiveButton("Créer", (d, w) -> {
                // Only the name is required. The description may be empty and is sent as is.
                String n = name.getText().toString().trim(), dsc = desc.getText().toString().trim();
                if (n.isEmpty()) { Toast.makeText(this, "Nom obligatoire", Toast.LENGTH_SHORT).show(); return; }
                new Thread(() -> {
                    try {
                        JSONObject res = Api.createChannel(App.I.token(), n, dsc).getJSONObject("channel");
                        String cid = res.getString("id");
                        // As for groups, the channel key is created locally after the server
                        // returns the id and is stored with the owner flag set.
                        HallouCrypto.GroupKey k = HallouCrypto.GroupKey.create(new Random().nextInt(100000) + 1);
                        JSONObject o = new JSONObject(); o.put("name", n); o.put("description", dsc);
                        o.put("ownerNumber", App.I.number()); o.put("key", k.serialize()); o.put("isOwner", true);
                        App.I.crypto.putChannel(cid, o);
                        App.I.db.ensureChat(cid, "channel", null, n);
                        // The chat gets an initial last message and the current timestamp, so it
                        // has text and a time to show.
                        App.I.db.touchChat(cid, "Canal créé — publie ta première annonce chiffrée", System.currentTimeMillis(), false);
                        // Switching to tab 3 reloads the channels list, which now includes the new
                        // channel.
                        runOnUiThread(() -> { Toast.makeText(this, "Canal créé", Toast.LENGTH_SHORT).show(); setTab(3); });
                    } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Canal non créé : " + e.getMessage(), Toast.LENGTH_LONG).show()); }
                }).start();
            }).setNegativeButton("Annuler", null).show();
    }
}
