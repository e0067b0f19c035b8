/*
 * Main screen with two tabs, Apps and Settings, backed by a ViewPager whose pages come from
 * MainPagerAdapter sized by the tab count. Selecting a tab moves the pager, and swiping a page
 * moves the tabs, through the listener pair set in onCreate. Each activity result goes through the
 * parent classes first and is then posted on ActivityResultBus for its subscribers. On creation it
 * starts the foreground lock service if the lock is enabled and the service is not already
 * running. On pause, stop and destroy it clears the service's appUnlocked flag.
 */
package com.gardatix.chocolate.applock.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import lock.app.core.common.MainPagerAdapter;
import lock.app.core.common.util.ActivityResultBus;
import lock.app.core.common.util.ActivityResultEvent;
import lock.app.core.common.util.LockUtils;

import com.google.android.material.tabs.TabLayout;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.nm.premium.R;

public class MainActivity extends AuthBaseActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView shareButton;
    private ImageView rateButton;

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab index equals page index because the adapter is sized from these same two tabs.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Posted after super, so lock-type and permission handling in the parent classes has
        // already run.
        ActivityResultBus.getInstance().post(new ActivityResultEvent(requestCode, resultCode, data));
    }

    @Override
    public void onClick(View view) {
        // Only the share and rate views register this listener. The rate case is last, so it needs
        // no break.
        switch (view.getId()) {
            case R.id.share_app:

                LockUtils.shareApp(MainActivity.this);
                break;
            case R.id.rate_app:
                LockUtils.rateApp(MainActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        shareButton = findViewById(R.id.share_app);
        rateButton = findViewById(R.id.rate_app);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Apps"));
        tabLayout.addTab(tabLayout.newTab().setText("Settings"));

        viewPager = findViewById(R.id.pager);
        final MainPagerAdapter adapter = new MainPagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(this);

        shareButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);

        // The running service is looked up by its simple class name.
        boolean isMyServiceRunning = LockUtils.isServiceRunning(this, AppOpenListenerService.class.getSimpleName());
        if (!isMyServiceRunning && LockUtils.isLockEnabled(preferences)) {
            startLockService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the main screen clears appUnlocked, so in ALL_AT_ONCE mode the next locked app
        // asks for the lock again.
        AppOpenListenerService.appUnlocked = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppOpenListenerService.appUnlocked = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppOpenListenerService.appUnlocked = false;
    }

    public void startLockService() {
        Intent serviceIntent = new Intent(this, AppOpenListenerService.class);
        // This extra becomes the text of the service's foreground notification.
        serviceIntent.putExtra("inputExtra", "ApzLock is Running");

        ContextCompat.startForegroundService(this, serviceIntent);
    }
}
