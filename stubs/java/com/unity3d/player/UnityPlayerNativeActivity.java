/*
 * Stand-in for Unity's UnityPlayerNativeActivity, the activity that hosts the Unity player. There is
 * no Unity engine here: it is a plain Activity; the game's C# side is played by the run command and
 * the tests, which make the calls Unity's scripts would make.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
