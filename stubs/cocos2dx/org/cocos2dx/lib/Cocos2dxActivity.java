/*
 * Stand-in for the Cocos2d-x engine's Java side (not the engine): only the members that lobby
 * and MyWebView call. The engine's renderer is not stood in; the game runs in libgame.so.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;
    protected boolean bUnsatisfiedLinkError = false;
    protected int[] mGLContextAttrs = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        if (!isDeferredInit()) {
            onLoadNativeLibraries();
            init();
        }
    }

    protected boolean isDeferredInit() {
        return false;
    }

    /**
     * Empty here, so no library is loaded. The engine's version loads the library named in the
     * manifest's meta-data.
     */
    protected void onLoadNativeLibraries() {
    }

    // red, green, blue, alpha, depth, stencil, multisampling
    private static int[] getGLContextAttrs() {
        // Fixed values here, whereas the engine declares this method native and takes them from
        // the game.
        return new int[] {8, 8, 8, 8, 16, 8, 0};
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void init() {
        setContentView(onCreateView());
    }

    protected void initHelpers() {
    }

    // The engine resumes its renderer here; the stand-in has none.
    protected void resumeIfHasFocus() {
    }

    public void showGoToGooglePlayDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                    }
                })
                .create().show();
    }
}
