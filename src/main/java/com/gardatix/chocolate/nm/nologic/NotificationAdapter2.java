/*
 * Binds a list of `NotificationItem`s to rows in one of two layouts (0 or 1), reusing rows through
 * a `ViewHolder` stored as the view tag. Each bind colours the row by read state and picks a
 * headline from text, title or content. It builds a de-duplicated body from the remaining text
 * fields and resolves the app icon and label. It shows an inline reply box when the live
 * notification found in `NLService.notificationsByKey` carries wearable actions with remote
 * inputs. A per-row popup menu reports block or disable requests for the package to the
 * `AppStateListener`. The list is held by reference, so later changes to it are seen on the next
 * bind.
 */
package com.gardatix.chocolate.nm.nologic;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.gardatix.chocolate.nm.premium.R;
import com.gardatix.chocolate.nm.services.NLService;

import java.util.List;

public final class NotificationAdapter2 extends BaseAdapter {

	/**
	 * `lockIcon` and `lockMainLayout` are only looked up for layout 1 and stay null in layout 0
	 * rows.
	 */
	private static final class ViewHolder {
		public ImageView lockIcon;
		public LinearLayout lockMainLayout;
		public TextView titleView;
		public TextView contentView;
		public TextView appNameView;
		public ImageView appIcon;
		public LinearLayout mainLayout;
		public LinearLayout replyLayout;
		public EditText replyText;
		public ImageView sendButton;
		public ImageView menuButton;
	}

	/**
	 * Both colours are resolved once from theme attributes in the constructor, with references
	 * followed, and reused for every row.
	 */
	final int unreadTextColor;

	final int readTextColor;

	Context context;

	private List<NotificationItem> notifications;

	private LayoutInflater inflater;

	private AppStateListener callback;

	private int layoutType;

	public NotificationAdapter2(Context context, AppStateListener callback, List<NotificationItem> notifications, int layoutType) {
		this.context = context;
		this.callback = callback;
		this.notifications = notifications;
		this.layoutType = layoutType;

		TypedValue tv = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(R.attr.unreadTextColor, tv, true);
		unreadTextColor = tv.data;

		TypedValue tvm = new TypedValue();
		theme.resolveAttribute(R.attr.readTextColor, tvm, true);
		readTextColor = tvm.data;
	}

	/**
	 * Returns the installed app's label, or "NA" when any lookup fails, such as for an uninstalled
	 * package.
	 */
	public String getAppLabel(String mAppPkgName) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		String appLabel;

