/*
 * Holds MISSED_CALL_ID, a notification id with the value -2.
 */
package com.gardatix.chocolate.nm.nologic;

public final class NotificationConstants {
    public static final int MISSED_CALL_ID = -2;
}
