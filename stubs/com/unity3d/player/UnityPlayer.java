package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which hosts this code on a phone. It is not rebuilt:
 * a message to the game is printed as one line and logged under the tag "UnityPlayer".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + " " + method + " " + message;
        System.out.println(line);
        Log.i("UnityPlayer", line);
    }
}
