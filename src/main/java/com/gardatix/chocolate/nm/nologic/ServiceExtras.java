package com.gardatix.chocolate.nm.nologic;

public final class ServiceExtras {
    /**
     * The extra that ChatHeadService reads as AppUtils.tagTest: true marks a test message.
     */
    public static final String EXTRA_FLAG = "test";
}
