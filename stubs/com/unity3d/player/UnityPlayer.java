// Stand-in for Unity's player, which is the host of this plug-in and is not rebuilt here.
// It holds only what the activities use; in a game, Unity's own class takes its place.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	/** Tag of the log lines that stand for what Unity would receive. */
	public static final String TAG = "UnityPlayer";

	/** The activity Unity runs in, set by UnityPlayerActivity.onCreate. */
	public static Activity currentActivity;

	/** Logs the message that Unity would deliver to the method of the named game object. */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
	}
}
