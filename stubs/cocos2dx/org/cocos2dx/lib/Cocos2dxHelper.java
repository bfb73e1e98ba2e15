/*
 * Stand-in for the Cocos2d-x engine's helper: the engine sets itself up here; the stand-in has
 * nothing to set up.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    public static void init(Activity activity) {
    }
}
