/*
 * Exercises NativeDialog's alert dialogs and its toast under Robolectric, with UnityMainActivity
 * set up before each test so the plug-in has a current activity. Each test opens a dialog, reads
 * it back as the latest shown dialog, and presses a button or Back. It then checks the last
 * UnitySendMessage log line, which must read receiver, reply method and the id OpenAlertDialog
 * returned, separated by tabs. The main looper is idled before a dialog is read and after each
 * press, so anything the plug-in posts to it has run first.
 */
package com.zenbevio.nativedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogTest {

    @Before
    public void startGame() {
        // Setting up the activity makes it UnityPlayer.currentActivity, the activity the static
        // NativeDialog calls are made against.
        Robolectric.buildActivity(UnityMainActivity.class).setup();
    }

    private static AlertDialog shownDialog() {
        // Idling first lets a dialog shown through a posted task appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastMessage() {
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // With no logged line, get(-1) throws, so a press that sent no message fails here rather
        // than comparing a stale value.
        return lines.get(lines.size() - 1).msg;
    }

    @Test
    public void threeButtonDialogShowsItsTextAndReportsEachButtonWithItsId() {
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        String[] replies = {"OnPositive", "OnNegative", "OnNeutral"};
        // Starting from 0 also requires the first id to be non-zero.
        int previousId = 0;
        for (int i = 0; i < buttons.length; i++) {
            int id = NativeDialog.OpenAlertDialog("Quit?", "Leave the puzzle?", "Yes", "No", "Later", "Receiver");
            // Only consecutive ids are compared: with three dialogs this proves id1 != 0, id2 !=
            // id1 and id3 != id2, not that all three differ.
            assertNotEquals(previousId, id);
            previousId = id;
            AlertDialog dialog = shownDialog();
            assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
            assertEquals("Leave the puzzle?", shadowOf(dialog).getMessage().toString());
            assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

            // Pass i presses only buttons[i], so each of the three buttons is tried once on its
            // own new dialog and must report replies[i].
            press(dialog, buttons[i]);
            assertEquals("Receiver\t" + replies[i] + "\t" + id, lastMessage());
        }
    }

    @Test
    public void twoButtonDialogReportsItsButtonsAndBackAsNegative() {
        int id = NativeDialog.OpenAlertDialog("Hint", "Use a hint?", "Yes", "No", "Receiver");
        AlertDialog dialog = shownDialog();
        // With no third label the neutral button view still exists but is GONE.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Receiver\tOnPositive\t" + id, lastMessage());

        id = NativeDialog.OpenAlertDialog("Hint", "Use a hint?", "Yes", "No", "Receiver");
        // Back cancels the dialog, and a cancel must be reported as OnNegative with the new
        // dialog's id.
        shownDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Receiver\tOnNegative\t" + id, lastMessage());
    }

    @Test
    public void oneButtonDialogReportsItsButtonAndBackAsNegative() {
        int id = NativeDialog.OpenAlertDialog("Sorry", "No connection", "OK", "Receiver");
        AlertDialog dialog = shownDialog();
        // The single label goes on the negative button while the positive one is hidden, so both
        // the button and Back report OnNegative.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Receiver\tOnNegative\t" + id, lastMessage());

        id = NativeDialog.OpenAlertDialog("Sorry", "No connection", "OK", "Receiver");
        shownDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Receiver\tOnNegative\t" + id, lastMessage());
    }

    @Test
    public void showToastTextShowsALongToast() {
        NativeDialog.ShowToastText("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The toast must use LENGTH_LONG rather than LENGTH_SHORT.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
