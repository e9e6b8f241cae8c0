package com.renratia.utils;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

/**
 * Sends a message to a method of a game object in the Unity scene.
 */
public class UnityMessenger {
    private static final String TAG = UnityMessenger.class.getSimpleName();

    public static void sendMessage(String gameObject, String method, String message) {
        Logging.log(TAG, "sendMessage(" + gameObject + ", " + method + ", " + message + ")");
        // The object and method are matched by name, and the message goes across as one string.
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
