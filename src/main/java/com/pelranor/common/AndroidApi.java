/*
 * Static bridge that the native game library calls to reach Android: it opens the web page dialog
 * or a browser, installs an APK, copies a picture into the gallery, and reads the package name,
 * version, MAC address and a writable resource folder. Results travel back to the game through the
 * native callbacks declared below. IniAndroidApi must run before any other call, because it stores
 * the activity and builds the main-thread handler. Message 165 on that handler closes the current
 * page, and message 178 hands its string payload to the game. Install and picture saving may first
 * ask for a permission; the answer comes back through lobby.onRequestPermissionsResult, which
 * re-enters InstallApp or CallBackSavePicture. onActivityResult routes request 6 to the page and
 * request 10012 back to InstallApp.
 */
package com.pelranor.common;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.pelranor.lobby.lobby;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidApi {
    /**
     * Set only by IniAndroidApi; every method that uses it assumes that call has already been
     * made.
     */
    public static Activity m_MainActivity = null;
    public static Handler handlerMsg = null;
    /**
     * Kept so that returning from the unknown-sources settings screen (request 10012) can retry
     * the same file without the game asking again.
     */
    public static String m_strAppInstallPath = "";
    private static String m_strSDResPath = "";
    /**
     * The page most recently opened by OpenWebView; message 165 sets it back to null, so later
     * upload results and closes are ignored.
     */
    private static MyWebView m_WebView = null;

    // 由游戏的 so 实现
    public static native void nativeSendUserData(String strData);
    public static native void nativeSendSetUserNameAndPwdReq(String strUserName, String strPassword);
    public static native void nativeCallBackImageTake(int iRet);
    public static native void nativeCallBackIntentMsg(String strUserName, String strPassword, String strMsg);
    public static native void nativeCallBackWebMsg(String strMsg);
    public static native void nativeCallBackSavePicture(String strName, int iRet);

    public static void IniAndroidApi(Activity activity) {
        m_MainActivity = activity;
        // Bound to the main looper, so the dismiss and the native call run on the UI thread
        // whichever thread sends the message.
        handlerMsg = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 165) {
                    // 关闭网页
                    if (m_WebView != null) {
                        m_WebView.dismiss();
                        m_WebView = null;
                    }
                } else if (msg.what == 178) {
                    // 网页的消息交给游戏
                    nativeCallBackWebMsg((String) msg.obj);
                }
            }
        };
        // Resolves the folder at start-up so that GetSDResPath normally returns the cached value.
        ResetSDResPath();
    }

    public static void OpenWebView(final String strUrl, final String strTitle, final String strNeedRotate) {
        m_MainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // InitInfo stores the page settings in MyWebView's static fields, and it runs
                // before the constructor so the new dialog is built from these settings.
                MyWebView.InitInfo(strUrl, strTitle, strNeedRotate);
                m_WebView = new MyWebView(m_MainActivity);
                m_WebView.show();
            }
        });
    }

    public static void OpenWebViewByScheme(String strUrl) {
        // No title and rotation flag "0", the same values a plain full-screen page gets.
        OpenWebView(strUrl, "", "0");
    }

    public static void OpenBrowser(String strUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lobby.getContext().startActivity(intent);
    }

    public static String GetSelfPackageName() {
        return lobby.getContext().getPackageName();
    }

    public static String GetSelfVersion() {
        try {
            Context context = lobby.getContext();
            // Reads versionName of this app's own package; a NameNotFoundException gives an empty
            // string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String GetMacAddr() {
        try {
            // Any failure, such as a missing service or a refused permission, gives an empty
            // string, and so does a null MAC address.
            WifiManager wifi = (WifiManager) lobby.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String strMac = wifi.getConnectionInfo().getMacAddress();
            return strMac == null ? "" : strMac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String GetSDResPath() {
        // An empty path means the folder was never resolved, so it is resolved again here.
        if (m_strSDResPath.isEmpty())
            ResetSDResPath();
        return m_strSDResPath;
    }

    // 外部存储可用时用应用的外部目录，否则用内部目录
    public static void ResetSDResPath() {
        Context context = lobby.getContext();
        File dir = null;
        // When external storage is not mounted, or getExternalFilesDir returns null, the internal
        // files folder is used instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        // mkdirs makes sure the folder exists; the trailing "/" lets callers append a bare file
        // name, as in GetSDResPath() + "head.jpg".
        dir.mkdirs();
        m_strSDResPath = dir.getAbsolutePath() + "/";
    }

    public static void InstallApp(String strPath) {
        m_strAppInstallPath = strPath;
        Activity activity = m_MainActivity;
        // From API 26 on, the app needs permission to request installs; without it the method
        // returns early, and the saved path lets the retry reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            // 先申请安装权限，lobby.onRequestPermissionsResult 再调用本函数
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, lobby.INSTALL_PACKAGES_REQUEST_CODE);
            return;
        }
        File file = new File(strPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 6 is the file chooser opened for an upload field on the page.
        if (requestCode == 6) {
            // 网页上传文件
            if (m_WebView != null)
                m_WebView.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 10012) {
            // 从未知来源设置页返回，再试一次安装
            InstallApp(m_strAppInstallPath);
        }
    }

    // 返回图片在图库中的位置；需先申请存储权限时返回 "1"，结果由 CallBackSavePicture 告诉游戏；失败返回 "2"
    public static String onSavePicture(String strPath) {
        Activity activity = m_MainActivity;
        // Before API 29, writing into the shared image collection needs WRITE_EXTERNAL_STORAGE;
        // from API 29 on, the insert below works without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 先申请存储权限，lobby.onRequestPermissionsResult 再调用 CallBackSavePicture
            lobby.strSavePicName = strPath;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, lobby.SAVE_PICTURE_REQUEST_CODE);
            return "1";
        }
        // Copies the file's bytes into a new MediaStore image row named after the file and always
        // typed image/jpeg; any exception on the way gives "2".
        try (InputStream in = new FileInputStream(strPath)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(strPath).getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of file.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            return uri.toString();
        } catch (Exception e) {
            System.out.println("onSavePicture Exception:" + e.getMessage());
        }
        return "2";
    }

    /**
     * iRet 0 means the storage permission was granted, so the save is tried now; if it returns "2"
     * the game receives 1 instead, and any non-zero iRet is passed on unchanged.
     */
    public static void CallBackSavePicture(String strName, int iRet) {
        if (iRet == 0 && onSavePicture(strName).equals("2"))
            iRet = 1;
        nativeCallBackSavePicture(strName, iRet);
    }

    public static void onResum() {
        // 恢复时本侧无事可做：网页和安装都由各自的回调继续
    }
}
