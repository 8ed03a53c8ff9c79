/*
 * Stand-in for Unity's player activity. Unity is the host that loads this app's VmCool and is not
 * served by any registry; this plain Activity only lets VmCool be built and started here. It shows
 * no game.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
