/*
 * Plain data holder for one captured notification, filled and read directly through public fields.
 * Its `equals` treats two sentinel keys as matching only themselves and otherwise compares package
 * and text fields.
 */
package com.gardatix.chocolate.nm.nologic;

import android.app.PendingIntent;

public final class NotificationItem {

	public String extraText;

	public String subText;

	public PendingIntent contentIntent;

	/**
	 * Starts at 1, which `NotificationAdapter2` renders with the unread colour.
	 */
	public int readState = 1;

	public String infoText;

	public String title;

	public String summaryText;

	public long postTime;

	public String ticker;

	public String key;

	public String tag;

	public int id;

	public String packageName;

	public String text;

	public String content;

	public String conversation;

	/**
	 * The comparison is one-sided: null text fields on the argument act as wildcards, and packages
	 * are compared ignoring case. So a.equals(b) can be true while b.equals(a) is false when only
	 * b has a null title.
	 */
	@Override
	public boolean equals(Object o) {

		boolean returnValue = false;

		if (o instanceof NotificationItem) {

			NotificationItem notificationItem = (NotificationItem) o;

			if (notificationItem.key != null && this.key != null
					&& notificationItem.key.equals("KEY_TINDER_ALL_CAUGHT_UP_MSG_CARD")
					&& notificationItem.key.equals(this.key)) {

				returnValue = true;
			} else if (notificationItem.key != null && this.key != null
					&& notificationItem.key.equals("KEY_NOTIFICATION_VIEW_LOCK_SCREEN")
					&& notificationItem.key.equals(this.key)) {

				returnValue = true;
			} else if (notificationItem.packageName.equalsIgnoreCase(this.packageName)
					&& (notificationItem.subText == null || notificationItem.subText.equals(this.subText))
					&& (notificationItem.extraText == null || notificationItem.extraText.equals(this.extraText))
					&& (notificationItem.summaryText == null || notificationItem.summaryText.equals(this.summaryText))
					&& (notificationItem.text == null || notificationItem.text.equals(this.text))
					&& (notificationItem.title == null || notificationItem.title.equals(this.title))) {

				returnValue = true;
			}
		}

		return returnValue;
	}

}
