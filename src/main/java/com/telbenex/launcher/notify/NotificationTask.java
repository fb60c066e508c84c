/*
 * Posts a rotating promotional notification and handles the broadcasts it produces. onHandleIntent
 * is the single entry point: a plain trigger picks one of three skins from default shared
 * preferences, stores the next skin, wakes the screen and calls sendNotification. The notification
 * carries tap and swipe-away PendingIntents aimed at ThemeAlarmReceiver with the two actions
 * defined here, and those actions are the ones the click and delete branches of onHandleIntent
 * log. Each post takes a fresh ID from a static counter, so earlier notifications stay in the
 * shade instead of being replaced.
 */
package com.telbenex.launcher.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telbenex.base.util.GooglePlayShow;
import com.telbenex.base.util.VerifyAppUtil;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.ThemeBaseActivity;
import com.telbenex.launcher.theme.base.userbehavior.UserBehaviorManagerNew;

@SuppressWarnings("deprecation")
public class NotificationTask {

    /**
     * Action of the broadcast sent when the notification is tapped. It and ACTION_NOTIFY_DELE
     * differ only in action, and that keeps their two PendingIntents distinct even though both use
     * request code 0.
     */
    public static final String ACTION_NOTIFY_CLICK = "com.telbenex.launcher.notify.NotificationTask.ACTION_NOTIFITY_CLICK";
    public static final String ACTION_NOTIFY_DELE = "com.telbenex.launcher.notify.NotificationTask.ACTION_NOTIFITY_DELE";
    private static final boolean DEG = false;
    private static final String NOTIFICATION_CHANNEL_ID = "1";
    /**
     * Result codes logged under "result": 1 when shown, 2 when tapped, 3 when dismissed.
     */
    private static final int NOTIFICATION_SHOW = 1;
    private static final int NOTIFICATION_CLICK = 2;
    private static final int NOTIFICATION_DELE = 3;
    /**
     * Next notification ID. It is a per-process static, so it starts again at 30000002 whenever
     * the process is recreated.
     */
    private static int mNotifyId = 30000002;
    public static final int SECOND = 1000;//1s
    public static final int MINUTE = 60 * SECOND;//1min
    // 30 mins
    public static final int TIME_30_MINS = 30 * MINUTE;
    /**
     * Serves two purposes: it is the extra key on the tap and delete intents, and it is the
     * default-preferences key that holds the next skin to show, which is "1", "2" or "3".
     */
    public static final String INTENT_SKIN_KEY = "skin_index";
    public static final String NOTIFICATION_SKIN_FIRST = "1";
    public static final String NOTIFICATION_SKIN_SECOND = "2";
    public static final String NOTIFICATION_SKIN_THIRD = "3";
    public static final String INTENT_GP_URL = "intent_gp_url";

    /**
     * Dispatches on the intent action. Click opens the market page and logs result 2, delete logs
     * result 3. Any other action, including a null one, either cancels the alarm when
     * com.telbenex.launcher is installed or shows the next skin's notification and logs result 1.
     */
    public static void onHandleIntent(Intent intent, Context context) {
        if (intent == null || context == null) {
            return;
        }
        // Every "theme_" in the download URL becomes "t_n_". The URL is built before the action
        // check because both the tap branch and the posted notification path use it.
        String gpurl = ThemeBaseActivity.getDownloadUrl(context).replace("theme_", "t_n_");
        if (ACTION_NOTIFY_CLICK.equals(intent.getAction())) {
            // The skin index is whatever sendNotification attached to the intent. It may be null
            // and is logged as is.
            String skinIndex = intent.getStringExtra(INTENT_SKIN_KEY);
            GooglePlayShow.launchMarketWithEntry(context, gpurl);
            UserBehaviorManagerNew.onClick(true, "beautify_notification",
                    "result", String.valueOf(NOTIFICATION_CLICK),
                    "class", skinIndex);
        } else if (ACTION_NOTIFY_DELE.equals(intent.getAction())) {
            String skinIndex = intent.getStringExtra(INTENT_SKIN_KEY);
            UserBehaviorManagerNew.onClick(true, "beautify_notification",
                    "result", String.valueOf(NOTIFICATION_DELE),
                    "class", skinIndex);
        } else {
            // When the launcher package is present, the alarm is cancelled and nothing is posted,
            // so this path stops producing notifications.
            boolean launcherInstalled = VerifyAppUtil.verifyCMLInstall(context.getPackageManager(), "com.telbenex.launcher");
            if (launcherInstalled) {
                new ThemeAlarmReceiver().cancelAlarm(context);
            } else {
                // A missing or empty preference falls back to skin "1", so the very first trigger
                // shows the first skin.
                String type = PreferenceManager.getDefaultSharedPreferences(context).getString(INTENT_SKIN_KEY, null);
                if (TextUtils.isEmpty(type)) {
                    type = NOTIFICATION_SKIN_FIRST;
                }

                String title;
                String subtitle;
                int bgID;
                // Each branch loads the shown skin's title, subtitle and background, then sets
                // type to the next skin, cycling 1→2→3→1. For example, a stored "3", or any
                // unknown value, shows the third skin and stores "1".
                if (NOTIFICATION_SKIN_FIRST.equals(type)) {
                    title = context.getString(R.string.notify_first_title);
                    subtitle = context.getString(R.string.notify_first_subtitle);
                    bgID = R.drawable.launcher_notification_first_bg;
                    type = NOTIFICATION_SKIN_SECOND;
                } else if (NOTIFICATION_SKIN_SECOND.equals(type)) {
                    title = context.getString(R.string.notify_second_title);
                    subtitle = context.getString(R.string.notify_second_subtitle);
                    bgID = R.drawable.launcher_notification_second_bg;
                    type = NOTIFICATION_SKIN_THIRD;
                } else {
                    title = context.getString(R.string.notify_third_title);
                    subtitle = context.getString(R.string.notify_third_subtitle);
                    bgID = R.drawable.launcher_notification_third_bg;
                    type = NOTIFICATION_SKIN_FIRST;
                }
                if (type != null) {
                    // commit() writes synchronously, so the next trigger reads the advanced skin
                    // even if the process ends right after this call.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(INTENT_SKIN_KEY, type).commit();
                }
                // The screen is woken before the background bitmap is decoded and the notification
                // is posted.
                lightScreen(context);
                Bitmap bg = getBitmap(context, bgID);
                sendNotification(context, bg, title, subtitle, type, gpurl);
                UserBehaviorManagerNew.onClick(true, "beautify_notification",
                        "result", String.valueOf(NOTIFICATION_SHOW),
                        "class", type);
            }
        }
    }

