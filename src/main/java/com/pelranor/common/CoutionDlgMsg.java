/*
 * Shows an alert with a title, a message and one button that only dismisses it; the caller may be
 * on any thread, because the dialog is built on the UI thread. lobby.getContext() must return an
 * Activity, or the cast fails.
 */
package com.pelranor.common;

import android.app.Activity;
import android.app.AlertDialog;

import com.pelranor.lobby.lobby;

public class CoutionDlgMsg {
    public static void ShowCoutionDlg(final String strTitle, final String strMsg, final String strButton) {
        final Activity activity = (Activity) lobby.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(strTitle)
                        .setMessage(strMsg)
                        .setPositiveButton(strButton, null)
                        .create().show();
            }
        });
    }
}
