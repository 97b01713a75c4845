package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, which the game's Unity runtime provides. Here it is a
 * plain activity so that MainActivity can run without the engine.
 */
public class UnityPlayerActivity extends Activity
{
}
