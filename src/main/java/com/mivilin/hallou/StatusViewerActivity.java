/*
 * Shows one owner's active statuses in time order, each for a fixed span, then closes. onCreate
 * loads and filters the statuses; show renders the current one and starts a Handler tick every 100
 * ms. The tick adds 2 to the progress bar and moves to the next status when it reaches 100, so
 * each status stays about 5 seconds. The screen finishes when there is nothing to show, when the
 * last status ends, or when Close is tapped.
 */
package com.mivilin.hallou;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Visionneuse de statuts : un utilisateur à la fois, avance automatique. */
public class StatusViewerActivity extends AppCompatActivity {
    /**
     * Filled and sorted once in onCreate and not changed afterwards.
     */
    private List<Db.Status> items = new ArrayList<>();
    /**
     * index points into items; progress runs 0–100 for the current status.
     */
    private int index = 0, progress = 0;
    /**
     * Main-looper handler, so tick runs on the UI thread and can update views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick;

    private TextView owner, time, text, footer;
    private ImageView image;
    private ProgressBar bar;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_status_viewer);
        owner = findViewById(R.id.owner); time = findViewById(R.id.time);
        text = findViewById(R.id.text); image = findViewById(R.id.image);
        bar = findViewById(R.id.progress); footer = findViewById(R.id.footer);

        String ownerNumber = getIntent().getStringExtra("ownerNumber");
        String ownerName = getIntent().getStringExtra("ownerName");

        long now = System.currentTimeMillis();
        // A missing ownerNumber extra matches nothing, so the list stays empty and the screen
        // closes.
        for (Db.Status s : App.I.db.activeStatuses(now)) if (s.ownerNumber.equals(ownerNumber)) items.add(s);
        // Oldest status first.
        Collections.sort(items, (a, c) -> Long.compare(a.ts, c.ts));
        // Returns before tick is created, so no timer ever starts.
        if (items.isEmpty()) { finish(); return; }

        owner.setText(ownerName != null ? ownerName : ownerNumber);
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        tick = new Runnable() {
            @Override public void run() {
                // 50 ticks of 100 ms reach 100, about 5 seconds per status.
                progress += 2;
                bar.setProgress(progress);
                if (progress >= 100) {
                    index++;
                    if (index >= items.size()) { handler.removeCallbacks(tick); finish(); return; }
                    // show() resets progress and posts the next tick itself, so none is posted
                    // here.
                    show();
                } else handler.postDelayed(this, 100);
            }
        };
        show();
    }

    private void show() {
        Db.Status s = items.get(index);
        progress = 0; bar.setProgress(0);
        time.setText(Ui.fullTime(s.ts) + " · " + (index + 1) + "/" + items.size());
        // Only an image kind with a file path shows a picture; anything else shows text, with a
        // null body as empty.
        if ("image".equals(s.kind) && s.filePath != null) {
            image.setVisibility(View.VISIBLE); text.setVisibility(View.GONE);
            image.setImageBitmap(BitmapFactory.decodeFile(s.filePath));
        } else {
            image.setVisibility(View.GONE); text.setVisibility(View.VISIBLE);
            text.setText(s.body == null ? "" : s.body);
        }
        // Marks the status seen only the first time it is shown.
        if (s.seen == 0) App.I.db.markStatusSeen(s.id);
        // Clearing pending ticks first keeps a single tick chain running, so progress does not
        // advance twice as fast.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 100);
    }

    /**
     * Stops pending ticks so none fires after the activity is destroyed.
     */
    @Override protected void onDestroy() { super.onDestroy(); handler.removeCallbacks(tick); }
}
