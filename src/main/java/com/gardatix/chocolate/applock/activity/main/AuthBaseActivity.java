/*
 * Makes sure a lock type is chosen before the app is used. On creation it applies first-run
 * defaults. While the stored lock type is still LOCKTYPE_SET_NONE, it shows a dialog offering PIN
 * or pattern. Each choice closes the dialog and starts the matching setup activity for a result.
 * onActivityResult stores the chosen type only when setup returns RESULT_OK, and shows the dialog
 * again if setup did not succeed while no type is stored, so the user keeps being asked until one
 * is set.
 */
package com.gardatix.chocolate.applock.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import lock.app.core.common.util.LockUtils;

import com.gardatix.chocolate.applock.activity.lock.SetupPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.SetupPinActivity;
import com.gardatix.chocolate.nm.premium.R;

public class AuthBaseActivity extends BaseActivity {

    /**
     * These codes tell the two setup results apart in onActivityResult. They must differ from each
     * other and from the codes BaseActivity rechecks on (1000, 1002, 1003), or a setup result
     * would also trigger a permission check.
     */
    private static int pinRequestCode = 111;
    private static int patternRequestCode = 122;
    private AlertDialog lockTypeDialog;
    private AlertDialog.Builder dialogBuilder;
    private RadioButton pinRadio;
    private RadioButton patternRadio;

    /**
     * Builds a new dialog on every call, so lockTypeDialog always points at the latest one. The
     * radio listeners dismiss through that field rather than a captured local.
     */
    private void showLockTypeDialog() {
        View view = getLayoutInflater().inflate(R.layout.alert_lock_type, null);
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(view);
        pinRadio = view.findViewById(R.id.lock_type_pin);
        patternRadio = view.findViewById(R.id.lock_type_pattern);
        pinRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lockTypeDialog is assigned further down, before show(), so it is already set by
                // the time a radio click can arrive.
                lockTypeDialog.dismiss();
                Intent i_setup_pin = new Intent(getApplicationContext(),
                        SetupPinActivity.class);
                startActivityForResult(i_setup_pin, pinRequestCode);
            }
        });
        patternRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockTypeDialog.dismiss();
                Intent i_setup_pattern = new Intent(getApplicationContext(),
                        SetupPatternActivity.class);
                startActivityForResult(i_setup_pattern, patternRequestCode);
            }
        });
        // Pre-checks the radio that matches the stored type. Any other value, including
        // LOCKTYPE_SET_NONE, leaves both unchecked.
        if (LockUtils.getLockType(preferences).equals("LOCKTYPE_PIN"))
            pinRadio.setChecked(true);
        else if (LockUtils.getLockType(preferences).equals("LOCKTYPE_PATTERN"))
            patternRadio.setChecked(true);
        else {
            patternRadio.setChecked(false);
            pinRadio.setChecked(false);
        }
        lockTypeDialog = dialogBuilder.create();
        // Without a lock type the user must pick one before continuing
        if (LockUtils.getLockType(preferences).equals("LOCKTYPE_SET_NONE")) {
            lockTypeDialog.setCanceledOnTouchOutside(false);
            lockTypeDialog.setCancelable(false);
        } else {
            lockTypeDialog.setCanceledOnTouchOutside(true);
            lockTypeDialog.setCancelable(true);
        }
        if (!lockTypeDialog.isShowing()) {
            lockTypeDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful setup commits the type. For example, PIN setup returning code 111 with
        // RESULT_OK stores LOCKTYPE_PIN.
        if (requestCode == pinRequestCode
                && resultCode == RESULT_OK) {
            LockUtils.setLockType(preferences, "LOCKTYPE_PIN");
            lockTypeDialog.dismiss();
        } else if (requestCode == patternRequestCode
                && resultCode == RESULT_OK) {
            LockUtils.setLockType(preferences, "LOCKTYPE_PATTERN");
            lockTypeDialog.dismiss();
        } else {
            // A cancelled or failed setup lands here. The dialog comes back only while no type is
            // stored, so backing out of a change keeps the existing type.
            if (LockUtils.getLockType(preferences).equals("LOCKTYPE_SET_NONE")) {
                showLockTypeDialog();
            }
        }
        // BaseActivity's handler runs after this one and still rechecks permissions for its own
        // request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so preferences is already loaded. On a first run it writes
        // LOCKTYPE_SET_NONE, which the check below then sees.
        initFirstRunSettings();
        Log.e("AuthBase","auth base activity called");
        if (LockUtils.getLockType(preferences).equals("LOCKTYPE_SET_NONE")) {

            showLockTypeDialog();

        }
    }

}