		try {
			ai = pm.getApplicationInfo(mAppPkgName, 0);
			appLabel = context.getPackageManager().getApplicationLabel(ai).toString();

		} catch (Exception e) {
			e.printStackTrace();
			appLabel = "NA";
		}
		return appLabel;
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			// The inflater is fetched lazily, the first time a new row must be inflated.
			if (inflater == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (layoutType == 0) {
				convertView = inflater.inflate(R.layout.default_notification_item, parent, false);
			} else if (layoutType == 1) {
				convertView = inflater.inflate(R.layout.tinder_notification_item, parent, false);
			}
			holder = new ViewHolder();
			holder.titleView = convertView.findViewById(R.id.notification_title);
			holder.appNameView = convertView.findViewById(R.id.app_name);
			holder.appIcon = convertView.findViewById(R.id.app_icon);
			if (layoutType == 1) {
				holder.lockIcon = convertView.findViewById(R.id.iv_lock_icon);
				holder.lockMainLayout = convertView.findViewById(R.id.notification_main);
			}
			holder.contentView = convertView.findViewById(R.id.tv_notification_content);
			holder.mainLayout = convertView.findViewById(R.id.notification_main);
			holder.replyLayout = convertView.findViewById(R.id.rl_reply_main);
			holder.replyText = convertView.findViewById(R.id.tv_replay_text);
			holder.sendButton = convertView.findViewById(R.id.b_send_reply);
			holder.menuButton = convertView.findViewById(R.id.item_menu);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NotificationItem notification = notifications.get(position);
		// The lock-screen sentinel key shows the lock icon. Other rows hide it when the icon
		// exists, which resets recycled rows that showed it before.
		if (notification.key != null && notification.key.equals("KEY_NOTIFICATION_VIEW_LOCK_SCREEN")) {
			holder.lockIcon.setVisibility(View.VISIBLE);
		} else if (holder.lockIcon != null) {
			holder.lockIcon.setVisibility(View.GONE);
		}
		// `readState` 1 selects the unread colour; `NotificationItem` starts at 1, so new items
		// render unread.
		if (notification.readState == 1) {
			holder.titleView.setTextColor(unreadTextColor);

			holder.appNameView.setTextColor(unreadTextColor);
			holder.contentView.setTextColor(unreadTextColor);
		} else {
			holder.titleView.setTextColor(readTextColor);

			holder.appNameView.setTextColor(readTextColor);
			holder.contentView.setTextColor(readTextColor);
		}

		// `title` gathers every string already shown, so later fields already contained in it are
		// skipped. The headline priority is text, then title, then content.
		String title = "";
		holder.titleView.setVisibility(View.VISIBLE);

		if (!AppUtils.isEmpty(notification.text)) {
			title = title + notification.text;
			holder.titleView.setText(notification.text);
		} else if (!AppUtils.isEmpty(notification.title)) {
			title = title + notification.title;
			holder.titleView.setText(notification.title);
		} else if (!AppUtils.isEmpty(notification.content)) {
			title = title + notification.content;
			holder.titleView.setText(notification.content);
		}

		// Each body line is appended only if it is non-empty and not a substring of what was shown
		// before. For example, text "Hi", title "Bob" and content "Hi" give headline "Hi" and body
		// "Bob\n", later trimmed to "Bob". The check is a substring test, so a field "i" would
		// also be skipped after "Hi".
		StringBuffer text = new StringBuffer();
		if (notification.content != null && !notification.content.isEmpty() && !title.contains(notification.content)) {
			text.append(notification.content).append("\n");
			title = title + notification.content;
		}
		if (notification.title != null && !notification.title.isEmpty() && !title.contains(notification.title)) {
			text.append(notification.title).append("\n");
			title = title + notification.title;
		}
		if (notification.infoText != null && !notification.infoText.isEmpty() && !title.contains(notification.infoText)) {
			text.append(notification.infoText).append("\n");
			title = title + notification.infoText;
		}
		if (notification.extraText != null && !notification.extraText.isEmpty() && !title.contains(notification.extraText)) {
			text.append(notification.extraText).append("\n");
			title = title + notification.extraText;
		}
		if (notification.subText != null && !notification.subText.isEmpty() && !title.contains(notification.subText)) {
			text.append(notification.subText).append("\n");
			title = title + notification.subText;
		}

		if (notification.conversation != null && !notification.conversation.isEmpty() && !title.contains(notification.conversation)) {

			// For this one package the conversation is appended without a trailing newline. Other
			// packages get the same newline as the other fields.
			if (notification.packageName.equals("com.whatsapp")) {
				text.append(notification.conversation);
			} else {
				text.append(notification.conversation).append("\n");
			}
		}

		// drop the trailing character
		try {
			// Strips the final character, normally the newline after the last field. A buffer of
			// one character is left untouched.
			if (text.length() > 1) {
				text = text.replace(text.length() - 1, text.length(), "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String packageName = notification.packageName;
		// If the package is not found, the default icon and the package name are shown.
		try {
			// The icon and label come from the same `ApplicationInfo`. On `NameNotFoundException`
			// the default activity icon and the raw package name are shown instead.
			ApplicationInfo applicationInformation = context.getPackageManager().getApplicationInfo(packageName, 0);
			Drawable icon = context.getPackageManager().getApplicationIcon(applicationInformation);
			CharSequence appName = context.getPackageManager().getApplicationLabel(applicationInformation);

			holder.appIcon.setImageDrawable(icon);
			holder.appNameView.setText(appName.toString());

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			holder.appIcon.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
			holder.appNameView.setText(packageName);
		}

		holder.contentView.setText(text.toString());

		// Hidden on every bind so a recycled row never keeps a previous item's reply box. It is
		// re-shown below only when a reply action exists.
		holder.replyLayout.setVisibility(View.GONE);

		// The lookup uses the same key format as `AppUtils.getNotificationKey`, so an item that is
		// not in the live map gets no reply box.
		final StatusBarNotification statusBarNotification =
				NLService.notificationsByKey.get(AppUtils.getNotificationKey(notification));

		if (statusBarNotification != null && statusBarNotification.getNotification().extras != null
				&& statusBarNotification.getNotification().extras.get("android.wearable.EXTENSIONS") != null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			// wearable extensions may carry reply actions
			Notification.WearableExtender wearableExtender = new Notification.WearableExtender(statusBarNotification.getNotification());
			// Becomes visible if any action has at least one remote input. When several do, the
			// hint comes from the last such action in the loop.
			for (Notification.Action action : wearableExtender.getActions()) {
				if (action != null && action.getRemoteInputs() != null) {
					RemoteInput[] wearRemoteInputs = action.getRemoteInputs();
					if (wearRemoteInputs.length > 0) {
						holder.replyLayout.setVisibility(View.VISIBLE);
						holder.replyText.setHint(action.title);
					}
				}
			}
			final ViewHolder replyHolder = holder;
			holder.sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On click the actions are re-read from the live notification. Every remote
					// input of each action receives the same typed text under its result key, and
					// the text is packed into an intent with `addResultsToIntent` and fired
					// through the action's `PendingIntent`. Success clears the field, shows "Sent"
					// and hides the keyboard. A cancelled intent is only logged.
					Notification.WearableExtender wearableExtender = new Notification.WearableExtender(statusBarNotification.getNotification());
					for (Notification.Action action : wearableExtender.getActions()) {
						if (action != null && action.getRemoteInputs() != null) {
							RemoteInput[] wearRemoteInputs = action.getRemoteInputs();
							final RemoteInput[] remoteInputs = new RemoteInput[wearRemoteInputs.length];
							Intent localIntent = new Intent();
							localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle localBundle = statusBarNotification.getNotification().extras;
							int i = 0;
							for (RemoteInput remoteIn : wearRemoteInputs) {
								remoteInputs[i] = remoteIn;
								localBundle.putCharSequence(remoteInputs[i].getResultKey(), replyHolder.replyText.getText().toString());
								i++;
							}
							RemoteInput.addResultsToIntent(remoteInputs, localIntent, localBundle);
							try {
								action.actionIntent.send(context, 0, localIntent);
								replyHolder.replyText.setText("");
								Toast.makeText(context, "Sent", Toast.LENGTH_SHORT).show();
								((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
										.hideSoftInputFromWindow(replyHolder.replyText.getWindowToken(), 0);
							} catch (PendingIntent.CanceledException e) {
								Log.e("NDialogAdapter", "replyToLastNotification error: " + e.getLocalizedMessage());
							}
						}
					}
				}
			});
		}

		holder.menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is anchored to the app-name view of the row that was bound.
				PopupMenu popup = new PopupMenu(context, holder.appNameView);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.item_menu, popup.getMenu());

				// The package is read from the list at click time using the position captured at
				// bind time, so it reflects whatever item now sits at that position.
				final String pkgName = notifications.get(position).packageName;
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getItemId() == R.id.block_nhead_for_this_app) {
							// Menu choices reach the listener as state 1 for "block" and 2 for
							// "disable", each with true.
							callback.onAppStateChanged(pkgName, 1, true);
							Toast.makeText(context, getAppLabel(pkgName) + " " + context.getString(R.string.notifications_blocked),
									Toast.LENGTH_LONG).show();
						} else if (item.getItemId() == R.id.disable_nhead_for_this_app) {
							callback.onAppStateChanged(pkgName, 2, true);
							Toast.makeText(context, context.getString(R.string.nhead_disabled_for) + " " + getAppLabel(pkgName),
									Toast.LENGTH_LONG).show();
						}

						return true;
					}
				});

				popup.show();

			}
		});

		return convertView;
	}
}
