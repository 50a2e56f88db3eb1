// Stand-in for the Unity engine's player: each message sent to the game is logged under one tag.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /** The log tag under which every message to the game is written as "object.method text". */
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
