/*
 * Records a non-empty "notification_source" extra from both the launch intent and later
 * re-delivered intents into a static field, exposes it through GetNotificationSource until
 * ClearNotificationSource resets it, and passes share-related activity and permission results to
 * NativeShare.
 */
package com.unity3d.player;

import android.content.Intent;
import android.os.Bundle;

import com.zenbevio.nativeshare.NativeShare;

public class UnityMainActivity extends UnityPlayerActivity
{
    /**
     * Static, so the value outlives any one activity instance; an empty string means no source is
     * recorded.
     */
    private static String notificationSource = "";

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        DealNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        DealNewIntent(newIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only NativeShare's request code is forwarded to it; results for any other code are
        // dropped without calling the base class.
        if(requestCode == NativeShare.requestCode)
            NativeShare.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Every permission result goes to NativeShare whatever its request code, and the base
        // class is not called.
        NativeShare.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static void DealNewIntent(Intent intent)
    {
        if (intent != null)
        {
            String currentNotificationSource = intent.getStringExtra("notification_source");
            // A null or empty extra leaves the previous value, so an intent without the extra does
            // not erase a source that has not been read yet.
            if (currentNotificationSource != null && !currentNotificationSource.isEmpty())
                notificationSource = currentNotificationSource;
        }
    }

    public static String GetNotificationSource()
    {
        return notificationSource;
    }

    public static void ClearNotificationSource(){
        notificationSource = "";
    }
}
