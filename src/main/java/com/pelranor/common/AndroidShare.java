/*
 * Hands a title, a text and a link to the system share chooser. IniAndroidShare must store the
 * activity before GameShare is called. The intent is built on the calling thread and started on
 * the UI thread; the image path, the share type and the extra arguments are not used.
 */
package com.pelranor.common;

import android.app.Activity;
import android.content.Intent;

public class AndroidShare {
    public static String strAppID = "";
    private static Activity m_MainActivity = null;

    public static void IniAndroidShare(Activity activity) {
        m_MainActivity = activity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 系统分享不回传结果
    }

    // 标题、内容和链接交给系统的分享选择框
    public static void GameShare(String strShareType, String strImagePath, String strTitle, String strText, String strUrl,
                                 String strAppID, String strExtra1, String strExtra2, String strExtra3, String strExtra4) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
        intent.putExtra(Intent.EXTRA_TEXT, strText + "\n" + strUrl);
        m_MainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The chooser's title is the share title, and the ACTION_SEND intent travels
                // inside it as EXTRA_INTENT.
                m_MainActivity.startActivity(Intent.createChooser(intent, strTitle));
            }
        });
    }
}
