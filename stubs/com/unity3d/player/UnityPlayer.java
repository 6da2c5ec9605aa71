/*
 * Stand-in for the Unity engine's player, which can't be had here: a message sent to a game
 * object is only logged, with the object, method and message it is given.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /**
     * Unity delivers this message to the named game object; this stub only logs it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
