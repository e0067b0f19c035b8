/*
 * Builds the settings page from AppPreferences through LockUtils and writes each change back at
 * once. The switch stores the enabled flag and then starts the lock service through the hosting
 * MainActivity or stops it. The radio group stores one of the two mode strings.
 */
package lock.app.core.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.gardatix.chocolate.applock.activity.main.MainActivity;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.nm.premium.R;

import lock.app.core.common.util.AppPreferences;
import lock.app.core.common.util.LockUtils;

/**
 * Turns locking on (starting the lock service) or off (stopping it), and picks the lock mode.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final AppPreferences preferences = AppPreferences.getInstance(getContext());
        Switch lockEnabled = view.findViewById(R.id.lock_enabled);
        // The state is set before the listener is attached, so showing the saved value does not
        // restart or stop the service.
        lockEnabled.setChecked(LockUtils.isLockEnabled(preferences));
        lockEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored before the service is started or stopped.
                LockUtils.setLockEnabled(preferences, isChecked);
                // The cast requires this fragment to be hosted by MainActivity.
                if (isChecked) {
                    ((MainActivity) getActivity()).startLockService();
                } else {
                    getActivity().stopService(new Intent(getActivity(), AppOpenListenerService.class));
                }
            }
        });
        RadioGroup lockMode = view.findViewById(R.id.lock_mode);
        // Any stored mode other than "ALL_AT_ONCE", including an unexpected value, shows the
        // after-exit option.
        lockMode.check(LockUtils.getLockMode(preferences).equals("ALL_AT_ONCE") ? R.id.mode_all_at_once : R.id.mode_after_exit);
        lockMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every id other than mode_all_at_once is written as "LOCK_AFTER_EXIT".
                LockUtils.setLockMode(preferences, checkedId == R.id.mode_all_at_once ? "ALL_AT_ONCE" : "LOCK_AFTER_EXIT");
            }
        });
        return view;
    }
}
