/*
 * Robolectric tests for the lobby activity, run through Host: launch data and links handed to the
 * game, splash timing, payment and push links that open the web page, the login hand-off, counting
 * of login days, permission answers for install and picture saving, the avatar photo flow,
 * formatUTC, and the lifecycle hooks. What reached the game is checked as "game: ..." lines in
 * Host.game(), and time is moved with Host.pass in 50 ms steps.
 */
package com.pelranor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import com.pelranor.common.AndroidApi;
import com.pelranor.common.MyWebView;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    private static final Intent MAIN = new Intent(Intent.ACTION_MAIN);

    private static Intent link(String data) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
    }

    @Test
    public void startHandsTheLaunchDataToTheGameThenOneOnce() throws Exception {
        // firstLaunch makes this launch count as the first in the process, which is when "1" is
        // sent.
        Host.firstLaunch();
        Host.start(MAIN);
        String game = Host.game();
        // The launch extra data, here null, must be sent before "1".
        int data = game.indexOf("game: nativeSendUserData(game_ProcessExtraData=null)");
        assertTrue(data >= 0);
        assertTrue(game.indexOf("game: nativeSendUserData(1)") > data);
        // The key hash is printed on another thread, so the test polls for up to 100 × 20 ms = 2
        // s.
        for (int wait = 0; wait < 100 && !Host.game().contains("Key Hash="); wait++)
            Thread.sleep(20);
        assertTrue(Host.game().contains("Key Hash="));
        assertNotNull(AndroidApi.handlerMsg);

        Host.start(MAIN);
        // A second launch without firstLaunch must not send "1" again.
        assertFalse(Host.game().contains("game: nativeSendUserData(1)"));
    }

    @Test
    public void splashPlaysWithSoundAndHidesAfterTheVideoOnceTheGameIsReady() throws Exception {
        Host.firstLaunch();
        Host.launch(MAIN);
        Dialog splash = ShadowDialog.getLatestDialog();
        // After 100 ms the splash sound exists and the game has reported ready.
        Host.pass(100);
        assertNotNull(Host.get(lobby.mlobby, "m_splashSound"));
        assertTrue(Host.game().contains("game: nativeSendUserData(1)"));
        // At 800 ms the 1000 ms video is still playing, so the splash stays; by 1800 ms it has
        // hidden.
        Host.pass(700);
        assertTrue(splash.isShowing());
        Host.pass(1000);
        assertFalse(splash.isShowing());
    }

    @Test
    public void splashIsSilentWhenMusicIsOffInTheSettings() throws Exception {
        // The settings file written here turns the music off, so no splash sound player is
        // created.
        File conf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "setting.conf");
        try (FileWriter w = new FileWriter(conf)) {
            w.write("1\n1\n0\n");
        }
        Host.showSplashAgain();
        Host.launch(MAIN);
        Host.pass(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Host.get(lobby.mlobby, "m_splashSound"));
    }

    @Test
    public void splashHidesOnResume15SecondsAfterTheVideoWhenTheGameNeverReports() throws Exception {
        Host.start(MAIN);
        Host.showSplashAgain();
        ActivityController<lobby> controller = Host.launch(MAIN);
        Dialog splash = ShadowDialog.getLatestDialog();
        // The video ends at 1000 ms, so the 15 s limit falls at 16000 ms: the resume at 15500 ms
        // leaves the splash up, and the one at 16500 ms hides it.
        Host.pass(15500);
        controller.pause().resume();
        Host.pass(1000);
        assertTrue(splash.isShowing());
        controller.pause().resume();
        Host.pass(1000);
        assertFalse(splash.isShowing());
    }

    @Test
    public void splashHidesAt20SecondsWhenTheVideoNeverPlays() throws Exception {
        Host.start(MAIN);
        Host.showSplashAgain();
        // Built directly rather than through Host.launch, so the TextureView never gets a surface
        // and the video never plays.
        Robolectric.buildActivity(lobby.class, MAIN).setup();
        Dialog splash = ShadowDialog.getLatestDialog();
        // Still showing at 19500 ms and gone by 20500 ms, so the limit falls between them.
        Host.pass(19500);
        assertTrue(splash.isShowing());
        Host.pass(1000);
        assertFalse(splash.isShowing());
    }

    @Test
    public void openLinkIsKeptAndChargeLinkOpensItsUrlInTheWebPage() throws Exception {
        lobby app = Host.start(link("dmnopen://open?room=5"));
        // The open link is kept in strDXUrl, and the intent's data is cleared so it is not handled
        // twice.
        assertEquals("dmnopen://open?room=5", lobby.strDXUrl);
        assertNull(app.getIntent().getData());

        // The charge link's URL-encoded target is decoded and loaded in the web page.
        Host.start(link("dmncharge://10440102?https%3A%2F%2Fpay.example%2Ftopup"));
        MyWebView page = (MyWebView) ShadowDialog.getLatestDialog();
        assertEquals("https://pay.example/topup", shadowOf(page.GetWebView()).getLastLoadedUrl());
    }

    @Test
    public void otherLinksAreClearedAndAChargeLinkOfAnotherAgentOpensNothing() throws Exception {
        assertNull(Host.start(link("dmnclub://open?club=2")).getIntent().getData());
        // A charge link with a different number, or one that points to another host, opens no
        // page.
        Host.start(link("dmncharge://999?https://pay.example/topup"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof MyWebView);
        Host.start(link("dmncharge://10440102?https://other.example/topup"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof MyWebView);
    }

    @Test
    public void pushMessageGoesToTheGameOnceAndPushUrlOpensTheWebPage() throws Exception {
        Host.firstLaunch();
        Intent push = new Intent(MAIN).putExtra("push_Count", 7).putExtra("push_Msg", "hi").putExtra("push_UserName", "ann");
        ActivityController<lobby> controller = Host.launch(push);
        Host.pass(600);
        // Push extras give the game the user, the message and the absent password as one callback.
        assertTrue(Host.game().contains("game: nativeCallBackIntentMsg(ann, nll, hi)"));
        Host.out.reset();
        controller.pause().resume();
        // Resuming resends the extra data but not the push message, since push count 7 has already
        // been handled.
        assertTrue(Host.game().contains("nativeSendUserData(game_ProcessExtraData"));
        assertFalse(Host.game().contains("nativeCallBackIntentMsg"));

        // A push URL on a host that is not allowed opens nothing.
        Host.start(new Intent(MAIN).putExtra("push_Count", 9).putExtra("push_IniUrl", "https://other.example/a"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof MyWebView);
        // A push that carries a URL opens it in the page and sends no message to the game.
        Host.start(new Intent(MAIN).putExtra("push_Count", 8).putExtra("push_Msg", "x").putExtra("push_IniUrl", "https://news.example/a"));
        assertFalse(Host.game().contains("nativeCallBackIntentMsg"));
        MyWebView page = (MyWebView) ShadowDialog.getLatestDialog();
        assertEquals("https://news.example/a", shadowOf(page.GetWebView()).getLastLoadedUrl());
    }

    @Test
    public void loginHandOffSendsNameAndPasswordAndLongUserData() throws Exception {
        lobby app = Host.start(new Intent(MAIN).putExtra("userName", "bob").putExtra("password", "pw").putExtra("dateUser", "20261216abc"));
        assertTrue(Host.game().contains("game: nativeSendSetUserNameAndPwdReq(bob, pw)"));
        // An 11-character dateUser is sent to the game, and the extras are then cleared.
        assertTrue(Host.game().contains("game: nativeSendUserData(20261216abc)"));
        assertNull(app.getIntent().getExtras());

        Host.start(new Intent(MAIN).putExtra("dateUser", "2026121612"));
        // A 10-character dateUser is not sent.
        assertFalse(Host.game().contains("game: nativeSendUserData(2026121612)"));
    }

    @Test
    public void loginDaysAreCountedOncePerDayAndPermissionsAsked() throws Exception {
        lobby app = Host.start(MAIN);
        // Two calls on the same day count the login day only once.
        lobby.startRequestPermission(app);
        lobby.startRequestPermission(app);
        SharedPreferences sp = app.getSharedPreferences("OCEANWAR", Activity.MODE_PRIVATE);
        assertEquals(1, sp.getLong("LOGIN_DAY", 0));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), sp.getString("LAST_LOGIN_DATE", null));

        app.requestPermission("android.permission.CAMERA");
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals("android.permission.CAMERA", asked.requestedPermissions[0]);
        // The request code for this permission must stay 20181107.
        assertEquals(20181107, asked.requestCode);
    }

    @Test
    public void permissionAnswersForInstallAndSavePicture() throws Exception {
        lobby app = Host.start(MAIN);
        // Refusing the install permission opens the unknown-sources settings for result 10012, the
        // code AndroidApi.onActivityResult turns back into InstallApp.
        app.onRequestPermissionsResult(lobby.INSTALL_PACKAGES_REQUEST_CODE,
                new String[] {"android.permission.REQUEST_INSTALL_PACKAGES"}, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settings = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(10012, settings.requestCode);

        lobby.strSavePicName = "/nowhere/pic.jpg";
        // A refused storage permission tells the game 1 and clears the saved name.
        app.onRequestPermissionsResult(lobby.SAVE_PICTURE_REQUEST_CODE,
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(Host.game().contains("game: nativeCallBackSavePicture(/nowhere/pic.jpg, 1)"));
        assertEquals("", lobby.strSavePicName);

        File pic = new File(app.getFilesDir(), "pic.jpg");
        // A real JPEG is written so the granted retry can copy it into the gallery and report 0.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(pic));
        lobby.strSavePicName = pic.getPath();
        app.onRequestPermissionsResult(lobby.SAVE_PICTURE_REQUEST_CODE,
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Host.game().contains("game: nativeCallBackSavePicture(" + pic.getPath() + ", 0)"));
    }

    @Test
    public void installAsksForThePermissionThenInstallsWhenBackFromTheSettings() throws Exception {
        lobby app = Host.start(MAIN);
        File apk = new File(AndroidApi.GetSDResPath() + "update.apk");
        assertTrue(apk.createNewFile() || apk.exists());
        // Without install permission, InstallApp only requests it; the started activity is then
        // drained so the next check sees the install intent alone.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        AndroidApi.InstallApp(apk.getPath());
        assertEquals(lobby.INSTALL_PACKAGES_REQUEST_CODE, shadowOf(app).getLastRequestedPermission().requestCode);
        shadowOf(app).getNextStartedActivity();

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Result 10012 retries the install with the saved path, this time as a FileProvider
        // content URI.
        app.onActivityResult(10012, Activity.RESULT_CANCELED, null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().matches("content://com.ixlanor.classic.fileprovider/\\w+/update.apk"));
    }

    @Test
    public void avatarPhotoIsCroppedSavedAndReported() throws Exception {
        lobby app = Host.start(MAIN);
        // Request 1 with a picked image starts a crop for request 3.
        app.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        ShadowActivity.IntentForResult crop = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(3, crop.requestCode);

        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The cropped bitmap in the "data" extra is saved as head.jpg, and the game gets 0.
        app.onActivityResult(3, Activity.RESULT_OK, cropped);
        assertTrue(new File(AndroidApi.GetSDResPath() + "head.jpg").length() > 0);
        assertTrue(Host.game().contains("game: nativeCallBackImageTake(0)"));
    }

    @Test
    public void avatarFailuresTellTheGameOne() throws Exception {
        lobby app = Host.start(MAIN);
        // Deleting tmp.jpg makes the request-2 case fail as well.
        new File(AndroidApi.GetSDResPath() + "tmp.jpg").delete();
        // Five failures, each reporting 1: cancelled, no data, request 2 with no tmp.jpg, a crop
        // with no bitmap, and head.jpg present as a folder so the write fails.
        app.onActivityResult(1, Activity.RESULT_CANCELED, null);
        app.onActivityResult(1, Activity.RESULT_OK, new Intent());
        app.onActivityResult(2, Activity.RESULT_OK, null);
        app.onActivityResult(3, Activity.RESULT_OK, new Intent());
        File head = new File(AndroidApi.GetSDResPath() + "head.jpg");
        head.delete();
        assertTrue(head.mkdir());
        app.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        head.delete();
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of times the text appears.
        assertEquals(5, Host.game().split("game: nativeCallBackImageTake\\(1\\)", -1).length - 1);
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void formatUtcUsesThePatternOrTheDefault() {
        // An empty pattern falls back to the default date-and-time format; the regex leaves the
        // day digit and the clock open and fixes only the seconds.
        assertTrue(lobby.formatUTC(1700000000000L, "").matches("2023-11-1\\d \\d\\d:\\d\\d:20"));
        assertEquals("2023-11", lobby.formatUTC(1700000000000L, "yyyy-MM"));
    }

    @Test
    public void lifecycleReachesTheHooksOnlyOnceTheLibraryIsLoaded() throws Exception {
        ShadowLog.clear();
        ActivityController<lobby> controller = Host.launch(MAIN);
        // Nothing is logged before the library loads.
        assertTrue(ShadowLog.getLogsForTag("AndroidThirdApi").isEmpty());
        Host.pass(600);
        Host.out.reset();
        // Runs every lifecycle stage once the library is loaded; the new intent's link must reach
        // the game as extra data.
        controller.pause().stop().start().newIntent(link("dmnopen://open?z=1")).resume();
        controller.get().onActivityResult(99, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        StringBuilder hooks = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidThirdApi"))
            hooks.append(item.msg.split(" ")[0]).append(' ');
        for (String hook : new String[] {"IniAndroidVac", "onPause", "onStop", "onStart", "onNewIntent", "onResume", "onActivityResult", "onDestroy"})
            assertTrue(hook, hooks.toString().contains(hook + " "));
        assertTrue(Host.game().contains("game: nativeSendUserData(game_ProcessExtraData=dmnopen://open?z=1)"));
    }
}
