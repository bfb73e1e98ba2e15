/*
 * Tests the AppsFlyer bridge in a Robolectric app started through Host. Start-up sets the SDK key,
 * the user id and the version. Conversion data is queued until the game library counts as loaded
 * and is then passed to the game in arrival order. Tracked events reach the SDK's log, and bad
 * input is reported in AppsFlyerApi's log instead. The event record survives through a file.
 * Private state is reached by reflection, and each test resets what it depends on before acting.
 */
package com.pelranor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.pelranor.common.AndroidApi;
import com.pelranor.lobby.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerApiTest {
    private static final Intent MAIN = new Intent(Intent.ACTION_MAIN);

    /** The listener that AppsFlyerApi.Ini handed to the SDK. */
    private static AppsFlyerConversionListener listener() throws Exception {
        // Returns the first declared field of the SDK singleton that holds a conversion listener,
        // taken to be the one Ini registered.
        Object lib = AppsFlyerLib.getInstance();
        for (Field f : lib.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (f.get(lib) instanceof AppsFlyerConversionListener)
                return (AppsFlyerConversionListener) f.get(lib);
        }
        throw new AssertionError("no conversion listener");
    }

    /**
     * Joins the messages of every log entry whose tag starts with tagStart, one per line. The
     * prefix match lets "AppsFlyer_" gather all the SDK's tags.
     */
    private static String logs(String tagStart) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.startsWith(tagStart))
                text.append(item.msg).append('\n');
        return text.toString();
    }

    @Test
    public void iniStartsTheSdkAndConversionDataWaitsForTheLibrary() throws Exception {
        Host.showSplashAgain();
        // The library is marked not loaded before launch, so the conversion data delivered below
        // has to wait in the queue.
        SafeCallNative.setSoLoaded(false);
        Host.launch(MAIN);
        Field key = AppsFlyerApi.class.getDeclaredField("AF_DEV_KEY");
        key.setAccessible(true);
        assertEquals("devkeyplaceholder", key.get(null));
        // The SDK's app user id must be the value GetMacAddr returns.
        assertEquals(AndroidApi.GetMacAddr(), AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        assertTrue(AppsFlyerApi.getSdkVersion().contains("6.13.0"));
        assertFalse(AppsFlyerApi.getUID().isEmpty());

        // Two deliveries while the library is not loaded leave two pending calls and nothing in
        // the game yet.
        listener().onConversionDataSuccess(Collections.singletonMap("af_status", "Organic"));
        listener().onConversionDataSuccess(Collections.singletonMap("campaign", "c2"));
        assertEquals(2, AppsFlyerApi.getPendingNativeCallCount());
        assertFalse(AppsFlyerApi.isSoLoaded());
        assertFalse(Host.game().contains("nativeCommonData"));

        // After 600 ms of app time both maps have reached nativeCommonData with first argument 2,
        // in the order they arrived, and the queue is empty.
        Host.pass(600);
        String game = Host.game();
        int first = game.indexOf("game: nativeCommonData(2, {af_status=Organic})");
        assertTrue(first >= 0 && game.indexOf("game: nativeCommonData(2, {campaign=c2})") > first);
        assertEquals(0, AppsFlyerApi.getPendingNativeCallCount());
        // Once the queue is flushed, later data goes straight to the game without any more time
        // passing.
        listener().onConversionDataSuccess(Collections.singletonMap("media_source", "ads"));
        assertTrue(Host.game().contains("game: nativeCommonData(2, {media_source=ads})"));
    }

    @Test
    public void trackEventLogsItsEightEventsAndSendsNothingForBadInput() throws Exception {
        Host.start(MAIN);
        // With debug logging on, the SDK logs a "sendTrackingWithEvent: name" line per event, and
        // the test counts those lines. Clearing the log first leaves only this test's entries.
        AppsFlyerLib.getInstance().setDebugLog(true);
        ShadowLog.clear();
        String[] names = {"click_game", "register_account", "login_game", "play_game", "effective_account",
                "game_recharge", "level_up", "daily_first_login"};
        for (String name : names) {
            // level_up is sent through "comm_event" with the event name as the second argument.
            // The other seven pass their own name first, then user, recharge id, price and mac.
            if (name.equals("level_up"))
                AppsFlyerApi.trackEvent("comm_event", name, "u7", "mac7", "");
            else
                AppsFlyerApi.trackEvent(name, "u7", "r7", "1.99", "mac7");
        }
        // The price "free" must log "trackGameRecharge Exception" and "no_such_event" must log
        // "Unknown event". Neither may add an SDK event.
        AppsFlyerApi.trackEvent("game_recharge", "u7", "r8", "free", "mac7");
        AppsFlyerApi.trackEvent("no_such_event", "u7", "", "", "");
        // The SDK logs asynchronously. A split gives n+1 pieces for n markers, so this polls every
        // 50 ms, for up to 10 s, until eight events appear. The extra 500 ms gives any unwanted
        // ninth event time to show before the exact count.
        for (int wait = 0; wait < 200 && logs("AppsFlyer_").split("sendTrackingWithEvent: ").length <= names.length; wait++)
            Thread.sleep(50);
        Thread.sleep(500);
        String sdk = logs("AppsFlyer_");
        for (String name : names)
            assertTrue(name, sdk.contains("sendTrackingWithEvent: " + name + "\n"));
        assertEquals(names.length, sdk.split("sendTrackingWithEvent: ").length - 1);
        String api = logs("AppsFlyerApi");
        assertTrue(api.contains("trackGameRecharge userId: u7 rechargeId: r7 Price: 1.99"));
        // "1.99" as bytes 0x31 0x2E 0x39 0x39 gives the hex 312E3939.
        assertTrue(api.contains("GetHexString hex: 312E3939"));
        assertTrue(api.contains("trackGameRecharge Exception"));
        assertTrue(api.contains("Unknown event: no_such_event"));
    }

    @Test
    public void eventRecordIsKeptReloadedAndChecked() throws Exception {
        Host.start(MAIN);
        Field cache = AppsFlyerApi.class.getDeclaredField("m_jsonAFTrackEvent");
        cache.setAccessible(true);
        // Clearing the cached record and deleting AppsFlyer.cf makes the test start with no
        // record.
        cache.set(null, null);
        new File(AndroidApi.GetSDResPath() + "AppsFlyer.cf").delete();
        AppsFlyerApi.SaveAppsFlyerTrackEvent("register", "1");
        AppsFlyerApi.SaveAppsFlyerTrackEvent("login", "20261216");
        // With the cache cleared again, check finds nothing, so it reads only the in-memory record
        // and not the file.
        cache.set(null, null);
        assertFalse(AppsFlyerApi.checkAppsFlyerTrackEvent("register", "1"));

        // Reloading from the file brings back both saved pairs.
        AppsFlyerApi.getAppsFlyerTrackEvent();
        assertTrue(AppsFlyerApi.checkAppsFlyerTrackEvent("register", "1"));
        assertTrue(AppsFlyerApi.checkAppsFlyerTrackEvent("login", "20261216"));
        // The value must match exactly, so a different date fails, and an event never saved is
        // false even with a null value.
        assertFalse(AppsFlyerApi.checkAppsFlyerTrackEvent("login", "20261215"));
        assertFalse(AppsFlyerApi.checkAppsFlyerTrackEvent("play", null));
        // Each byte becomes two uppercase hex digits, zero padded: 0xAB gives "AB" and 0 gives
        // "00".
        assertEquals("AB00", AppsFlyerApi.GetHexString(new byte[] {(byte) 0xAB, 0}));
    }
}
