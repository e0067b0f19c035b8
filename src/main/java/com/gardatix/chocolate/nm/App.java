package com.gardatix.chocolate.nm;

import android.app.Application;
import android.util.DisplayMetrics;

import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.Prefs;

/**
 * The application. On start it stores the display's size, from which ChatHeadService sizes its
 * list window.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Prefs prefs = Prefs.getInstance(this);
        prefs.putInt(AppUtils.keyScreenWidth, metrics.widthPixels);
        prefs.putInt(AppUtils.keyScreenHeight, metrics.heightPixels);
    }
}
