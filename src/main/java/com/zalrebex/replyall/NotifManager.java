/*
 * Posts status bar notifications for incoming pushes and for an ongoing contact sync, using shared
 * preferences to store user settings and counters. notify maps a push type code to a home tab and
 * a fixed notification id, then applies the mute, vibrate, sound and light settings before
 * posting. It also writes the refresh flag and the last-notification timestamp that its sound
 * throttle reads on the next call. The unread counter helpers and the contact sync notification
 * (id 1001) share only the preferences store and the notification service with it.
 */
package com.zalrebex.replyall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import com.zalrebex.replyall.ui.HomeTabActivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

public final class NotifManager {
	
	
	/**
	 * Type codes: 100 opens tab 1 with id 1004, 101 opens tab 2 with id 1002, 102 opens tab 0 with
	 * id 1003, and 103 opens tab 0 with id 1005. Any other type posts nothing, but the refresh
	 * flag below is still set.
	 */
	public static void notify(final Context context, final int type, final String title, final String body)
    {

        // Set the activity_should_refresh flag
        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, "activity_should_refresh", true);

        // Create an intent based on notif type
        Intent intent = null;

        if (type == 101)
        {
            intent = new Intent(context, HomeTabActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets the home activity be started from a context that is not
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("active_tab", 2);
        }
        else if (type == 102 || type == 103)
        {
            intent = new Intent(context, HomeTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("active_tab", 0);
        }
        else if (type == 100)
        {
            intent = new Intent(context, HomeTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("active_tab", 1);
        }

        // Create notif id based on type - this way we will never have two similar
        // notifs running around
        int id = -1;

        if (type == 101)
        {
            id = 1002;
        }
        else if (type == 102)
        {
            id = 1003;
        }
        else if (type == 100)
        {
            id = 1004;
        }
        else if (type == 103)
        {
            id = 1005;
        }

        // Unknown types keep -1 and skip posting, so intent is never null where it is used below.
        if (id != -1)
        {
            // Create notification
            final int icon = R.drawable.status_bar_notification_icon;
            final Notification notification = new Notification(icon, body, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // The id doubles as the request code, so each type keeps its own PendingIntent.
            // FLAG_CANCEL_CURRENT drops the previous one of that type, so a tap carries the new
            // active_tab extra.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setLatestEventInfo(context, title, body, pendingIntent);

            // Make sure this user would want this notif
            // 0. Ensure push mute is not set or mute has expired, else disable muting
            // 1. Notify if mute_all is not set
            // 2. Otherwise notify only if mute_public is set and type is neither 101 nor 102
            // 3. If notifying, apply the other settings
            final NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            final long pushMuteTimestamp = SharedPrefrencesUtils.getLongSharedPreferences(context, "push_mute_timestamp");
            // Zero means no timed mute. Once the current time passes the stored expiry, mute_all
            // is cleared before the check below, so this same notification is already allowed
            // through.
            if (pushMuteTimestamp != 0)
            {
                final long currentTimestamp = System.currentTimeMillis();
                if (currentTimestamp > pushMuteTimestamp)
                {
                    // Re-enable push notifications
                    SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, "push_mute_timestamp", "0");
                    SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, "mute_all_setting", false);
                }
            }
            // Worked cases: with mute_all on and mute_public on, types 100 and 103 are shown and
            // 101 and 102 are suppressed. With mute_all on and mute_public off, nothing is shown.
            // With mute_all off, every type is shown.
            if (!SharedPrefrencesUtils.getBooleanSharedPreferences(context, "mute_all_setting")
                    || (SharedPrefrencesUtils.getBooleanSharedPreferences(context, "mute_public_setting") && type != 101
                            && type != 102))
            {
                // 3. Ensure if an additional setting is specified
                if (SharedPrefrencesUtils.getBooleanSharedPreferences(context, "vibrate_setting"))
                {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }

                if (SharedPrefrencesUtils.getBooleanSharedPreferences(context, "sound_setting"))
                {
                    // Ensure there is no sound heavy notifications set in pipe
                    // For orphaned notifications, this will automatically obviate the sound
                    final long lastNotifTimestamp = SharedPrefrencesUtils.getLongSharedPreferences(context, "notif_last_timestamp");
                    final long currentTimestamp = System.currentTimeMillis();
                    // Sound is throttled: a push posted 1500 ms after the last one is silent,
                    // while one 2500 ms after plays the default sound. Only posted notifications
                    // update the timestamp, so suppressed ones do not affect the throttle.
                    if ((currentTimestamp - lastNotifTimestamp) > 2000)
                    {
                        // Enable the effect
                        notification.sound = Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
                    }

                }
                if (SharedPrefrencesUtils.getBooleanSharedPreferences(context, "light_setting"))
                {
                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                    // The LED blinks white, 100 ms on and 100 ms off; FLAG_SHOW_LIGHTS is needed
                    // for the LED fields to take effect.
                    notification.ledARGB = Color.WHITE;
                    notification.ledOnMS = 100;
                    notification.ledOffMS = 100;
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                }

                // Notify
                manager.cancel(id); // Edge case, same type of notif already running
                manager.notify(id, notification);

                // Update timestamp
                SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, "notif_last_timestamp", System.currentTimeMillis() + "");
            }
        }

    }

    /**
     * Reads the stored count, adds one, saves it and returns the new value; a stored 4 becomes 5,
     * and 5 is returned.
     */
    public static int incrUnreadNotifCount(final Context context, final String unreadCountKey)
    {
        int count = SharedPrefrencesUtils.getIntSharedPreferences(context, unreadCountKey);
        count++;
        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, unreadCountKey, count + "");

        setUnreadNotifCount(context, unreadCountKey, count);

        return count;
    }

    /**
     * Overwrites the counter, for example with 0 to clear it; the count is stored as its decimal
     * text.
     */
    public static void setUnreadNotifCount(final Context context, final String unreadCountKey, final int count)
    {

        // Save the count
        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, unreadCountKey, count + "");
    }

    /**
     * Shows a sticky notification under id 1001. FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the
     * user from dismissing it, so removeContactSyncNotification must be called when the sync ends.
     */
    public static void showContactSyncNotification(final Context context)
    {
        // Remove the existing one if already visible
        removeContactSyncNotification(context);

        // Create a new one
        final Context applicationContext = context.getApplicationContext();
        final NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        final String notificationString = "Finding your friends on GupShup...";
        final int icon = R.drawable.status_bar_notification_icon;
        final long time = System.currentTimeMillis();
        final Notification notification = new Notification(icon, notificationString, time);
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        final Intent notificationIntent = new Intent();
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        final PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final String contentTitle = applicationContext.getString(R.string.app_name);
        final String contextText = "Finding your friends on GupShup...";
        notification.setLatestEventInfo(applicationContext, contentTitle, contextText, pendingIntent);
        notificationManager.notify(1001, notification);
    }

    public static void removeContactSyncNotification(final Context context)
    {
        final Context applicationContext = context.getApplicationContext();
        final NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the same fixed id used in showContactSyncNotification; when nothing is shown,
        // this has no effect.
        notificationManager.cancel(1001);
    }	

}
