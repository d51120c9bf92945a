// Stand-in for Unity's player: logs each message sent to a game object.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(gameObject, methodName + " " + message);
	}
}
