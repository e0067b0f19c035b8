/*
 * Supplies the home screen's pager with fragments, which are built anew each time the pager asks
 * for a position.
 */
package lock.app.core.common;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * The home screen's pages: Apps at tab 0, Settings at tab 1.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {

    private final int tabCount;

    public MainPagerAdapter(FragmentManager fragmentManager, int tabCount) {
        // With this behaviour only the visible page is resumed, and the others stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gets a new SettingsFragment.
        return position == 0 ? new AppsFragment() : new SettingsFragment();
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
