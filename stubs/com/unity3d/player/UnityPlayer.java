package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's host class, which Unity itself supplies at run time and which is left out of
 * the plug-in's jar. It holds only the two members the plug-in uses, and logs each message under
 * the tag "Unity" instead of handing it to a game object.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObjectName_, String methodName_, String message_)
	{
		Log.i("Unity", gameObjectName_ + "." + methodName_ + " " + message_);
	}
}
