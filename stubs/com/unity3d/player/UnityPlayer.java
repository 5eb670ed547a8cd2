// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it holds the running
// activity and, in place of handing a message to a game object's script, writes it as one log line.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The tag under which every UnitySendMessage line is logged. */
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    /** Logs "gameObject methodName message", tab-separated, under TAG. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "\t" + methodName + "\t" + message);
    }
}
