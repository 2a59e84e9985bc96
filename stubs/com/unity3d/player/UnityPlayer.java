// Stand-in for the Unity engine's UnityPlayer (outside code): only what this library calls.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's current activity, as Unity keeps it. */
    public static Activity currentActivity;
}
