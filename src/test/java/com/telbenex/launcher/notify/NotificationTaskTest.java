/*
 * Drives the repeating alarm that launching ThemeActivity schedules. Each test fires the next
 * scheduled alarm's PendingIntent, drains the main looper, and then checks the posted
 * notifications, the wake lock, started activities and the beautify_notification lines logged
 * under the user-behaviour tag. The test expects result 1 in that log line when a notification is
 * posted, 2 when it is tapped and 3 when it is swiped away.
 */
package com.telbenex.launcher.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.telbenex.launcher.theme.ThemeActivity;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.userbehavior.UserBehaviorManagerNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTaskTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void launchApp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Setting the activity up is what schedules the alarm; without it, peekNextScheduledAlarm
        // would return null and fireAlarm would fail.
        Robolectric.buildActivity(ThemeActivity.class).setup();
    }

    /**
     * Checks that the alarm repeats every TIME_30_MINS and fires it. It returns every notification
     * posted so far, not just the new one.
     */
    private List<Notification> fireAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(NotificationTask.TIME_30_MINS, alarm.getIntervalMs());
        send(alarm.operation);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void send(PendingIntent intent) throws Exception {
        intent.send();
        // Draining the looper lets the broadcast, and anything it posts, run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String result) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UserBehaviorManagerNew.TAG)) {
            if (item.msg.contains("beautify_notification result=" + result)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmPostsSkinsInTurnEachLogged() throws Exception {
        // Four firings: the three titles in turn and then the first again, so the sequence is
        // expected to wrap after three.
        int[] titles = {R.string.notify_first_title, R.string.notify_second_title, R.string.notify_third_title,
                R.string.notify_first_title};
        List<Notification> seen = new ArrayList<Notification>();
        for (int i = 0; i < titles.length; i++) {
            List<Notification> posted = new ArrayList<Notification>(fireAlarm());
            // Subtracting those already seen leaves only what this firing posted, and that must be
            // exactly one notification.
            posted.removeAll(seen);
            assertEquals(1, posted.size());
            Notification latest = posted.get(0);
            seen.add(latest);
            assertEquals(app.getString(titles[i]), latest.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("1", latest.getChannelId());
        }
        assertTrue(logged("1"));
    }

    @Test
    public void screenWakeLockLetsGoAfterTenSeconds() throws Exception {
        fireAlarm();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Eleven seconds passes the ten-second hold with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(lock.isHeld());
    }

    @Test
    public void installedLauncherCancelsAlarmAndPostsNothing() throws Exception {
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.telbenex.launcher";
        shadowOf(app.getPackageManager()).installPackage(launcher);
        // With the launcher installed, a firing is expected to post nothing and also cancel the
        // alarm.
        assertTrue(fireAlarm().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void tapOpensStorePageAndSwipeIsLogged() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        Notification notification = fireAlarm().get(0);

        send(notification.contentIntent);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("com.android.vending", market.getPackage());
        // The store link from a notification carries t_n_ and the package name but not theme_,
        // which sets it apart from the detail screen's apply link.
        assertTrue(market.getDataString().contains("t_n_" + app.getPackageName()));
        assertFalse(market.getDataString().contains("theme_"));
        assertTrue(logged("2"));

        // The delete intent stands for a swipe-away, logged with result 3.
        send(notification.deleteIntent);
        assertTrue(logged("3"));
    }
}
