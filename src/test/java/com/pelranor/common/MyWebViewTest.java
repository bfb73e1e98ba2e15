/*
 * Robolectric tests that open MyWebView through AndroidApi.OpenWebView on a freshly launched
 * lobby. They then drive the page through the WebViewClient, WebChromeClient and DownloadListener
 * that the shadow WebView recorded. Host.pass idles the main looper so that runOnUiThread work and
 * handler messages run before each check. What reached the game is read from Host.game(), where
 * each native call shows as a line starting "game:". Together the tests pin link routing, closing,
 * the confirmation on payment pages, the script bridge, file upload, downloads and title parsing.
 */
package com.pelranor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixlanor.domino.R;
import com.pelranor.lobby.Host;
import com.pelranor.lobby.lobby;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {
    private lobby app;

    /**
     * Starts the lobby and lets 50 ms pass so the posted runnable builds the dialog; the latest
     * dialog is then the new page.
     */
    private MyWebView open(String url, String title) throws Exception {
        app = Host.start(new Intent(Intent.ACTION_MAIN));
        AndroidApi.OpenWebView(url, title, "0");
        Host.pass(50);
        return (MyWebView) ShadowDialog.getLatestDialog();
    }

    private static ShadowWebView web(MyWebView page) {
        return shadowOf(page.GetWebView());
    }

    /**
     * The close control is driven by a single ACTION_UP touch event, not by a click.
     */
    private static void close(MyWebView page) throws Exception {
        View button = page.findViewById(R.id.btnForward);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Host.pass(50);
    }

    @Test
    public void pageShowsTitleAndUrlWithProgressAndSendsAppLinksOut() throws Exception {
        MyWebView page = open("https://site.example/", "News");
        assertEquals("News", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("https://site.example/", web(page).getLastLoadedUrl());
        WebViewClient client = web(page).getWebViewClient();
        client.onPageStarted(page.GetWebView(), "https://site.example/", null);
        Host.pass(50);
        // The progress bar shows while a page loads and is GONE once it finishes.
        assertEquals(View.VISIBLE, page.proBar.getVisibility());
        client.onPageFinished(page.GetWebView(), "https://site.example/");
        Host.pass(50);
        assertEquals(View.GONE, page.proBar.getVisibility());

        // http and https links load in the same view, while other schemes such as an app link or
        // sms: start an outside ACTION_VIEW activity.
        client.shouldOverrideUrlLoading(page.GetWebView(), "https://site.example/next");
        assertEquals("https://site.example/next", web(page).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(page.GetWebView(), "whatsapp://send?text=hi");
        assertEquals("whatsapp://send?text=hi", shadowOf(app).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(page.GetWebView(), "sms:123");
        assertEquals("sms:123", shadowOf(app).getNextStartedActivity().getDataString());

        // A load error replaces the page with error.html from the app's assets.
        client.onReceivedError(page.GetWebView(), -2, "offline", "https://site.example/next");
        assertEquals("file:///android_asset/error.html", web(page).getLastLoadedUrl());
    }

    @Test
    public void closeButtonAndBackKeyClosePagesAndDialogStyleIsTaken() throws Exception {
        MyWebView page = open("https://site.example/", "News");
        close(page);
        assertFalse(page.isShowing());

        page = open("https://site.example/", "News");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.pass(50);
        assertFalse(page.isShowing());

        // iWndStyle is private and static, so it is read by reflection: the four-argument InitInfo
        // with a size picks R.style.dialog, and the three-argument form picks the full-screen
        // theme without a title bar.
        Field style = MyWebView.class.getDeclaredField("iWndStyle");
        style.setAccessible(true);
        MyWebView.InitInfo("https://site.example/", "Small", "300", "200");
        assertEquals(R.style.dialog, style.get(null));
        MyWebView.InitInfo("https://site.example/", "News", "0");
        assertEquals(android.R.style.Theme_NoTitleBar_Fullscreen, style.get(null));
    }

    @Test
    public void topUpPageAsksBeforeCancellingAndReportsTheOutcome() throws Exception {
        MyWebView page = open("https://pay.example/", "Toko");
        // After the page opens an outside payment link, closing asks for confirmation in a dialog
        // titled with the page title, and the page stays up until the positive button is pressed.
        web(page).getWebViewClient().shouldOverrideUrlLoading(page.GetWebView(), "gojek://pay?id=1");
        assertEquals("gojek://pay?id=1", shadowOf(app).getNextStartedActivity().getDataString());
        close(page);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Toko", shadowOf(ask).getTitle());
        assertTrue(page.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(50);
        // Confirming sends the cancel message to the game and closes the page.
        assertTrue(Host.game().contains("game: nativeCallBackWebMsg(codapayClose)"));
        assertFalse(page.isShowing());

        page = open("https://pay.example/", "Toko");
        // Finishing a URL that ends in /airtime/complete marks the payment as done, so closing
        // skips the question and reports completion instead.
        web(page).getWebViewClient().onPageFinished(page.GetWebView(), "https://pay.example/airtime/complete");
        close(page);
        assertTrue(Host.game().contains("game: nativeCallBackWebMsg(codapayComplete)"));
        assertFalse(page.isShowing());

        MyWebView script = open("https://pay.example/", "Toko");
        // The script bridge calls in on a non-main thread, so the call runs on its own thread; a
        // close request from the script on this payment page also asks first instead of closing.
        Thread bridge = new Thread(() -> script.CallbackByJS("", "true"));
        bridge.start();
        bridge.join();
        Host.pass(50);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(script.isShowing());
    }

    @Test
    public void pageScriptTalksToTheGameAndSharesOnlyInTheLobbyPackage() throws Exception {
        MyWebView page = open("https://site.example/", "News");
        // Flag "false" forwards the message to the game and leaves the page open.
        page.CallbackByJS("score=5", "false");
        Host.pass(50);
        assertTrue(Host.game().contains("game: nativeCallBackWebMsg(score=5)"));
        assertTrue(page.isShowing());
        WebViewClient client = web(page).getWebViewClient();
        // Once the page has moved to another host, script messages are not forwarded and a close
        // request is ignored; back on the first host, an empty message with "true" closes the
        // page.
        client.onPageStarted(page.GetWebView(), "https://other.example/", null);
        page.CallbackByJS("score=6", "true");
        Host.pass(50);
        assertFalse(Host.game().contains("game: nativeCallBackWebMsg(score=6)"));
        assertTrue(page.isShowing());
        client.onPageStarted(page.GetWebView(), "https://site.example/next", null);
        page.CallbackByJS("", "true");
        Host.pass(50);
        assertFalse(page.isShowing());

        // The script's share call starts no activity in this package, so sharing itself is checked
        // by calling GameShare directly, whose chooser carries the ACTION_SEND intent as
        // EXTRA_INTENT.
        page.CallbackByJSForWXEnjoy("Win", "I won", "https://site.example/w", "2");
        Host.pass(50);
        assertNull(shadowOf(app).getNextStartedActivity());
        AndroidShare.GameShare("2", "", "Win", "I won", "https://site.example/w", AndroidShare.strAppID, "", "", "1", "");
        Host.pass(50);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Win", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I won\nhttps://site.example/w", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void popUpsGoToTheBrowserOrANestedViewAndAlertsShow() throws Exception {
        MyWebView page = open("https://site.example/", "News");
        WebView view = page.GetWebView();
        WebChromeClient chrome = web(page).getWebChromeClient();
        // A pop-up from a link hit opens that link outside the app; with no link hit and a
        // WebViewTransport message, a nested WebView becomes a child, which the back key removes
        // before it would close the page.
        web(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://ad.example/"));
        chrome.onCreateWindow(view, false, true, null);
        assertEquals("https://ad.example/", shadowOf(app).getNextStartedActivity().getDataString());

        web(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        Message window = Message.obtain(new Handler(Looper.getMainLooper()));
        window.obj = view.new WebViewTransport();
        chrome.onCreateWindow(view, false, true, window);
        assertEquals(1, view.getChildCount());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(0, view.getChildCount());
        assertTrue(page.isShowing());

        // A script alert appears as a native alert dialog showing the same message.
        chrome.onJsAlert(view, "https://site.example/", "Saved!", new JsResult(result -> {}));
        Host.pass(50);
        assertEquals("Saved!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void fileInputOpensTheChooserAndHandsTheChosenFilesToThePage() throws Exception {
        MyWebView page = open("https://site.example/", "News");
        // The callback's slot starts non-null, so the cancelled case can show that the page was
        // handed null.
        final Uri[][] chosen = {{Uri.EMPTY}};
        web(page).getWebChromeClient().onShowFileChooser(page.GetWebView(), uris -> chosen[0] = uris, null);
        ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
        // Request code 6 is the one AndroidApi.onActivityResult routes to the page.
        assertEquals(6, chooser.requestCode);
        Uri photo = Uri.parse("content://media/external/images/media/9");
        // receiveResult goes through the activity's onActivityResult, and from there to the page's
        // upload callback.
        shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen[0]);

        web(page).getWebChromeClient().onShowFileChooser(page.GetWebView(), uris -> chosen[0] = uris, null);
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void downloadsSaveImagesOpenLinksAndReportBadData() throws Exception {
        MyWebView page = open("https://site.example/", "News");
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        // A Base64 data URL for an image is decoded and written to web_image_save_android.jpg in
        // the files folder, without showing any dialog.
        web(page).getDownloadListener().onDownloadStart("data:image/png;base64," + png, "", "", "image/png", 0);
        assertTrue(new File(app.getFilesDir(), "web_image_save_android.jpg").length() > 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Text that is not valid Base64 makes the decoder throw, and the page reports it in an
        // alert titled "Image Processing Failed".
        web(page).getDownloadListener().onDownloadStart("data:image/png;base64,@@not*base64@@", "", "", "image/png", 0);
        Host.pass(50);
        assertEquals("Image Processing Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Any download that is not a data URL is handed to an outside viewer.
        web(page).getDownloadListener().onDownloadStart("https://site.example/app.zip", "", "", "application/zip", 0);
        assertEquals("https://site.example/app.zip", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void titleToolsReadAndChangeTheTitle() throws Exception {
        MyWebView page = open("https://site.example/", "News");
        File html = File.createTempFile("page", ".html");
        try (FileWriter w = new FileWriter(html)) {
            w.write("<html><head><title>Daily <b>Domino</b></title></head>\n<body>x</body></html>");
        }
        // getHtmlSource reads the page from a file URI, and getTitle takes the text inside the
        // title tag with the inner tags removed.
        String source = page.getHtmlSource(html.toURI().toString());
        assertEquals("Daily Domino", page.getTitle(source));
        // outTag drops every tag and keeps the text between them, so "<i>a</i> <br/>b" becomes "a
        // b".
        assertEquals("a b", page.outTag("<i>a</i> <br/>b"));
        page.ChangeTitle("Results");
        assertEquals("Results", ((TextView) page.findViewById(R.id.title)).getText().toString());
    }
}
