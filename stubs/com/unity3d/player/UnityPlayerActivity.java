// Stand-in for the Unity engine's UnityPlayerActivity, which is not rebuilt here: a plain activity
// that makes itself UnityPlayer.currentActivity, the activity the plug-in's static methods use.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
    }
}