    /**
     * Builds and posts one notification. Title and subtitle form the collapsed text, bigIcon is
     * the expanded picture on API 16+, and the app's own ic_launcher drawable is the large icon.
     * Tapping and swiping away each send a broadcast that carries skinIndex.
     */
    @SuppressLint("NewApi")
    public static void sendNotification(Context context,
                                        Bitmap bigIcon, String title,
                                        String subtitle, String skinIndex, String gpUrl) {

        NotificationBuilderCompat builder = new NotificationBuilderCompat (context);
        // Auto-cancel dismisses the notification once it is tapped.
        builder.setAutoCancel(true);
        builder.setTicker(title);
        builder.setSmallIcon(getSmallIconID());
        // PRIORITY_MAX affects only devices before O. From O onward, the channel's
        // IMPORTANCE_DEFAULT decides how the notification is shown.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setContentTitle(title);
        builder.setContentText(subtitle);
        builder.setLargeIcon(getLargeIcon(context));

        Intent clickIntent = new Intent(context, ThemeAlarmReceiver.class);
        clickIntent.setAction(ACTION_NOTIFY_CLICK);
        clickIntent.putExtra(INTENT_SKIN_KEY, skinIndex);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. As a
        // result, an older notification still in the shade reports the newest skin index when
        // tapped.
        PendingIntent contentPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentPI);

        Intent deleteIntent = new Intent(context, ThemeAlarmReceiver.class);
        deleteIntent.setAction(ACTION_NOTIFY_DELE);
        deleteIntent.putExtra(INTENT_SKIN_KEY, skinIndex);
        // The delete intent also uses request code 0, but its different action keeps it separate
        // from the content intent.
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        // BigPictureStyle needs API 16. Below that, only the collapsed title and text appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
            bigPictureStyle.bigPicture(bigIcon);
            bigPictureStyle.bigLargeIcon(getLargeIcon(context));
            bigPictureStyle.setSummaryText(subtitle);
            builder.setStyle(bigPictureStyle);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O onward, a notification without a channel ID is not shown.
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        Notification notification = builder.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // DEFAULT_ALL turns on the default sound, vibration and lights. It is applied to the built
        // Notification, after build().
        notification.defaults |= Notification.DEFAULT_ALL;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the user's settings for it, so
            // this can safely run on every post. It must run before notify() on O+, or the
            // notification is dropped.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel1", NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
        }

        // A new ID on every post means notifications pile up instead of replacing each other.
        int notifyId = getThemePushNotifyID();
        nm.notify(notifyId, notification);
    }

    public static int getThemePushNotifyID() {
        // Post-increment returns the current value and then advances the counter: the first call
        // gives 30000002, the next 30000003.
        return mNotifyId++;
    }

    public static Bitmap getBitmap(Context context, int id) {
        // BitmapFactory returns null when the resource cannot be decoded as an image.
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the lock lets go by
     * itself after ten seconds. Any exception, such as a
     * SecurityException without the wake-lock permission, is swallowed so the notification is
     * still posted.
     */
    private static void lightScreen(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = null;
            if (pm != null) {
                // If the PowerManager is null, wakeLock stays null and the acquire step below is
                // skipped.
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "NotificationTask");
            }
            if (wakeLock != null) {
                wakeLock.acquire(10 * SECOND);
            }
        } catch (Exception e) {
        }
    }

    private static int getResourcesID(Context context, String resName) {
        // getIdentifier returns 0 when this package has no drawable with that name.
        return context.getResources().getIdentifier(
                resName, "drawable", context.getPackageName());
    }

    private static Bitmap getLargeIcon(Context context) {
        int logoID = getResourcesID(context, "ic_launcher");
        return getBitmap(context, logoID);
    }

    private static int getSmallIconID() {
        // The small icon comes from the theme-base library's R. The large icon, by contrast, is
        // looked up by name in the app package.
        return R.drawable.logo;
    }
}
