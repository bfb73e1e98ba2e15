/*
 * Stand-in for the engine's screen helper: lays the window into the display cutout and hides the
 * navigation bar, for real.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.base.ApiModelHelper;

/**
 * From Android P, requests short-edge cutout layout; the hide methods apply sticky immersive flags
 * hiding navigation and status bars, skipping a null window.
 */
public class ExScreenAdapt {
    public static void setFullScreenWindowLayoutInDisplayCutout(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            ApiModelHelper.setLayoutInDisplayCutoutMode(lp,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(lp);
        }
    }

    public static void hideBottomMenu(Activity activity) {
        hideBottomMenuWithWindow(activity.getWindow());
    }

    public static void hideBottomMenuWithWindow(Window window) {
        if (window == null)
            return;
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
