/*
 * Lifecycle hooks that the lobby calls at each activity stage; each one only writes an info log
 * under the tag AndroidThirdApi. LobbyTest takes the first word of each log line to check which
 * hooks were reached, so each message must begin with the hook's name followed by a space.
 */
package com.pelranor.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

// 第三方 SDK 的生命周期钩子；当前版本未接入第三方 SDK，只记录调用
public class AndroidThirdApi {
    private static final String TAG = "AndroidThirdApi";

    public static void IniAndroidVac(Activity activity) {
        Log.i(TAG, "IniAndroidVac");
    }

    public static void onStart() {
        Log.i(TAG, "onStart");
    }

    public static void onStop() {
        Log.i(TAG, "onStop");
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public static void onNewIntent(Intent intent) {
        // The intent's text follows the space, so the first word stays the hook name.
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode);
    }
}
