package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player. No game is there to take the messages, so each one is written
 * to the log under the tag "Unity" as "object.method: message".
 */
public class UnityPlayer
{
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(TAG, gameObject + "." + method + ": " + message);
	}
}
