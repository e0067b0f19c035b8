/*
 * Reads a new PIN from two fields when done is pressed. It saves the PIN through LockUtils only
 * when the first field is non-empty and the second repeats it exactly. Otherwise an error appears
 * on the field at fault, and both fields keep their text for correction.
 */
package com.gardatix.chocolate.applock.activity.lock;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatix.chocolate.nm.premium.R;

import lock.app.core.common.util.AppPreferences;
import lock.app.core.common.util.LockUtils;

/**
 * Takes the new PIN twice. A non-empty PIN typed the same both times is stored and the screen
 * finishes with RESULT_OK; Back finishes without it.
 */
public class SetupPinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_pin);
        final EditText pinEntry = findViewById(R.id.pin_entry);
        final EditText pinConfirm = findViewById(R.id.pin_confirm);
        findViewById(R.id.pin_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinEntry.getText().toString();
                // The empty check comes first, so two empty fields never pass as a match.
                if (pin.isEmpty()) {
                    pinEntry.setError(getString(R.string.empty_entry));
                } else if (!pin.equals(pinConfirm.getText().toString())) {
                    // The mismatch error goes on the confirmation field, leaving the first entry
                    // standing as the reference.
                    pinConfirm.setError(getString(R.string.entries_differ));
                } else {
                    // Only this path sets RESULT_OK, so the caller can tell a stored PIN from an
                    // abandoned setup.
                    LockUtils.setPin(AppPreferences.getInstance(SetupPinActivity.this), pin);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
