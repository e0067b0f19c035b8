/*
 * Shows a PIN field over a locked app and checks it when the done button is pressed, against the
 * PIN stored through LockUtils. A match sets the static AppOpenListenerService.appUnlocked flag
 * and finishes. A mismatch clears the field and shows an error. The static goHome helper is shared
 * with the pattern screen for Back.
 */
package com.gardatix.chocolate.applock.activity.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.nm.premium.R;

import lock.app.core.common.util.AppPreferences;
import lock.app.core.common.util.LockUtils;

/**
 * Covers a locked app until the stored PIN is entered. Back goes to the home screen, never into
 * the locked app.
 */
public class FingerPinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_pin);
        final EditText pinEntry = findViewById(R.id.pin_entry);
        findViewById(R.id.pin_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pinEntry.getText().toString().equals(LockUtils.getPin(AppPreferences.getInstance(FingerPinActivity.this)))) {
                    AppOpenListenerService.appUnlocked = true;
                    finish();
                } else {
                    // The field is emptied on a wrong entry, so the next attempt starts from
                    // nothing rather than from the rejected digits.
                    pinEntry.setText("");
                    pinEntry.setError(getString(R.string.wrong_entry));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        goHome(this);
    }

    /**
     * Starts the launcher's home activity and finishes the given screen. It never sets
     * appUnlocked, unlike a correct entry, so leaving this way does not count as unlocking.
     */
    static void goHome(AppCompatActivity activity) {
        activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        activity.finish();
    }
}
