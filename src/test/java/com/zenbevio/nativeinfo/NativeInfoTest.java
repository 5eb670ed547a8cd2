/*
 * Checks NativeInfo's device queries and actions against Robolectric's shadow services, with
 * UnityMainActivity set up before each test. Accounts, secure settings and the clipboard are
 * filled or read through the activity. NativeInfo's static methods are called without being passed
 * a context.
 */
package com.zenbevio.nativeinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeInfoTest {

    private UnityMainActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
    }

    @Test
    public void getEmailAccountGivesTheFirstAccountNamedLikeAnEmailAddress() {
        // With no accounts the result is the empty string, not null.
        assertEquals("", NativeInfo.GetEmailAccount());

        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("player_one", "com.game"));
        // An account whose name does not look like an e-mail address is skipped, whatever its
        // type.
        assertEquals("", NativeInfo.GetEmailAccount());

        shadowOf(accounts).addAccount(new Account("first@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("second@example.com", "com.google"));
        // When two accounts match, the one added first is returned.
        assertEquals("first@example.com", NativeInfo.GetEmailAccount());
    }

    @Test
    public void startAddGoogleAccountIntentOpensTheAddAccountScreenForGoogle() {
        NativeInfo.StartAddGoogleAccountIntent();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", started.getAction());
        assertArrayEquals(new String[] {"com.google"}, started.getStringArrayExtra("account_types"));
        // The mask checks only that FLAG_ACTIVITY_NEW_TASK is set; other flags may be present as
        // well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void getAndroidIdGivesTheDevicesId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The stored value must come back exactly as written.
        assertEquals("9774d56d682e549c", NativeInfo.GetAndroidID());
    }

    @Test
    public void getGoogleAdvertiseIdGivesEmptyWithoutPlayServices() {
        // With no advertising id available in this environment, the call must return the empty
        // string instead of null or an exception.
        assertEquals("", NativeInfo.GetGoogleAdvertiseID());
    }

    @Test
    public void copyToClipboardPutsPlainText() {
        NativeInfo.CopyToClipboard("WORD");
        // The clipboard write may be posted to the main looper, so the looper is idled before the
        // clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("text/plain", clipboard.getPrimaryClipDescription().getMimeType(0));
        assertEquals("WORD", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
