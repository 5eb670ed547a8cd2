/*
 * Static helpers that Unity calls to read device and account identifiers, open the system
 * add-account screen and write to the clipboard. Each one uses UnityPlayer.currentActivity as its
 * Context. The two lookups that can fail, the email and the advertising ID, catch their exceptions
 * and return an empty string instead, so the caller gets "" rather than an error.
 */
package com.zenbevio.nativeinfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.regex.Pattern;

public class NativeInfo {

    /**
     * Log tag used by GetEmailAccount when it logs a failure.
     */
    private static String tag = "[unity]";

    /**
     * Walks the visible accounts and returns the first name that matches Android's email pattern.
     * It returns "" when nothing matches or the lookup throws; the exception is logged and not
     * rethrown.
     */
    public static String GetEmailAccount()
    {
        String email = "";

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        try
        {
            AccountManager am = AccountManager.get(UnityPlayer.currentActivity);
            Account[] accounts = am.getAccounts();
            for (Account account : accounts)
            {
                if (emailPattern.matcher(account.name).matches())
                {
                    email = account.name;
                    break;
                }
            }
        }
        catch (Exception exception)
        {
            Log.d(tag, "GetEmailAccount exception: "+exception);
        }
        return email;
    }

    /**
     * Opens the system add-account settings screen limited to the "com.google" account type. The
     * launch goes through the logging wrapper below.
     */
    public static void StartAddGoogleAccountIntent()
    {
        Intent intent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("account_types", new String[] { "com.google" });
        safedk_Activity_startActivity(UnityPlayer.currentActivity, intent);
    }

    public static String GetAndroidID()
    {
        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the advertising ID only when limit-ad-tracking is off. It returns "" when tracking
     * is limited, when the info is null, or when any of the four caught exceptions occurs. The
     * library throws IllegalStateException when this is called on the main thread, so a
     * main-thread call also yields "".
     */
    public static String GetGoogleAdvertiseID()
    {
        String advertiseID="";

        try
        {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
            if(adInfo!=null){
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    advertiseID = adInfo.getId();
                }
            }
        } catch (IllegalStateException e)
        {

        }
        catch (GooglePlayServicesRepairableException e)
        {

        }
        catch (IOException e) {

        } catch (GooglePlayServicesNotAvailableException e) {

        }

        return advertiseID;
    }

    public static void CopyToClipboard(final String input)
    {
        // The clipboard is set from the UI thread. The clip carries the fixed label "label" and
        // the input as plain text.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData
                        .newPlainText("label", input);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Logs the call through the SafeDK Logger, then starts the activity. A null intent is silently
     * ignored.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
