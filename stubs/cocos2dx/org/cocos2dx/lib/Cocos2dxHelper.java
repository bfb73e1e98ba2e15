/*
 * Stand-in for the Cocos2d-x engine's helper. The engine sets up its audio, assets and preferences
 * here; the stand-in has none of them.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    public static void init(Activity activity) {
    }
}
