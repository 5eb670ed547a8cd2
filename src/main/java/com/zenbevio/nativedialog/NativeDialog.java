/*
 * Shows native Android alert dialogs and toasts for Unity callers, and reports which button was
 * pressed back to a Unity object by name. Each OpenAlertDialog overload takes a fresh id from the
 * shared dialogId counter and hands it back right away. The dialog itself is built and shown later
 * on the activity's UI thread. Every click or cancel calls UnitySendMessage on the given receiver
 * with OnPositive, OnNegative or OnNeutral and the same id as a string, so the caller can match
 * replies to the dialogs it opened.
 */
package com.zenbevio.nativedialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class NativeDialog  {
    /**
     * Counter shared by all three overloads. The pre-increment means the first dialog gets id 1,
     * the next 2, and so on. After Integer.MAX_VALUE it wraps to negative values.
     */
    public static int dialogId = 0;

    public static int OpenAlertDialog(final String title, final String message, final String positiveLabel, final String negativeLabel, final String neutralLabel, final String unityReceiver){
        // Captured as a final local so every listener created below reports this dialog's id, even
        // if other dialogs have advanced dialogId by the time a button is tapped.
        final int id = ++dialogId;

        // Building and showing the dialog is posted to the UI thread. The method may therefore
        // return the id before the dialog is visible, and replies always arrive later through
        // UnitySendMessage.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is sent as its decimal text, for example "3" for the third dialog
                        // opened since start.
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
                    }
                };

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnPositive", String.valueOf(id));
                    }
                };

                DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnNeutral", String.valueOf(id));
                    }
                };

                // Dismissing without a button, such as with the back key, reports OnNegative too.
                // The receiver sees the same message as a negative-button tap.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
                    }
                };

                // show() returns the dialog only after it has been created. The getButton calls
                // below depend on that: before show() there are no buttons to look up.
                AlertDialog alertDialog =
                        new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(title)
                                .setMessage(message)
                                .setNegativeButton(negativeLabel, negativeListener)
                                .setPositiveButton(positiveLabel, positiveListener)
                                .setNeutralButton(neutralLabel, neutralListener)
                                .setOnCancelListener(cancelListener)
                                .show();

                // Turns off the theme's all-caps styling so the labels appear exactly as the
                // caller passed them.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
            }
        });

        return id;
    }

    /**
     * Two-button overload: the same flow as above without a neutral button. Cancel again maps to
     * OnNegative.
     */
    public static int OpenAlertDialog(final String title, final String message, final String positiveLabel, final String negativeLabel, final String unityReceiver){
        final int id = ++dialogId;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {


                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnPositive", String.valueOf(id));
                    }
                };

                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
                    }
                };

                AlertDialog alertDialog =
                        new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(positiveLabel, positiveListener)
                                .setNegativeButton(negativeLabel, negativeListener)
                                .setOnCancelListener(cancelListener)
                                .show();

                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
            }
        });

        return id;
    }

    /**
     * Single-button overload. Only a negative button labelled negativeLabel is shown, so every way
     * of closing the dialog reports OnNegative with this id.
     */
    public static int OpenAlertDialog(final String title, final String message, final String negativeLabel, final String unityReceiver){
        final int id = ++dialogId;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {

                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
                    }
                };

                AlertDialog alertDialog =
                        new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(title)
                                .setMessage(message)
                                .setNegativeButton(negativeLabel, negativeListener)
                                .setOnCancelListener(cancelListener)
                                .show();

                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
            }
        });

        return id;
    }

    /**
     * Shows a long toast on the UI thread. There is no id and no reply to Unity.
     */
    public static void ShowToastText(final String text){

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run(){
                Toast.makeText(UnityPlayer.currentActivity , text , Toast.LENGTH_LONG).show();
            }
        });
    }
}
