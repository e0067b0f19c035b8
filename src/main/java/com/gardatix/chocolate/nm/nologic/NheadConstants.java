package com.gardatix.chocolate.nm.nologic;

/**
 * Keys of the "nhead" preferences and the values they take. An unset int reads as 0.
 */
public final class NheadConstants {
    public static final String THEME_KEY = "THEME";
    public static final String SKINS_KEY = "SKINS";
    public static final String HEAD_STYLE_KEY = "HEAD_STYLE";
    public static final String ALPHA_INACTIVE_KEY = "ALPHA_INACTIVE";
    public static final String NOTIFICATION_SHOW_TIME_KEY = "NOTIFICATION_SHOW_TIME";
    public static final String KEEP_NOTIFICATIONS_KEY = "KEEP_NOTIFICATIONS";
    public static final String DELETE_AFTER_READ_KEY = "DELETE_AFTER_READ";
    public static final String AUTO_CLOSE_KEY = "AUTO_CLOSE";
    public static final String COPY_HEAD_ENABLED_KEY = "COPY_HEAD_ENABLED";

    /** Head styles: the round head (the default) and the rectangular one. */
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_ALTERNATE = 1;

    /** Full opacity, and the default opacity of an idle head in percent of it. */
    public static final int ALPHA_FULL = 255;
    public static final int ALPHA_MEDIUM = 60;

    /** How long the popup shows, in ms, indexed by NOTIFICATION_SHOW_TIME_KEY. */
    public static final int[] TIMEOUT_OPTIONS = {5000, 3000, 10000, 15000};

    /** The notification id of a clipboard message. */
    public static final int COPY_ACTION = -3;
}
