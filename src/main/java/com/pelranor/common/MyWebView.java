/*
 * Shows a web page inside a Dialog owned by the lobby activity, either full-screen or in a sized
 * dialog style, and lets the page's script call back into the app through an object named wst. A
 * static InitInfo call must come before the dialog is built, because the constructor passes the
 * style stored there to Dialog and onCreate reads the stored URL and title. Page events go through
 * a WebViewClient and a WebChromeClient: they post progress and alert messages to handlerMsg, hand
 * non-HTTP links to other apps, and open pop-up windows in one child WebView. Every way of closing
 * ends in quitWebView, which in recharge mode first confirms or reports the transaction and then
 * posts a quit message to AndroidApi.handlerMsg.
 */
package com.pelranor.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelranor.lobby.lobby;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyWebView extends Dialog {

    /**
     * Static because super(context, iWndStyle) needs it before any instance field exists; each
     * InitInfo overload overwrites it, so the last InitInfo call decides the style of the next
     * dialog built.
     */
    private static int iWndStyle = android.R.style.Theme_NoTitleBar_Fullscreen;

    /**
     * These statics are shared by every instance, so building a second MyWebView after another
     * InitInfo call changes what an open instance's isOpenedHost compares against.
     */
    protected static String strUrl = "";
    protected static String strTitle = "";
    protected static String strNeedRotate = "";
    protected static int needWidth = 0;
    protected static int needHeight = 0;
    /**
     * Only InitInfo sets 1, and only when the title equals "Toko" ignoring case; onPageFinished
     * raises it to 2, and the Yes button in quitWebView resets it to 0.
     */
    protected static int iRechargeState = 0;       // 0:不充值 1:正在充值（用户还未完成充值，可能取消充值）2:充值已经完成

    public ProgressBar proBar = null;
    /**
     * Set by quitWebView just before it posts the quit message; the back key, the close button and
     * the script callbacks check it so that a second quit message is not posted.
     */
    public boolean bQuitReqIsSend = false;
    /**
     * False from onPageStarted until onPageFinished; if the close button is released while it is
     * false, loading is stopped before quitting.
     */
    public boolean bPageIsLoaded = false;
    // 只有停在打开时那个主机上的页面，其脚本才能通过 wst 调用本类
    private volatile boolean bPageOnOpenedHost = true;
    private int iDisWidth = 0;
    private int iDisHeight = 0;

    private int iBtnWidth = 0;
    private int iBtnHeight = 0;
    private int iBtnX = 0;
    private int iBtnY = 0;

    private int iBtnIniWidth = 134;
    private int iBtnIniHeight = 70;
    private int iBtnIniGapX = 11;
    private int iBtnIniGapY = 10;
    private int iIniTop = 75;

    private int iFrameHeigth = 960;
    private float fFontSize = 50f;
    RelativeLayout layout_parent;
    FrameLayout layout_webview;

    /**
     * Null until onCreate runs, so the WebView callbacks that post to it must not fire before
     * then; onCreate sets the clients only after creating it.
     */
    public Handler handlerMsg = null;
    /**
     * The constructor casts the Context, so building this dialog from any context that is not a
     * lobby throws ClassCastException.
     */
    private lobby mainActivity = null;

    public MyWebView(Context context) {
        super(context, iWndStyle);
        mainActivity = (lobby)context;
    }

    /**
     * Full-screen variant: clears any size from an earlier sized call, turns recharge mode on only
     * for the title "Toko", and restores the full-screen no-title theme.
     */
    public static void InitInfo(String strNewUrl, String strNewTitle, String strNewIfNeedRotate) {
        strUrl = strNewUrl;
        strTitle = strNewTitle;
        strNeedRotate = strNewIfNeedRotate;
        needWidth = 0;
        needHeight = 0;
        iRechargeState = 0;
        iWndStyle = android.R.style.Theme_NoTitleBar_Fullscreen;
        System.out.println("MyWebView InitInfo:strUrl="+strUrl+",strTitle="+strTitle+",strNeedRotate="+strNeedRotate);
        if(strTitle != null) {
            if(strTitle.equalsIgnoreCase("Toko")){
                iRechargeState = 1;
            }
        }
    }

    /**
     * Sized variant: Integer.valueOf runs before iRechargeState and iWndStyle are reset, so a
     * width such as "abc" throws NumberFormatException after strUrl and strTitle have already
     * changed, leaving the previous style and recharge state in place.
     */
    public static void InitInfo(String strNewUrl, String strNewTitle, String strNewWidth, String strNewHeight) {
        strUrl = strNewUrl;
        strTitle = strNewTitle;
        strNeedRotate = "0";
        needWidth = Integer.valueOf(strNewWidth);
        needHeight = Integer.valueOf(strNewHeight);
        iRechargeState = 0;
        // The dialog style is looked up by resource name through RTools rather than taken from
        // android.R.
        iWndStyle = RTools.getStyle("dialog");
        System.out.println("MyWebView InitInfo2:strUrl="+strUrl+",strTitle="+strTitle+",strWidth="+needWidth+",StrHeight="+needHeight);
        if(strTitle != null && strTitle.equalsIgnoreCase("Toko")){
            iRechargeState = 1;
        }
    }

    private WebView webView;
    /**
     * Child view placed inside webView for windows the page opens itself; while it is non-null,
     * the back key and the close button remove it first instead of quitting.
     */
    private WebView newWebView;
    private Button btnForward;

    ValueCallback<Uri> mUploadMessage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("MyWebView onCreate,strNeedRotate"+strNeedRotate);
        // Window features must be requested before setContentView, which is why these calls come
        // before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        setContentView(RTools.getLayout("webview"));
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // The loading bar starts hidden and appears only when onPageStarted posts message 1.
        proBar = findViewById(RTools.getID("loadingbar"));
        proBar.setVisibility(View.GONE);

        // Metrics come from the activity's default display, so the sizes are those of the whole
        // screen, not of this dialog.
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        iDisWidth = metrics.widthPixels;
        iDisHeight = metrics.heightPixels;

        layout_parent = findViewById(RTools.getID("webViewRelativeLayout"));
        layout_parent.getViewTreeObserver();

        btnForward = findViewById(RTools.getID("btnForward"));

        // Scales the 50-pixel base by screen height over the 960-pixel reference frame, in float
        // arithmetic: on a 1080-pixel-tall screen, 50 * 1080 / 960 = 56.25.
        fFontSize = fFontSize * metrics.heightPixels/iFrameHeigth ;
        TextView webViewTextViewTitle = findViewById(RTools.getID("title"));
        webViewTextViewTitle.setText(strTitle);
        webViewTextViewTitle.setTextColor(Color.rgb(0xFE, 0xCF, 0x80));

        // Bound to the main looper so that callbacks from other threads can change views; what 1
        // shows the loading bar, 2 hides it, and 3 shows the String in obj as an alert.
        handlerMsg = new Handler(mainActivity.getMainLooper()){
            @Override
            public void handleMessage(Message message){
                if(message.what == 1){
                    proBar.setVisibility(View.VISIBLE);
                }
                else if(message.what == 2){
                    proBar.setVisibility(View.GONE);
                }
                else if(message.what == 3){
                    // The alert for message 3 has an empty title and a positive button with an
                    // empty label that only dismisses it.
                    new AlertDialog.Builder(mainActivity)
                            .setTitle("")
                            .setMessage((String)message.obj).setPositiveButton("", null)
                            .create().show();
                }
            }
        };

        webView = findViewById(RTools.getID("webView"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocus();
        // Clearing history here and again before loadUrl means canGoBack is false on the first
        // page, which the back key and startFunction use to decide when to quit.
        webView.clearHistory();
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.getSettings().setSupportZoom(true);  //是否可以缩放，默认true
        webView.getSettings().setBuiltInZoomControls(true);  //是否显示缩放按钮，默认false
        webView.getSettings().setUseWideViewPort(true);  //设置此属性，可任意比例缩放。大视图模式
        webView.getSettings().setLoadWithOverviewMode(true);  //和setUseWideViewPort(true)一起解决网页自适应问题
        // Exposes this object's @JavascriptInterface methods to page scripts as window.wst; each
        // of those methods first checks bPageOnOpenedHost.
        webView.addJavascriptInterface(this, "wst");
        // Together with setSupportMultipleWindows(true), a script's window.open is sent to
        // onCreateWindow in the chrome client below instead of replacing the current page.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {

            // When the renderer process dies, the error page asset is loaded unless it is already
            // shown, and then the dialog is closed; any exception in between, such as from a null
            // current URL, is swallowed so that quitWebView still runs.
            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return false;
                }
                // 返回 true， 此应用程序不会崩溃。
                // 返回 false，系统将会抛出一个异常，且此应用程序会被关闭。
                Log.e("MY_APP", "1 The WebView rendering process crashed!");
                try {
                    webView.stopLoading();
                    if (!webView.getUrl().equals("file:///android_asset/error.html"))
                        webView.loadUrl("file:///android_asset/error.html");
                } catch (Exception e) {

                }
                quitWebView();
                return true;
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(iRechargeState > 0 && url.startsWith("gojek:")){
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        view.getContext().startActivity(intent);
                    }
                    catch (android.content.ActivityNotFoundException ex) {
                        // No installed app handles the scheme; the link is dropped and only
                        // logged, so the page stays where it was.
                        System.out.println("shouldOverrideUrlLoading Exception:"+ex.getMessage());
                    }
                    catch (Exception ex){
                        System.out.println("shouldOverrideUrlLoading Exception:"+ex.getMessage());
                    }
                }
                else if ( (url != null) && (url.contains("://") || url.startsWith("sms:")) && (!url.startsWith("http"))
                ) {
                    try {
                        System.out.println("webView:try start app --> "+url);
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK and SINGLE_TOP let the external app open in its own task; if no
                        // app matches, the exception is printed and the page stays put.
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainActivity.startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            // Resets the loaded flag, decides for the new URL whether wst calls are allowed, and
            // posts message 1 to show the loading bar.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                bPageIsLoaded = false;
                bPageOnOpenedHost = isOpenedHost(url);
                handlerMsg.sendEmptyMessage(1);
                super.onPageStarted(view, url, favicon);
            }

            // Posts message 2 to hide the loading bar; in recharge mode, finishing any URL that
            // contains either path fragment below, such as ".../airtime/complete?id=1", marks the
            // transaction done, so quitWebView later reports completion instead of asking to
            // cancel.
            @Override
            public void onPageFinished(WebView view, String url) {
                bPageIsLoaded = true;
                handlerMsg.sendEmptyMessage(2);
                // An about:blank finish does not make the view visible.
                if(!url.equalsIgnoreCase("about:blank"))
                {
                    webView.setVisibility(View.VISIBLE);
                }
                if(iRechargeState > 0){
                    if(url.indexOf("airtime/complete")!= -1 || url.indexOf("unibox/result") != -1){
                        iRechargeState=2; //充值已经完成
                    }
                    System.out.println("onPageFinished url="+url);
                }
                super.onPageFinished(view, url);
                System.out.println("MyWebView:height="+webView.getHeight()+",con="+webView.getContentHeight()+",sclae="+webView.getScale());
            }

            // Shows the bundled error page in place of the failed one; unlike the renderer crash
            // handler, the dialog stays open.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                try {
                    webView.stopLoading();
                    if (!webView.getUrl().equals("file:///android_asset/error.html"))
                        webView.loadUrl("file:///android_asset/error.html");
                } catch (Exception e) {

                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // When the last touch hit a link or an image link, its target is opened in the
            // external browser and false tells WebView that no window was made. Otherwise, as for
            // a script's window.open, a single child WebView is created, added inside webView and
            // handed back through the transport in resultMsg; while newWebView exists, no further
            // child is made.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                String url = null;
                if (view.getHitTestResult().getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
                        || view.getHitTestResult().getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                    url = view.getHitTestResult().getExtra();
                }
                if (url != null){
                    AndroidApi.OpenBrowser(url);
                    return false;
                }
                else{
                    if (newWebView == null) {
                        newWebView = new WebView(view.getContext());
                        view.addView(newWebView);
                        newWebView.getSettings().setSupportZoom(true);
                        newWebView.getSettings().setUseWideViewPort(true);
                        newWebView.getSettings().setLoadWithOverviewMode(true);
                        newWebView.getSettings().setAllowFileAccess(true);

                        newWebView.getSettings().setSupportMultipleWindows(false);

                        newWebView.getSettings().setJavaScriptEnabled(true);
                        newWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        newWebView.getSettings().setDomStorageEnabled(true);

                        WebSettings settings = newWebView.getSettings();
                        String userAgent = settings.getUserAgentString();
                        // Appends a suffix with the app's package name and version to the default
                        // user agent; only the pop-up view gets this suffix, and the main view
                        // keeps the default string.
                        String strAddValue = "; myappwebview/" + AndroidApi.GetSelfPackageName() + "/" + AndroidApi.GetSelfVersion() + "/my_end";
                        newWebView.getSettings().setUserAgentString(userAgent + strAddValue);
                        newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                        newWebView.setWebViewClient(new WebViewClient() {
                            // Even for a crash in the pop-up's renderer, the main webView is
                            // switched to the error page and the whole dialog is closed.
                            @TargetApi(Build.VERSION_CODES.O)
                            @Override
                            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    return false;
                                }
                                // 返回 true， 此应用程序不会崩溃。
                                // 返回 false，系统将会抛出一个异常，且此应用程序会被关闭。
                                Log.e("MY_APP", "The WebView rendering process crashed!");
                                try {
                                    webView.stopLoading();
                                    if (!webView.getUrl().equals("file:///android_asset/error.html"))
                                        webView.loadUrl("file:///android_asset/error.html");
                                } catch (Exception e) {

                                }
                                quitWebView();
                                return true;
                            }


                            // Same routing as the main view's client, but without the recharge
                            // scheme branch, so in the pop-up that scheme is handed to an external
                            // app only if it contains "://".
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                if(url != null){
                                    System.out.println("newWebView:shouldOverrideUrlLoading url="+url);
                                }

                                if ( (url != null) && (url.contains("://") || url.startsWith("sms:")) && (!url.startsWith("http"))
                                ) {
                                    try {
                                        System.out.println("newWebView:try start app --> "+url);
                                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        mainActivity.startActivity(it);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                } else {
                                    view.loadUrl(url);
                                }
                                return true;
                            }

                        });
                        // Reuses this chrome client, so alerts, file choosers and nested window
                        // requests from the pop-up take the same paths as those from the main
                        // view.
                        newWebView.setWebChromeClient(this);

                        // WebView attaches the new window only after the child view is set on the
                        // transport and resultMsg is sent back to its target.
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(newWebView);
                        resultMsg.sendToTarget();
                    }
                }
                return true;
            }

            // The alert is confirmed at once, so the script goes on without waiting for the user;
            // the text is shown later through handler message 3.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = message;
                handlerMsg.sendMessage(msg);

                result.confirm();
                return true;
            }

            // Keeps the callback for onActivityResultAboveL, then lets the activity open the
            // picker; the answer must come back through onActivityResult with request code 6.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                mainActivity.openImageChooserActivity();
                return true;
            }

        });
        webView.setDownloadListener(new MyWebViewDownLoadListener());

        // Cache and history are cleared before the first load, so this session starts without
        // cached resources or back entries from a previous one.
        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl(strUrl);

        // Only ACTION_UP acts: it closes an open pop-up first, otherwise stops an unfinished load
        // and quits once; returning false lets the button's default touch handling go on.
        btnForward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){

                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (newWebView != null) {
                            webView.removeView(newWebView);
                            newWebView = null;
                        } else if(!bQuitReqIsSend){
                            if(bPageIsLoaded == false) {
                                webView.stopLoading();
                            }
                            quitWebView();
                        }
                    }
                }
                return false;
            }
        });
    }

    protected void startActivityForResult(Intent intent, int requestCode)
    {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult requestCode = "+requestCode + "data ="+data);
        if(requestCode == 6){
            if(uploadMessage != null||uploadMessageAboveL != null) {
                Uri uri=null;
                if (data != null && resultCode == Activity.RESULT_OK) {
                    uri = data.getData();
                }
                if (uploadMessageAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, data);
                } else if (uploadMessage != null) {
                    if (data == null) {
                        uploadMessage.onReceiveValue(null);
                        return;
                    }

                    String sourcePath = "file://"+getRealPathFromUri(lobby.getContext(),uri);
                    Uri uriNew = Uri.parse(sourcePath);
                    System.out.println("onActivityResult uri = "+ uriNew + "   sourcePath ="+sourcePath);
                    uploadMessage.onReceiveValue(uriNew);
                    uploadMessage = null;
                } else {
                    uploadMessage.onReceiveValue(null);
                }
            }
        }
    }

    /**
     * On RESULT_OK, every ClipData item URI is collected for a multi-select, but a non-null data
     * string replaces them with that single URI: ClipData of 3 items and no data string gives 3
     * URIs, while a single pick gives one. Any other result code passes null; the callback is then
     * cleared so that the next chooser request starts fresh.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != 6 || uploadMessageAboveL == null)
            return;
        Uri[] results = null;

        if(data == null) {
            uploadMessageAboveL.onReceiveValue(null);
            return;
        }
        System.out.println("onActivityResult onActivityResultAboveL = "+ (requestCode));
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Always delegates to the document-ID lookup, whatever the running API level.
     */
    public static String getRealPathFromUri(final Context context, final Uri uri) {
        return getRealPathFromUri_AboveApi19(context, uri);
    }

    /**
     * 4.4以后的可以用此方法获取
     *
     * @param context 上下文
     * @param uri     返回的Uri
     * @return the real url
     */
    @SuppressLint("NewApi")
    private static String getRealPathFromUri_AboveApi19(Context context, Uri uri) {
        String filePath = null;
        System.out.println("getRealPathFromUri_AboveApi19 uri ="+uri);
        String wholeID = DocumentsContract.getDocumentId(uri);

        String id = wholeID.split(":")[1];
        String[] projection = {MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media._ID + "=?";
        String[] selectionArgs = {id};

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        int columnIndex = cursor.getColumnIndex(projection[0]);
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    /**
     * API 11 到 18 可以用此方法获取
     *
     * @param context 上下文
     * @param uri     返回的Uri
     * @return url
     */
    private static String getRealPathFromUri_Api11To18(Context context, Uri uri) {
        String filePath = null;
        System.out.println("getRealPathFromUri 0");
        String[] projection = {MediaStore.Images.Media.DATA};
        System.out.println("getRealPathFromUri 1");
        CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
        System.out.println("getRealPathFromUri 2");
        Cursor cursor = loader.loadInBackground();
        System.out.println("getRealPathFromUri 3");
        if (cursor != null) {
            cursor.moveToFirst();
            System.out.println("getRealPathFromUri 4");
            int columnIndex = cursor.getColumnIndex(projection[0]);
            if (columnIndex >= 0) {
                filePath = cursor.getString(columnIndex);
            }
            System.out.println("getRealPathFromUri 5");
            cursor.close();
            System.out.println("getRealPathFromUri 6");
        }
        return filePath;
    }

    /**
     * 版本号小于11的可以使用此方法获取真实的路径
     *
     * @param context 上下文
     * @param uri     返回的Uri
     * @return the real url
     */
    private static String getRealPathFromUri_BelowApi11(Context context, Uri uri) {
        String filePath = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(projection[0]);
            if (columnIndex >= 0) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * The back key acts in this order: close the pop-up, else go back in history, else quit if no
     * quit was posted; it always returns false for back, and other keys go to Dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (newWebView != null) {
                webView.removeView(newWebView);
                newWebView = null;
            } else if (webView.canGoBack()) {
                webView.goBack();
            }
            else if(!bQuitReqIsSend){
                quitWebView();
            }
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Must run on the UI thread because it may show an AlertDialog. In recharge mode before
     * completion, the user is asked to confirm: Yes reports the cancel to AndroidApi.handlerMsg,
     * resets the title and state to 0 and calls itself again, which then skips this branch and
     * quits; No leaves the dialog open and nothing posted.
     */
    private void quitWebView(){
        if(iRechargeState > 0){//退出所有和充值相关的webview，必须告诉js是否已经成功

            if(iRechargeState != 2){
                new AlertDialog.Builder(mainActivity)
                        .setTitle("Toko")
                        .setMessage("Apakah kamu ingin membatalkan transaksi?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                //	通知JS交易已取消
                                Message msg = new Message();
                                // Message 178 carries the String in obj to AndroidApi.handlerMsg,
                                // the same path CallbackByJS uses for script parameters.
                                msg.what = 178;//通知JS代码主动触发调用
                                msg.obj = "codapayClose";
                                AndroidApi.handlerMsg.sendMessage(msg);
                                strTitle = "";
                                iRechargeState = 0;
                                quitWebView();

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).create().show();
                return;
            }
            else{
                //	通知JS交易已完成
                Message msg = new Message();
                msg.what = 178;//通知JS代码主动触发调用
                msg.obj = "codapayComplete";
                AndroidApi.handlerMsg.sendMessage(msg);
            }
        }
        // The flag is set before posting message 165, so later back presses, button releases and
        // script calls do not post another quit.
        bQuitReqIsSend = true;
        Message msg = new Message();
        msg.what = 165;
        AndroidApi.handlerMsg.sendMessage(msg);
    }

    /**
     * Quits only when there is no back history; the check runs on the UI thread because WebView
     * methods such as canGoBack must be called there, not on the JavaBridge thread.
     */
    @JavascriptInterface
    public void startFunction(){
        System.out.println("js调用了java函数startFunction");
        if(!bPageOnOpenedHost)
            return;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(bQuitReqIsSend == false && webView.canGoBack() == false){
                    quitWebView();
                }
            }
        });
    }

    private static boolean isOpenedHost(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(strUrl).getHost());
    }

    /**
     * A non-empty strParam is forwarded as message 178 whatever the quit flag; the quit part runs
     * only for "true", ignoring case, and only if no quit was posted yet.
     */
    @JavascriptInterface
    public void CallbackByJS(String strParam, String strIfQuit) {
        System.out.println("js java CallbackByJS,strParam="+strParam+",strIfQuit="+strIfQuit);
        if(!bPageOnOpenedHost)
            return;
        if(strParam.length() > 0){
            Message msg = new Message();
            msg.what = 178;//通知JS代码主动触发调用
            msg.obj = strParam;
            AndroidApi.handlerMsg.sendMessage(msg);
        }
        if(strIfQuit.equalsIgnoreCase("true") && bQuitReqIsSend == false){
            // 脚本在 JavaBridge 线程上调用，退出（充值中会弹对话框）放到主线程
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    quitWebView();
                }
            });
        }
    }

    public WebView GetWebView(){
        return this.webView;
    }

    @JavascriptInterface
    public void CallbackByJSForWXEnjoy(String strTitle, String strContent, String strUrl, String strShareType) {
        System.out.println("js java CallbackByJSForWXEnjoy,strParam="+strTitle+",strContent="+strContent+",strUrl="+strUrl+",strShareType="+strShareType);
        if(!bPageOnOpenedHost)
            return;
        // Sharing works only when the app's own package name equals the name compared here, and
        // only for share types "2" or "4"; all other calls return silently.
        if(AndroidApi.GetSelfPackageName().equalsIgnoreCase("com.pelranor.lobby") == false)
            return;
        if(strShareType.equalsIgnoreCase("2") || strShareType.equalsIgnoreCase("4")){
            AndroidShare.GameShare(strShareType,"",strTitle,strContent,strUrl,AndroidShare.strAppID,"","","1","");
        }
    }

    //获取页面源码
    public String getHtmlSource(String webpage) {
        // Reads the URL synchronously on the calling thread as UTF-8, joining lines with no
        // separator; on a malformed URL or an I/O error, whatever was read so far, possibly empty,
        // is returned.
        StringBuffer html = new StringBuffer();
        try {
            URL url = new URL(webpage);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
                String temp;
                while ((temp = br.readLine()) != null) {
                    html.append(temp);
                }
            }
        } catch (MalformedURLException e) {
            System.out.println("URL");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return html.toString();
    }
    //获取页面标题
    public String getTitle(String html) {
        // Every non-greedy <title>...</title> match is concatenated and then stripped of tags, so
        // "<title>A</title>...<title>B</title>" gives "AB"; since "." does not match newlines,
        // titles split across lines match only in text joined as getHtmlSource joins it.
        List<String> list = new ArrayList<String>();
        String Regex = "<title>.*?</title>";
        Pattern pa = Pattern.compile(Regex);
        Matcher ma = pa.matcher(html);
        while (ma.find()) {
            list.add(ma.group());
        }
        String title = "";
        for (int i = 0; i < list.size(); i++)
            title = title + list.get(i);
        return outTag(title);
    }
    //去掉标签
    public String outTag(String str) {
        // Removes each tag non-greedily, so "<b>x</b>" becomes "x"; text between tags is kept.
        return str.replaceAll("<.*?>", "");
    }

    /**
     * Changes only the header text view; the static strTitle keeps the value from InitInfo.
     */
    public void ChangeTitle(String newTitle){
        TextView webViewTextViewTitle = findViewById(RTools.getID("title"));
        webViewTextViewTitle.setText(newTitle);
    }

    private ValueCallback<Uri> uploadMessage;
    /**
     * Set by onShowFileChooser and cleared after onActivityResultAboveL answers it;
     * onActivityResult checks it before the single-URI callback.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * data: URIs are decoded into a bitmap and saved through AndroidApi; any other download URL is
     * handed to an external app with ACTION_VIEW, and failures are shown in a caution dialog.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            try {
                // 验证URL参数
                if (url == null || url.isEmpty()) {
                    Log.e("DownloadListener", "Invalid URL: " + url);
                    return;
                }

                // 处理base64图片数据
                if (url.startsWith("data:")) {
                    handleBase64ImageData(url, mimetype);
                    return;
                }

                // 处理普通下载链接
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK lets the view intent open outside this activity's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // 确保activity可用
                if (mainActivity != null) {
                    try {
                        mainActivity.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        Log.e("DownloadListener", "No activity found to handle download: " + url, e);
                        showDialog("Unable to Download File", "No application found on your device to handle this file type.");
                    } catch (Exception e) {
                        Log.e("DownloadListener", "Error starting download: " + url, e);
                        showDialog("Download Failed", "Error occurred while starting download: " + e.getMessage());
                    }
                } else {
                    Log.w("DownloadListener", "Activity is null or finishing, cannot start download");
                }

            } catch (Exception e) {
                Log.e("DownloadListener", "Unexpected error in onDownloadStart: " + e.getMessage(), e);
                if (mainActivity != null) {
                    showDialog("Download Error", "Unknown error occurred while processing download request: " + e.getMessage());
                }
            }
        }


        /**
         * Takes everything after the first comma, decodes it with Base64 and then with
         * BitmapFactory, and saves the result as a JPEG under one fixed file name, so each save
         * overwrites the previous file; the mimetype is not consulted, and a format BitmapFactory
         * cannot read ends at the "Image Decoding Failed" dialog.
         */
        private void handleBase64ImageData(String dataUri, String mimetype) {
            if (mainActivity == null) {
                Log.w("DownloadListener", "Activity not available for base64 processing");
                return;
            }

            try {
                String base64Data = extractBase64Data(dataUri);
                if (base64Data == null || base64Data.isEmpty()) {
                    Log.e("DownloadListener", "Failed to extract base64 data from URI");
                    showDialog("Image Processing Failed", "Unable to parse image data");
                    return;
                }

                byte[] decodedBytes = Base64.decode(base64Data);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                if (bitmap == null) {
                    Log.e("DownloadListener", "Failed to decode base64 image data");
                    showDialog("Image Decoding Failed", "Image data is corrupted or unsupported format");
                    return;
                }

                String fileName = "web_image_save_android.jpg";
                String result = saveBitmapToGallery(mainActivity, bitmap, fileName);
                // Only the string "2" counts as failure; any other value from the save path shows
                // no dialog.
                if (result.equals("2")) {
                    showDialog("Save Failed", "Unable to save image to gallery");
                }

                // Recycled only after the save, since compress needs the pixels; the bitmap must
                // not be drawn afterwards.
                bitmap.recycle();

            } catch (IllegalArgumentException e) {
                Log.e("DownloadListener", "Invalid base64 data: " + e.getMessage(), e);
                showDialog("Image Processing Failed", "Invalid image data format");
            } catch (Exception e) {
                Log.e("DownloadListener", "Error processing base64 image: " + e.getMessage(), e);
            }
        }

        /**
         * 从DataUri中提取base64数据
         *
         * @param dataUri 数据URI字符串
         * @return base64数据，如果解析失败返回null
         */
        private String extractBase64Data(String dataUri) {
            try {
                // Returns null when there is no comma or the comma is the last character: for
                // "data:," the comma is at index 5 and the length is 6, and 5 >= 5 gives null.
                int commaIndex = dataUri.indexOf(',');
                if (commaIndex == -1 || commaIndex >= dataUri.length() - 1) {
                    return null;
                }
                return dataUri.substring(commaIndex + 1);
            } catch (Exception e) {
                Log.e("DownloadListener", "Error extracting base64 data: " + e.getMessage(), e);
                return null;
            }
        }

        /**
         * 将Bitmap保存到图库
         *
         * @param context     上下文
         * @param bitmap      要保存的位图
         * @param imageFileName 文件名
         * @return 保存结果，失败时返回"2"
         */
        private String saveBitmapToGallery(Context context, Bitmap bitmap, String imageFileName) {
            // Writes to the app's private files directory at JPEG quality 90 and returns the
            // result of AndroidApi.onSavePicture for that path; any exception returns "2", and the
            // stream is closed in finally on both paths.
            java.io.OutputStream fos = null;
            try {
                File storageDir = context.getFilesDir();
                File file = new File(storageDir,imageFileName);
                // 创建目录（如果不存在）
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }

                fos = new java.io.FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                return AndroidApi.onSavePicture(file.getAbsolutePath());

            } catch (Exception e) {
                Log.e("DownloadListener", "Error saving bitmap to gallery: " + e.getMessage(), e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception closeException) {
                        Log.e("DownloadListener", "Error closing output stream: " + closeException.getMessage(), closeException);
                    }
                }
            }
            return "2";
        }


        /**
         * 显示错误提示框
         *
         * @param title   标题
         * @param message 消息内容
         */
        private void showDialog(String title, String message) {
            // A failure to show the dialog is logged, not rethrown, so reporting one error never
            // raises another out of the download listener.
            try {
                CoutionDlgMsg.ShowCoutionDlg(title, message, "Confirm");
            } catch (Exception e) {
                Log.e("DownloadListener", "Failed to show error dialog: " + e.getMessage(), e);
            }
        }


    }
}
