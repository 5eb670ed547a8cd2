/*
 * Schedules, shows and clears local notifications for a Unity game through Android alarms.
 * SetNotification works out a local fire time and sets a wake-up alarm whose broadcast comes back
 * to this receiver, carrying the notification text and schedule in intent extras. onReceive turns
 * those extras into a posted notification and, for repeating ones, sets the next alarm first. The
 * static helpers act on UnityPlayer.currentActivity to cancel alarms, remove posted notifications,
 * read or reset the launch intent, and open the settings screens.
 */
package com.zenbevio.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;

import androidx.core.app.NotificationManagerCompat;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class UnityNotification extends BroadcastReceiver
{
    /**
     * Uses the current Unity activity as the context, so it needs a live activity.
     */
    static public void SetNotification(final int id, final int daysFromToday, final int hour, final int minute, final long repeatIntervalMillis, final String title, final String text, final String ticker, final String userData)
    {
        SetNotification(UnityPlayer.currentActivity, id, daysFromToday, hour, minute, repeatIntervalMillis, title, text, ticker, userData);
    }

    /**
     * The id is both the alarm's request code and the posted notification's id. Calling again with
     * the same id replaces the earlier alarm and its extras, because FLAG_UPDATE_CURRENT
     * overwrites the matching PendingIntent.
     */
    static public void SetNotification(final Context context, final int id, final int daysFromToday, final int hour, final int minute, final long repeatIntervalMillis, final String title, final String text, final String ticker, final String userData)
    {
        // Negative day counts are clamped to zero, so a past date is never targeted on purpose.
        int dayOffset = 0;
        if(daysFromToday < 0) dayOffset = 0;
        else dayOffset = daysFromToday;

        // Starts from the device's current local date and time in the default time zone.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Time of day is set before days are added. For example, daysFromToday 2 with 08:30 fires
        // the day after tomorrow at 08:30. Adding across the year end rolls the year.
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);

        // Push to the next day if the fire time is less than a minute away or already past
        if (calendar.getTimeInMillis() < (System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS))
        {
            // For example, if it is 09:00 and 08:00 today is requested, the time has passed, so
            // the alarm fires tomorrow at 08:00. A request for 09:00:30 also moves to tomorrow,
            // because it is under a minute away.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The explicit component makes the alarm's broadcast reach this class's onReceive.
        final Intent intent = new Intent(context, UnityNotification.class);

        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("message", text);
        intent.putExtra("notification_source", userData);
        intent.putExtra("id", id);

        // Negative interval means daily repeat, zero means one-time
        long millisInterval = repeatIntervalMillis;
        if (millisInterval < 0)
        {
            millisInterval = AlarmManager.INTERVAL_DAY;
        }

        // The extra is only written for a positive interval, so onReceive's default of 0 marks a
        // one-time alarm.
        if (millisInterval > 0)
        {
            intent.putExtra("repeat_time", millisInterval);
        }
        // Hour and minute travel with the alarm so onReceive can compute the next occurrence
        // without other stored state.
        intent.putExtra("fire_hour", hour);
        intent.putExtra("fire_minute", minute);

        // Below KitKat set is treated as exact, from 19 to 22 setExact keeps the exact time, and
        // from 23 the alarm may also fire in Doze idle mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * The bare intent still matches the scheduled one, because Android ignores extras when
     * comparing PendingIntents; only the class and the request code id must agree. A notification
     * that is already showing is not removed.
     */
    static public void CancelNotification(final int id)
    {
        Activity activity = UnityPlayer.currentActivity;
        final AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        final Intent i = new Intent(activity, UnityNotification.class);
        PendingIntent pi = PendingIntent.getBroadcast(activity, id, i, 0);
        am.cancel(pi);
    }

    /**
     * Removes a posted notification with this id but leaves any pending alarm, so a repeating one
     * will appear again.
     */
    static public void CleanNotification(final int id)
    {
        Activity activity = UnityPlayer.currentActivity;
        final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    static public void CleanAllNotifications()
    {
        Activity activity = UnityPlayer.currentActivity;
        final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Reads a string extra from the intent that launched the activity, such as the
     * notification_source set in onReceive, and gives null when it is absent.
     */
    static public String GetIntent(final String key)
    {
        Intent intent = UnityPlayer.currentActivity.getIntent();
        return intent.getStringExtra(key);
    }

    static public void ClearIntent()
    {
        // With an empty intent in place, later GetIntent calls return null, so one notification
        // tap is not handled twice.
        UnityPlayer.currentActivity.setIntent(new Intent());
    }

    static public boolean AreNotificationsEnabled()
    {
        return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }

    static public void OpenNotificationSettings()
    {
        try
        {
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra("app_package", UnityPlayer.currentActivity.getPackageName());
            settingsIntent.putExtra("app_uid", UnityPlayer.currentActivity.getApplicationInfo().uid);

            // The app_package and app_uid extras are read by the settings screen on API 21 to 25.
            // If no activity handles the action, the app details screen is opened instead.
            safedk_Activity_startActivity(UnityPlayer.currentActivity, settingsIntent);
        }
        catch (Exception e)
        {
            // Any exception from the first attempt lands here and opens the app details screen,
            // which is keyed by the package URI.
            Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            fallbackIntent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));

            safedk_Activity_startActivity(UnityPlayer.currentActivity, fallbackIntent);
        }
    }

    /**
     * Opens the app details screen directly, with no attempt at the notification settings screen.
     */
    static public void OpenSettings()
    {
        Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        fallbackIntent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));

        safedk_Activity_startActivity(UnityPlayer.currentActivity, fallbackIntent);
    }

    // This function will be triggered if the target device received this request, display the notification
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String ticker = intent.getStringExtra("ticker");
        final String title = intent.getStringExtra("title");
        final String message = intent.getStringExtra("message");
        final String notiSource = intent.getStringExtra("notification_source");

        final int id = intent.getIntExtra("id", 0);
        // Missing extras fall back to 0, which means a one-time alarm and id 0.
        final long repeatTime = intent.getLongExtra("repeat_time", 0);
        if (repeatTime > 0)
        {
            final int hour = intent.getIntExtra("fire_hour", 0);
            final int minute = intent.getIntExtra("fire_minute", 0);

            // daysFromToday 0 targets today, and the one-minute check in SetNotification pushes it
            // to tomorrow. So the step is always one day, whatever repeatTime holds.
            SetNotification(context, id, 0, hour, minute, repeatTime, title, message, ticker, notiSource);
        }

        final Resources res = context.getResources();

        Class mainActivity = null;
        try
        {
            // The main activity is looked up by name at runtime.
            mainActivity = Class.forName("com.unity3d.player.UnityMainActivity");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        final Intent mainIntent = new Intent(context, mainActivity); // bring up previous activity
        mainIntent.putExtra("notification_source", notiSource);

        // Every notification uses request code 0 here, so FLAG_UPDATE_CURRENT makes the latest
        // notification_source replace the one in earlier content intents.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification.Builder notificationBuilder= new Notification.Builder(context);
        notificationBuilder
                .setContentIntent(pendingIntent) // bring previous activity
                .setWhen(System.currentTimeMillis()) // set when the notification displays, here set to now
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);


        // The small icon is the app's launcher icon from its ApplicationInfo.
        final PackageManager packageManager = context.getPackageManager();
        try
        {
            String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            final int iconId = applicationInfo.icon;
            notificationBuilder.setSmallIcon(iconId); // ICO appears in the upper left corner
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // A failed lookup returns before posting anything, but for a repeating notification
            // the next alarm has already been set above.
            return;
        }

        // Looks up a drawable named app_icon in the app's resources at runtime.
        final int largeIconId = res.getIdentifier("app_icon", "drawable", context.getPackageName());
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(res, largeIconId);
        notificationBuilder.setLargeIcon(largeIconBitmap); // Large ICO in notification


        // The ticker is only set when it is non-null and not empty.
        if(ticker!= null && ticker.length()>0) notificationBuilder.setTicker(ticker);



        // Uses the system's default notification sound.
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Send the notification
        final Notification notification = notificationBuilder.getNotification();
        // Posting with the alarm's id replaces an earlier notification with the same id, and
        // CleanNotification(id) can remove it.
        notificationManager.notify(id, notification);
    }

    /**
     * Logs the call through the bundled Logger before starting the activity. A null intent is
     * ignored and nothing is started.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
        {
            return;
        }
        activity.startActivity(intent);
    }
}
