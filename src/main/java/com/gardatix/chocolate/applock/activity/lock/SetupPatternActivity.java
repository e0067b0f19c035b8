package com.gardatix.chocolate.applock.activity.lock;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatix.chocolate.nm.premium.R;

import lock.app.core.common.util.AppPreferences;
import lock.app.core.common.util.LockUtils;

/**
 * Takes the new pattern twice. A non-empty pattern drawn the same both times is stored and the
 * screen finishes with RESULT_OK; otherwise it asks for the first drawing again.
 */
public class SetupPatternActivity extends AppCompatActivity implements PatternView.OnPatternListener {

    private TextView prompt;
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern);
        prompt = findViewById(R.id.pattern_prompt);
        ((PatternView) findViewById(R.id.pattern_view)).listener = this;
    }

    @Override
    public void onPattern(String pattern) {
        if (pattern.isEmpty()) {
            prompt.setText(R.string.empty_entry);
        } else if (firstPattern == null) {
            firstPattern = pattern;
            prompt.setText(R.string.draw_pattern_again);
        } else if (!firstPattern.equals(pattern)) {
            firstPattern = null;
            prompt.setText(R.string.entries_differ);
        } else {
            LockUtils.setPattern(AppPreferences.getInstance(this), pattern);
            setResult(RESULT_OK);
            finish();
        }
    }
}
