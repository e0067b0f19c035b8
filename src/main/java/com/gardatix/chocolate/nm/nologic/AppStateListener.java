package com.gardatix.chocolate.nm.nologic;

/**
 * Told when a row's menu blocks (state 1) or disables (state 2) the head for an app.
 */
public interface AppStateListener {
    void onAppStateChanged(String packageName, int state, boolean lollipopflag);
}
