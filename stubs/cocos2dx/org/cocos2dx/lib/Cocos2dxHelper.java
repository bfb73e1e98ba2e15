/*
 * Stand-in for the Cocos2d-x engine's helper: keeps the activity, as the engine does.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity sActivity = null;

    public static void init(Activity activity) {
        sActivity = activity;
    }
}
