/*
 * Lists the launchable apps, with a check on each one whose package is in LockedAppsDatabase. A
 * tap locks or unlocks that package. The packages list and the adapter's labels are appended
 * together, so a row's position is the index of its package. A change goes to the database, and
 * also to AppOpenListenerService's static map when that map is not null.
 */
package lock.app.core.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.nm.premium.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lock.app.core.common.util.LockedAppsDatabase;

/**
 * The launchable apps other than this one, each checked while it is locked. A tap locks or unlocks
 * it in the database and, once the running service has loaded its map, in the service too.
 */
public class AppsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private final List<String> packages = new ArrayList<>();
    private LockedAppsDatabase lockedAppsDatabase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_apps, container, false);
        lockedAppsDatabase = new LockedAppsDatabase(getContext());
        Map<String, Integer> lockedApps = lockedAppsDatabase.getLockedApps();
        PackageManager packageManager = getContext().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> labels = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            // A package with several launcher activities is listed once, and this app is left out.
            if (!packageName.equals(getContext().getPackageName()) && !packages.contains(packageName)) {
                packages.add(packageName);
                labels.add(info.loadLabel(packageManager).toString());
            }
        }
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < packages.size(); i++) {
            // Checks are set from the database map, so a package counts as locked whatever state
            // value it holds.
            list.setItemChecked(i, lockedApps.containsKey(packages.get(i)));
        }
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String packageName = packages.get(position);
        // A null map is left alone, and the change reaches the service only through the database.
        Map<String, Integer> serviceApps = AppOpenListenerService.lockedApps;
        // The row's check state after the tap is taken as the wanted state: checked locks,
        // unchecked unlocks.
        if (((ListView) parent).isItemChecked(position)) {
            lockedAppsDatabase.lockApp(packageName);
            if (serviceApps != null) {
                serviceApps.put(packageName, 1);
            }
        } else {
            lockedAppsDatabase.unlockApp(packageName);
            if (serviceApps != null) {
                serviceApps.remove(packageName);
            }
        }
    }
}
