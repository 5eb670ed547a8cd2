/*
 * Checks that UnityMainActivity keeps a static notification source taken from the intents it
 * receives. A non-empty "notification_source" extra replaces the source, an intent with no extra
 * or an empty one leaves it unchanged, and ClearNotificationSource resets it to the empty string.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityMainActivityTest {

    @Before
    public void clearSource() {
        // The source is static and survives from one test to the next, so it is cleared before
        // each test.
        UnityMainActivity.ClearNotificationSource();
    }

    private static Intent withSource(String source) {
        return new Intent().putExtra("notification_source", source);
    }

    @Test
    public void keepsTheLastNonEmptySourceUntilCleared() {
        ActivityController<UnityMainActivity> controller =
                Robolectric.buildActivity(UnityMainActivity.class, withSource("daily")).setup();
        assertSame(controller.get(), UnityPlayer.currentActivity);
        assertEquals("daily", UnityMainActivity.GetNotificationSource());

        // newIntent hands the intent to the activity that is already running, as a later
        // notification tap would, without creating a new activity.
        controller.newIntent(withSource("weekly"));
        assertEquals("weekly", UnityMainActivity.GetNotificationSource());

        // Neither a missing extra nor an empty one may overwrite "weekly".
        controller.newIntent(new Intent());
        controller.newIntent(withSource(""));
        assertEquals("weekly", UnityMainActivity.GetNotificationSource());

        UnityMainActivity.ClearNotificationSource();
        assertEquals("", UnityMainActivity.GetNotificationSource());
    }
}
