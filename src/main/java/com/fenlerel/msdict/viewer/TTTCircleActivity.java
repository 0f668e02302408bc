package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * The tap-to-translate circle from Android 8 on, where the service may no longer lay it over other
 * apps: a see-through activity showing the circle for the copied text (extra "ttt-text"). A tap
 * looks the text up as the overlay circle does; left alone it goes after 5 s like the overlay.
 */
public class TTTCircleActivity extends Activity implements View.OnClickListener {
    /**
     * Created with the activity on the main thread, so the finish runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private String selectedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ttt_circle);

        selectedText = getIntent().getStringExtra("ttt-text");

        RelativeLayout circleLayout = findViewById(R.id.pulse_circle);
        ((AnimationDrawable) circleLayout.getBackground()).start();
        circleLayout.setOnClickListener(this);

        // 5000 ms, the same wait as the overlay circle.
        handler.postDelayed(finishRunnable, 5000);
    }

    @Override
    public void onClick(View view) {
        // selectedText is null when the extra is missing, and it is passed on as it is.
        DictionaryManager.getInstance(this).lookupWord(this, selectedText);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending finish so it cannot run after the activity is destroyed.
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
    }
}
