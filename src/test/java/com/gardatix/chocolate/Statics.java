/*
 * Uses reflection to null the static instance field of two singleton classes, so the next
 * AppPreferences.getInstance builds a fresh instance over the current test's application. It
 * throws if either class or field cannot be found.
 */
package com.gardatix.chocolate;

import java.lang.reflect.Field;

/** Clears the app's singletons, which outlive Robolectric's per-test application. */
public final class Statics {
    public static void reset() throws Exception {
        for (String name : new String[]{"lock.app.core.common.util.AppPreferences", "com.gardatix.chocolate.nm.nologic.Prefs"}) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
