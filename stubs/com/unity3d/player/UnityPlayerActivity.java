// Stand-in for Unity's player activity, which is the host of this plug-in and is not rebuilt here.
// Like Unity's, its onCreate makes it UnityPlayer.currentActivity; in a game, Unity's own class takes its place.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity
	extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unlike Unity's, this onCreate creates no player view.
		UnityPlayer.currentActivity = this;
	}
}
