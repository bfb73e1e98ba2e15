/*
 * Test harness for launching lobby under Robolectric. launch copies System.out into out, gives the
 * app a signature and every media file a length, and hands the splash's TextureView a surface;
 * start then lets 600 ms pass. pass moves main-thread time in 50 ms steps and joins the library's
 * load thread before each step, so loading finishes before timed work runs. firstLaunch and
 * showSplashAgain reset lobby's static fields by reflection, because those fields otherwise keep
 * their values from one launch to the next.
 */
package com.pelranor.lobby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The part of the host that Robolectric leaves out: the app's signature, a surface for the splash's
 * TextureView, a length for each media file, and time passing while the game's library loads on its thread.
 */
public final class Host {
    /**
     * Cleared at each launch, so game() only shows what happened since the latest one.
     */
    public static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static final PrintStream console = System.out;

    private Host() {}

    /** Launches lobby as Android would, with System.out also kept in {@link #out}. */
    public static ActivityController<lobby> launch(Intent intent) {
        out.reset();
        // Each byte goes to both the real console and out; autoflush is on, so each println is
        // written through at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                out.write(b);
            }
        }, true));
        Context app = RuntimeEnvironment.getApplication();
        // The package info has no signature unless one is set here, and lobby prints a "Key Hash="
        // line computed from it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        // Every media source reports a 1000 ms duration with no preparation delay, which sets when
        // the splash video ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<lobby> controller = Robolectric.buildActivity(lobby.class, intent).setup();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The first dialog shown at launch is taken as the splash, and its TextureView gets a
        // 1280x720 surface so the video can start.
        if (!shown.isEmpty()) {
            TextureView video = find(shown.get(0).getWindow().getDecorView(), TextureView.class);
            if (video != null)
                video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        }
        return controller;
    }

    /** Lets ms of the main thread's time pass, waiting for the library's load thread on the way. */
    public static void pass(long ms) throws Exception {
        // Time moves in whole 50 ms steps, so pass(120) runs steps at 0, 50 and 100 and idles 150
        // ms in all.
        for (long t = 0; t < ms; t += 50) {
            // The load thread field may be null, before loading begins or after it ends, and is
            // then skipped.
            Thread load = (Thread) field("m_pSoLoadThread").get(lobby.mlobby);
            if (load != null)
                load.join();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Launches lobby and lets the game's library load. */
    public static lobby start(Intent intent) throws Exception {
        launch(intent);
        pass(600);
        return lobby.mlobby;
    }

    /** What the game was handed since the launch. */
    public static String game() {
        return out.toString();
    }

    /** Makes the next launch the process's first, as lobby's static fields would be in a new one. */
    public static void firstLaunch() throws Exception {
        showSplashAgain();
        // Resetting these statics makes the launch extra data and the push counts already seen
        // count as new again.
        field("g_processExtraData").set(null, false);
        ((List<?>) field("listPushCount").get(null)).clear();
    }

    /** Makes the next launch show the splash, as the first in a process does. */
    public static void showSplashAgain() throws Exception {
        // With the library marked as not loaded, the next launch shows the splash again.
        field("s_bSoLoaded").set(null, false);
    }

    public static Object get(Object owner, String name) throws Exception {
        return field(name).get(owner);
    }

    /**
     * Searches depth first, returning the view itself when it matches, otherwise the first
     * matching descendant, or null when there is none.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static Field field(String name) throws Exception {
        // Only fields declared on lobby itself are found, not fields of its superclasses.
        Field f = lobby.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
