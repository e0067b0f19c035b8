package com.gardatix.chocolate.nm.nologic;

/**
 * EventBus messages between the two services.
 */
public final class NotificationHolders {

    /** From ChatHeadService: the system notification of this item can go. */
    public static final class NotificationItemHolder {
        public final NotificationItem notificationItem;

        public NotificationItemHolder(NotificationItem notificationItem) {
            this.notificationItem = notificationItem;
        }
    }

    /** From NLService: this notification was removed from the status bar. */
    public static final class NotificationHolder {
        public final NotificationItem notificationItem;

        public NotificationHolder(NotificationItem notificationItem) {
            this.notificationItem = notificationItem;
        }
    }

    /** From ChatHeadService: every system notification can go. */
    public static final class PackageHolder {
        public final String packageName;

        public PackageHolder(String packageName) {
            this.packageName = packageName;
        }
    }
}
