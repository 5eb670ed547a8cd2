/*
 * Tests UnityNotification's scheduling, posting, clearing and settings calls through Robolectric's
 * alarm and notification shadows, with UnityMainActivity set up before each test. As these tests
 * call it, SetNotification takes an id, days ahead, hour, minute, repeat, title, message, ticker
 * and source. It must keep one alarm per id whose PendingIntent carries those values as extras.
 * Firing the alarm posts the notification and, for a repeating one, schedules the next alarm. The
 * notification's tap intent reopens UnityMainActivity, where the game reads the stored source and
 * intent extras and then clears them.
 */
package com.zenbevio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {

    private UnityMainActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame() {
        // The source is static and outlives each test, so it is cleared before the activity is
        // built.
        UnityMainActivity.ClearNotificationSource();
        activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The wall-clock time daysAhead days from today at hour:minute. */
    private static long at(int daysAhead, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The day is moved before the time is set, and a time already past is not rolled forward
        // here: at(1, 0, 0) is midnight at the start of tomorrow.
        calendar.add(Calendar.DAY_OF_YEAR, daysAhead);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static Intent carried(ScheduledAlarm alarm) {
        // This is the intent the alarm's PendingIntent was built from, holding the notification's
        // extras.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** Fires the next alarm as the system does, which takes it off the schedule. */
    private Notification fireNextAlarm(int id) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // This returns null when nothing with that id was posted.
        return notifications.getNotification(id);
    }

    @Test
    public void setNotificationSchedulesOneExactAlarmPerIdAndCancelRemovesIt() {
        UnityNotification.SetNotification(1, 2, 9, 30, 0, "New puzzles", "Ready", "Puzzles", "daily");
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm runs on wall-clock time, wakes the device and is allowed to fire while the
        // device is idle.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        // Example: days 2, hour 9, minute 30 and repeat 0 give 9:30:00.000 two days from today.
        assertEquals(at(2, 9, 30), alarm.triggerAtTime);
        Intent intent = carried(alarm);
        assertEquals("New puzzles", intent.getStringExtra("title"));
        assertEquals("Ready", intent.getStringExtra("message"));
        assertEquals("Puzzles", intent.getStringExtra("ticker"));
        assertEquals("daily", intent.getStringExtra("notification_source"));
        assertEquals(1, intent.getIntExtra("id", 0));
        // A repeat of 0 adds no repeat_time extra at all.
        assertFalse(intent.hasExtra("repeat_time"));

        // Already past today, and a negative offset counts as 0: tomorrow; a negative repeat is daily.
        UnityNotification.SetNotification(1, -3, 0, 0, -1, "New puzzles", "Ready", "Puzzles", "daily");
        // Midnight today has already passed when the test runs, so both alarms move to midnight
        // tomorrow. The 5000 repeat is kept as given.
        UnityNotification.SetNotification(2, 0, 0, 0, 5000, "Streak", "Keep it up", "", "streak");
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Setting id 1 again replaced its first alarm instead of adding one, so there is one alarm
        // per id.
        assertEquals(2, scheduled.size());
        for (ScheduledAlarm each : scheduled) {
            assertEquals(at(1, 0, 0), each.triggerAtTime);
            // Example: id 1 was set with repeat -1, so it carries INTERVAL_DAY, which is 86 400
            // 000 ms; id 2 carries 5000.
            assertEquals(carried(each).getIntExtra("id", 0) == 1 ? AlarmManager.INTERVAL_DAY : 5000,
                    carried(each).getLongExtra("repeat_time", 0));
        }

        // Only id 1's alarm is removed; id 2's alarm stays scheduled.
        UnityNotification.CancelNotification(1);
        scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(2, carried(scheduled.get(0)).getIntExtra("id", 0));
    }

    @Test
    public void theFiredAlarmPostsTheNotificationWhoseTapOpensTheGame() {
        UnityNotification.SetNotification(5, 1, 0, 0, 0, "Once", "Only once", "", "once");
        // With repeat 0 the alarm fires once: the notification is posted and nothing is scheduled
        // again.
        assertNotNull(fireNextAlarm(5));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        UnityNotification.SetNotification(4, 1, 0, 0, -1, "New puzzles", "Ready", "Puzzles", "daily");
        Notification posted = fireNextAlarm(4);
        assertEquals("New puzzles", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Puzzles", posted.tickerText.toString());
        // The small icon must be the app's "app_icon" drawable, looked up by name.
        int appIcon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
        assertEquals(appIcon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        // A daily one is set again for the next day at the same time.
        assertEquals(at(1, 0, 0), alarms.peekNextScheduledAlarm().triggerAtTime);

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(activity, UnityMainActivity.class), tap.getComponent());
        // Building the activity from the tap intent acts like the user tapping the notification.
        Robolectric.buildActivity(UnityMainActivity.class, tap).setup();
        assertEquals("daily", UnityMainActivity.GetNotificationSource());
        // GetIntent reads an extra of the intent that opened the activity; after ClearIntent the
        // same read gives null, not an empty string.
        assertEquals("daily", UnityNotification.GetIntent("notification_source"));
        UnityNotification.ClearIntent();
        assertNull(UnityNotification.GetIntent("notification_source"));
    }

    @Test
    public void cleanNotificationRemovesThatOneAndCleanAllRemovesAll() {
        UnityNotification.SetNotification(6, 1, 0, 0, 0, "A", "a", "", "a");
        fireNextAlarm(6);
        UnityNotification.SetNotification(7, 1, 0, 0, 0, "B", "b", "", "b");
        fireNextAlarm(7);
        // Both posted notifications stay in place until they are cleaned.
        assertEquals(2, notifications.size());

        UnityNotification.CleanNotification(6);
        assertNull(notifications.getNotification(6));
        assertNotNull(notifications.getNotification(7));

        UnityNotification.CleanAllNotifications();
        assertEquals(0, notifications.size());
    }

    @Test
    public void notificationSettingsAreReportedAndOpened() {
        // Robolectric reports notifications as enabled until the test turns them off.
        assertTrue(UnityNotification.AreNotificationsEnabled());
        notifications.setNotificationsEnabled(false);
        assertFalse(UnityNotification.AreNotificationsEnabled());

        Uri appDetails = Uri.parse("package:" + activity.getPackageName());
        UnityNotification.OpenSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // OpenSettings must open the app details screen for this package.
        assertEquals(appDetails, started.getData());

        UnityNotification.OpenNotificationSettings();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The package name must travel in the "app_package" extra.
        assertEquals(activity.getPackageName(), started.getStringExtra("app_package"));

        // Where only the app details screen is there, that one opens.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(details, filter);
        // With activity checks on, only registered activities can start. Only the details screen
        // is registered, so OpenNotificationSettings must fall back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        UnityNotification.OpenNotificationSettings();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(appDetails, started.getData());
    }
}
