/*
 * Shows the pattern grid over a locked app and compares each finished drawing from PatternView
 * with the pattern stored through LockUtils. A match sets the static
 * AppOpenListenerService.appUnlocked flag and closes this screen. A mismatch only changes the
 * prompt, so the user can draw again at once.
 */
package com.gardatix.chocolate.applock.activity.lock;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.nm.premium.R;

import lock.app.core.common.util.AppPreferences;
import lock.app.core.common.util.LockUtils;

/**
 * Covers a locked app until the stored pattern is drawn. Back goes to the home screen, never into
 * the locked app.
 */
public class FingerPatternActivity extends AppCompatActivity implements PatternView.OnPatternListener {

    private TextView prompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern);
        prompt = findViewById(R.id.pattern_prompt);
        ((PatternView) findViewById(R.id.pattern_view)).listener = this;
    }

    @Override
    public void onPattern(String pattern) {
        // PatternView always hands on a non-null string, and a tap that touches no dot arrives as
        // "", which fails the comparison like any other wrong drawing.
        if (pattern.equals(LockUtils.getPattern(AppPreferences.getInstance(this)))) {
            AppOpenListenerService.appUnlocked = true;
            finish();
        } else {
            prompt.setText(R.string.wrong_entry);
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same helper as the PIN screen, so this screen closes without appUnlocked being
        // set.
        FingerPinActivity.goHome(this);
    }
}
