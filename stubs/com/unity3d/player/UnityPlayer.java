// Stand-in for the Unity player, which is not rebuilt here: the game's player sets currentActivity.
// It builds with the library and its tests only; the jar leaves it out, as Unity supplies the real one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
