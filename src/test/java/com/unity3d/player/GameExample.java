/*
 * Drives the plug-in from start to end in one Robolectric test and prints each result without
 * asserting any of them. It launches UnityMainActivity with a notification source extra, then
 * opens a two-button alert dialog and clicks its positive button. It then schedules a notification
 * alarm, fires it, and prints the posted notifications and every UnitySendMessage line. The main
 * looper is idled after the click and after the alarm fires, so work posted to it has run before
 * its effects are read. Messages reach the output only through the log, because
 * UnityPlayer.UnitySendMessage writes each one as a log line under UnityPlayer.TAG.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zenbevio.nativedialog.NativeDialog;
import com.zenbevio.notification.UnityNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

/**
 * The start, as the game runs it: Android launches UnityMainActivity from a notification tap,
 * then this does the part of the Unity engine's scripts and prints what the plug-in gives back.
 * Run it with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() {
        // setup() runs the activity through create, start and resume, so the launch intent has
        // been handled before the source is read.
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class,
                new Intent().putExtra("notification_source", "daily_bonus")).setup().get();
        System.out.println("GetNotificationSource() = " + UnityMainActivity.GetNotificationSource());

        int dialogId = NativeDialog.OpenAlertDialog("Quit?", "Leave the puzzle?", "Yes", "No", "DialogReceiver");
        System.out.println("OpenAlertDialog(...) = " + dialogId);
        // This reads the dialog Robolectric last recorded as shown; the cast requires it to be an
        // android.app.AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        UnityNotification.SetNotification(7, 1, 9, 30, 0, "New puzzles", "Today's puzzles are ready", "Puzzles", "daily_bonus");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Peeking leaves the alarm scheduled. If SetNotification scheduled nothing, alarm is null
        // and the next line throws.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        System.out.println("alarm set for " + new Date(alarm.getTriggerAtMs()));
        // Firing sends the alarm's PendingIntent as the system would; the idle that follows lets
        // the resulting work post the notification.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification posted: " + posted.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + posted.extras.getString(Notification.EXTRA_TEXT));
        }
        // Each line reads gameObject, methodName and message, separated by tabs, as
        // UnityPlayer.UnitySendMessage formats them.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("UnitySendMessage: " + line.msg);
        }
    }
}
