/*
 * Runs the game's main activity on Cocos2d-x with deferred start-up. onCreate covers the screen
 * with a full-screen splash dialog that plays a raw video. Cocos loading is started by the video's
 * prepare or error callback, or by a 500 ms delay. A worker thread loads the native "game" library
 * and hands back to the UI thread for the rest of the Cocos setup. The splash is removed once the
 * library is loaded and the video is done, and then either native code reports the login UI ready
 * or 15 s have passed since the video ended; a 20 s timer is the fallback. After loading, deep
 * links, push extras, permission results, activity results and lifecycle events are turned into
 * calls on the helper API classes, and most of those callbacks return early before that point.
 */
package com.pelranor.lobby;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.ixlanor.domino.R;
import com.pelranor.common.AndroidApi;
import com.pelranor.common.AndroidShare;
import com.pelranor.common.AndroidThirdApi;
import com.pelranor.common.RTools;
import com.pelranor.sdk.AppsFlyerApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.ExScreenAdapt;

/**
 * Keeps the running instance in the static mlobby so static entry points such as
 * onNativeLoginUiReady can reach it. The splash fields are read and written from listeners and
 * Runnables posted to the main looper.
 */
public class lobby extends Cocos2dxActivity
{
    /**
     * Static, so it outlives activity re-creation; the initial handler message is sent once per
     * process.
     */
    private static boolean bNeedInit = true;
    /**
     * Assigned in onCreate before anything else can reach it through the static entry points.
     */
    public static lobby mlobby;
    public static MyHandler myHandler;
    // 保证 nativeSendUserData("1") 只发送一次
    private static boolean g_processExtraData = false;
    /**
     * Request codes are compared in onRequestPermissionsResult; they only need to differ from each
     * other and from the shared code 20181107.
     */
    public static final int SAVE_PICTURE_REQUEST_CODE = 20231205;
    public static final int INSTALL_PACKAGES_REQUEST_CODE = 20190226;
    public static final int PERMISSION_REQ_ID = 22;
    /**
     * Holds the name reported back through CallBackSavePicture; it is reset to empty after each
     * save-permission result.
     */
    public static String strSavePicName = "";
    public static String strDXUrl = "";

    /**
     * Set after a successful loadLibrary. Because it is static, a re-created activity in the same
     * process skips the splash video in showSplash.
     */
    private static boolean s_bSoLoaded = false;
    /**
     * Set at the end of continueCocosInit, or on the link-error path. Lifecycle and result
     * callbacks forward to the helper APIs only once it is true.
     */
    private boolean m_bIsLibLoaded = false;
    private Thread m_pSoLoadThread = null;
    private Dialog m_splashDialog = null;
    private RelativeLayout m_splashLayout = null;
    private TextureView m_splashTextureView = null;
    private MediaPlayer m_splashVideoPlayer = null;
    private Surface m_splashSurface = null;
    private MediaPlayer m_splashSound = null;
    /**
     * Guards startCocosInitOnce, which is reached from onPrepared, onError and onCreate; only the
     * first caller starts the loader thread.
     */
    private boolean m_bInitStarted = false;
    private boolean m_bLoginUiReady = false;
    private boolean m_bVideoFinished = false;
    // 记录视频播放结束的时间
    private long m_lSplashVideoDoneTime = 0;
    private int m_iSplashVideoSeekPos = 0;         // surface 重建时保存视频播放位置(ms)
    /**
     * Set before the music check, so a disabled setting or a missing sound resource also counts as
     * already started.
     */
    private boolean m_bSplashSoundStarted = false;
    /**
     * Never reset, so whichever reason schedules the hide first fixes the frame count.
     */
    private boolean m_bHideSplashScheduled = false;

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // RGBA8888，16 位深度，8 位模板
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);

        return glSurfaceView;
    }

    /**
     * Called on the worker thread from startCocosInitOnce. A failed load is recorded in the
     * inherited bUnsatisfiedLinkError instead of thrown, so continueCocosInit can react on the UI
     * thread.
     */
    @Override
    protected void onLoadNativeLibraries()
    {
        try
        {
            System.loadLibrary("game");
            s_bSoLoaded = true;
            AppsFlyerApi.notifySoLoaded();
        }
        catch (UnsatisfiedLinkError e)
        {
            bUnsatisfiedLinkError = true;
        }
    }

    // 主线程执行：cocos 后续所有 API 调用（不含 onLoadNativeLibraries）
    private void continueCocosInit()
    {
        // Marks loading and video as done so nothing waits on them, removes the splash at once and
        // shows the compatibility dialog. The rest of the Cocos setup is skipped.
        if(bUnsatisfiedLinkError == true)
        {
            m_bIsLibLoaded = true;
            m_bVideoFinished = true;
            hideSplash();
            showGoToGooglePlayDialog("Error", "Perangkat Anda tidak kompatibel dengan versi ini. Silakan download versi resmi melalui Google Play.");
            return;
        }
        try
        {
            Cocos2dxHelper.init(this);

            // Calls the base class's private static getGLContextAttrs by reflection and stores its
            // result in mGLContextAttrs. Any failure is swallowed and leaves the field as it was.
            Method getGLContextAttrs = Cocos2dxActivity.class.getDeclaredMethod("getGLContextAttrs");
            getGLContextAttrs.setAccessible(true);
            mGLContextAttrs = (int[]) getGLContextAttrs.invoke(null);
        }
        catch (Exception e)
        {
        }

        init();
        initHelpers();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ExScreenAdapt.setFullScreenWindowLayoutInDisplayCutout(this);
        ExScreenAdapt.hideBottomMenu(this);

        // The helper APIs get this activity before m_bIsLibLoaded is set, so callbacks that check
        // the flag never forward to them before they are initialised.
        AndroidApi.IniAndroidApi(this);
        AndroidThirdApi.IniAndroidVac(this);
        AndroidShare.IniAndroidShare(this);
        RTools.Ini(this);

        m_bIsLibLoaded = true;
        // onResume may already have run and returned early while the flag was false; this call
        // catches up on that resume.
        resumeIfHasFocus();
        // First pass over the launch intent's data and extras. Later passes come from onResume.
        processExtraData();

        // cocos 初始化完成，判断一下 splash 能否隐藏
        tryHideSplash();
    }

    /**
     * The worker loads the native library off the main thread, then posts continueCocosInit back
     * to the UI thread, where all later Cocos calls run. The flag makes repeated calls no-ops.
     */
    private void startCocosInitOnce()
    {
        if(m_bInitStarted)
            return;
        m_bInitStarted = true;

        m_pSoLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Raises the worker's Linux priority to display level and its Java priority below,
                // so the library load competes well with other threads.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                onLoadNativeLibraries();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        continueCocosInit();
                    }
                });
            }
        });
        m_pSoLoadThread.setPriority(Thread.MAX_PRIORITY);
        m_pSoLoadThread.start();
    }

    /**
     * Returns with m_splashDialog still null when the library is already loaded in this process or
     * when no splash_video raw resource exists. onCreate uses that null to start Cocos at once
     * instead of after 500 ms. Otherwise it builds a black layout with a full-size TextureView
     * inside a full-screen dialog.
     */
    private void showSplash()
    {
        if(m_splashDialog != null)
            return;
        if(s_bSoLoaded)
        {
            // so 已加载，跳过引导视频
            m_bVideoFinished = true;
            return;
        }
        // getIdentifier returns 0 when no resource of that name and type exists.
        final int finalResId = getResources().getIdentifier("splash_video", "raw", getPackageName());
        if(finalResId == 0)
        {
            // 资源未找到，跳过引导视频
            m_bVideoFinished = true;
            releaseSplashVideoPlayer();
            return;
        }

        m_splashLayout = new RelativeLayout(this);
        m_splashLayout.setBackgroundColor(Color.BLACK);
        m_bVideoFinished = false;

        m_splashTextureView = new TextureView(this);
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        m_splashLayout.addView(m_splashTextureView, vlp);
        m_splashTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                // Each time the texture becomes available, a new Surface is handed to
                // initSplashVideoPlayer, which keeps it in m_splashSurface and releases it
                // together with the player.
                initSplashVideoPlayer(finalResId, new Surface(st));
            }
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                // SurfaceTexture 被销毁：保存当前播放位置后释放播放器
                // 新 surface 就绪会走 onSurfaceTextureAvailable，从保存位置继续播
                releaseSplashVideoPlayer();
                // Returning true lets the TextureView release the SurfaceTexture itself once this
                // callback ends.
                return true;
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });

        m_splashDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        if(m_splashDialog.getWindow() != null)
        {
            // 透明窗口背景
            m_splashDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 去掉 Dialog 默认的暗色遮罩
            WindowManager.LayoutParams lp = m_splashDialog.getWindow().getAttributes();
            lp.dimAmount = 0f;
            m_splashDialog.getWindow().setAttributes(lp);
        }
        // Non-cancelable, so the back key cannot dismiss the splash while Cocos is still loading
        // under it.
        m_splashDialog.setCancelable(false);
        m_splashDialog.setContentView(m_splashLayout);
        // splash 窗口允许内容延伸到刘海/挖孔区域
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            if(m_splashDialog.getWindow() != null)
            {
                WindowManager.LayoutParams sllp = m_splashDialog.getWindow().getAttributes();
                sllp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                m_splashDialog.getWindow().setAttributes(sllp);
            }
        }
        m_splashLayout.setAlpha(1f);

        // 跟 cocos Activity 保持一致的 bottom menu 处理
        ExScreenAdapt.hideBottomMenuWithWindow(m_splashDialog.getWindow());

        m_splashDialog.show();

        // 视频 player 在 SurfaceTexture 可用时由回调创建；
        // 20 秒后兜底隐藏 splash，避免意外卡死
        Handler safetyHandler = new Handler(Looper.getMainLooper());
        safetyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSplash();
            }
        }, 20000);
    }

    // 400ms 淡出 splash 窗口，结束后关闭 Dialog 并释放视频播放器
    private void hideSplash()
    {
        final Dialog dia = m_splashDialog;
        if(dia == null)
            return;
        m_splashDialog = null;
        m_splashLayout = null;
        m_splashTextureView = null;

        // runOnUiThread runs the block at once when already on the UI thread, and queues it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window win = dia.getWindow();
                if (win != null) {
                    ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
                    animator.setDuration(400);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            WindowManager.LayoutParams lp = win.getAttributes();
                            lp.alpha = (Float) animation.getAnimatedValue();
                            win.setAttributes(lp);
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                // Dismiss happens before the player is released, and any exception
                                // is ignored so a finishing activity cannot crash here.
                                dia.dismiss();
                                releaseSplashVideoPlayer();
                            } catch (Exception e) {}
                        }
                    });
                    animator.start();
                } else {
                    try {
                        dia.dismiss();
                        releaseSplashVideoPlayer();
                    } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * First releases any previous player, which also saves the position of an unfinished video. It
     * then prepares asynchronously from the raw resource. onPrepared applies the scale, resumes
     * the saved position, starts playback and sound, and kicks off Cocos loading.
     */
    private void initSplashVideoPlayer(int resId, Surface surface)
    {
        releaseSplashVideoPlayer();

        m_splashVideoPlayer = new MediaPlayer();
        m_splashSurface = surface;
        m_splashVideoPlayer.setSurface(surface);

        // A raw resource sits inside the APK, so the descriptor's start offset and length are
        // needed to address just that entry.
        AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
        if(afd == null)
            throw new RuntimeException("openRawResourceFd null, id=" + resId);

        try
        {
            m_splashVideoPlayer.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
            afd.close();
        }
        catch(Exception e)
        {
            // Failures are rethrown unchecked, so they surface in the TextureView callback that
            // called this method.
            throw new RuntimeException(e);
        }

        m_splashVideoPlayer.setLooping(false);
        m_splashVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 高度铺满，横向按视频宽高比缩放
                if(m_splashTextureView != null)
                {
                    int vw = mp.getVideoWidth(),  vh = mp.getVideoHeight();
                    int tw = m_splashTextureView.getWidth(), th = m_splashTextureView.getHeight();
                    if(vw > 0 && vh > 0 && tw > 0 && th > 0)
                    {
                        Matrix mat = new Matrix();
                        // The TextureView stretches the video to its own bounds, so the x factor
                        // (vw/vh)*(th/tw) restores height-fit. Example: a 1080x1920 video in a
                        // 1080x2400 view gives 0.5625*2400/1080 = 1.25, so the video is 1350 px
                        // wide around the centre with 135 px cropped on each side.
                        mat.setScale((float)vw / vh * th / tw, 1f, tw / 2f, th / 2f);
                        m_splashTextureView.setTransform(mat);
                    }
                }
                // 恢复 surface 重建前的播放位置
                if(m_iSplashVideoSeekPos > 0)
                {
                    mp.seekTo(m_iSplashVideoSeekPos);
                    // The position is cleared after use, so a later prepare starts from the
                    // beginning unless a new position is saved.
                    m_iSplashVideoSeekPos = 0;
                }
                mp.start();
                startSplashSoundOnce();
                // 视频就绪后启动 cocos 加载
                startCocosInitOnce();
            }
        });
        m_splashVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The completion time starts the 15 s window that tryHideSplash checks when the
                // login UI never reports ready.
                m_bVideoFinished = true;
                m_lSplashVideoDoneTime = SystemClock.uptimeMillis();
                tryHideSplash();
            }
        });
        m_splashVideoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                m_bVideoFinished = true;
                // 出错也要保证 cocos 启动
                startCocosInitOnce();
                tryHideSplash();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        m_splashVideoPlayer.prepareAsync();
    }

    /**
     * Does nothing when no player exists. The position is saved only while m_bVideoFinished is
     * false, so a surface destroyed at 3200 ms resumes at 3200 ms on the next prepare. A finished
     * or failed video is not resumed.
     */
    private void releaseSplashVideoPlayer()
    {
        if(m_splashVideoPlayer != null)
        {
            // 视频仍在播时保存播放位置；播完或出错视为结束，不保存
            if(!m_bVideoFinished)
            {
                try { m_iSplashVideoSeekPos = m_splashVideoPlayer.getCurrentPosition(); }
                catch(Exception e) {}
            }
            // 释放前先断开 surface
            m_splashVideoPlayer.setSurface(null);
            m_splashSurface.release();
            try { m_splashVideoPlayer.stop(); } catch(Exception e) {}
            m_splashVideoPlayer.release();
            m_splashVideoPlayer = null;
        }
    }

    // 读 setting.conf 第三行：'0' = 音乐关；其他或缺省 = 开
    private boolean isMusicEnabled()
    {
        try
        {
            File f = new File(getFilesDir(), "setting.conf");
            if(!f.exists()) return true;
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;
            int idx = 0;
            while((line = br.readLine()) != null)
            {
                if(idx == 2)
                {
                    br.close();
                    return !("0".equals(line.trim()));
                }
                idx++;
            }
            br.close();
        }
        catch(Exception e) {}
        return true; // 读取失败默认开启
    }

    private void startSplashSoundOnce()
    {
        if(m_bSplashSoundStarted)
            return;
        m_bSplashSoundStarted = true;
        if(!isMusicEnabled())
            return;
        int soundId = getResources().getIdentifier("splash_sound", "raw", getPackageName());
        if(soundId == 0)
            return;
        // MediaPlayer.create prepares synchronously and returns null on failure, which is why the
        // null check follows.
        m_splashSound = MediaPlayer.create(getApplicationContext(), soundId);
        if(m_splashSound != null)
        {
            m_splashSound.setLooping(false);
            // 播完自动释放
            m_splashSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases and clears the field on completion, so onPause, onResume and
                    // onDestroy skip a sound that has already finished.
                    mp.release();
                    m_splashSound = null;
                }
            });
            m_splashSound.start();
        }
    }

    // 等待 extraFrames 个 Choreographer 帧后再 runOnUiThread hideSplash，只安排一次。
    // reason 仅作标记
    private void scheduleHideSplashAfterFrames(int extraFrames, String reason)
    {
        if(m_bHideSplashScheduled)
            return;
        m_bHideSplashScheduled = true;

        // Choreographer.getInstance is bound to the calling thread; it is called from
        // tryHideSplash on the UI thread, so the frames counted are UI frames.
        final Choreographer ch = Choreographer.getInstance();
        final lobby self = this;
        // A one-element array gives the anonymous callback a counter it can change. hideSplash
        // runs on the callback where cnt exceeds extraFrames: the third frame for 2, the next
        // frame for 0.
        final int[] cnt = new int[]{0};
        ch.postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                cnt[0]++;
                if(cnt[0] > extraFrames)
                    self.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            self.hideSplash();
                        }
                    });
                else
                    ch.postFrameCallback(this);
            }
        });
    }

    /**
     * Called from continueCocosInit, video completion and error, onNativeLoginUiReady and
     * onResume. Nothing polls it, so the 15 s branch is checked only when one of those calls
     * happens after the window has passed.
     */
    private void tryHideSplash()
    {
        if(!m_bIsLibLoaded || !m_bVideoFinished)
            return;
        // cocos 登录 UI 就绪 → 2 帧后撤遮罩
        if(m_bLoginUiReady)
        {
            scheduleHideSplashAfterFrames(2, "loginUiReady");
            return;
        }
        // 视频结束超过 15 秒仍未报就绪，也撤掉遮罩
        if(m_lSplashVideoDoneTime > 0 && (SystemClock.uptimeMillis() - m_lSplashVideoDoneTime) > 15000)
            scheduleHideSplashAfterFrames(0, "timeout-after-video");
    }

    // 由 native 在登录界面就绪时调用
    public static void onNativeLoginUiReady()
    {
        if(mlobby == null)
            return;
        mlobby.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mlobby.m_bLoginUiReady = true;
                mlobby.tryHideSplash();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mlobby = this;
        ExScreenAdapt.setFullScreenWindowLayoutInDisplayCutout(this);
        ExScreenAdapt.hideBottomMenu(this);
        showSplash();
        // If the video prepares sooner than 500 ms, onPrepared starts loading first, and this
        // delayed call becomes a no-op through m_bInitStarted.
        if(m_splashDialog != null)
        {
            // 显示 splash 时延迟 500ms 再启动 cocos 加载
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCocosInitOnce();
                }
            }, 500);
        }
        else
        {
            startCocosInitOnce();
        }
        AppsFlyerApi.Ini(mlobby);
        System.out.println("MainActivity onCreate:" + this.toString());
        myHandler = new MyHandler();
        // Only the first onCreate in the process sends message 0. MyHandler's handleMessage adds
        // nothing to Handler's default, so no action follows in this class.
        if(bNeedInit)
        {
            bNeedInit = false;
            final Message msgPic = new Message();
            msgPic.what = 0;
            myHandler.sendMessage(msgPic);
        }
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Background thread that prints the package name and the Base64 SHA-1 digest of each
        // signing certificate; "SHA" resolves to SHA-1 in the standard providers.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
                    System.out.println("Package Name=" + getApplicationContext().getPackageName());
                    for (Signature signature : info.signatures)
                    {
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                        System.out.println("Key Hash=" + keyHash);
                    }
                }
                catch (PackageManager.NameNotFoundException e1)
                {
                    System.out.println("Name not found" + e1.toString());
                }
                catch (NoSuchAlgorithmException e)
                {
                    System.out.println("No such an algorithm" + e.toString());
                }
                catch (Exception e)
                {
                    System.out.println("Exception" + e.toString());
                }
            }
        }).start();
    }

    @Override
    protected boolean isDeferredInit()
    {
        return true;
    }


    /**
     * Static, so any activity can be passed. LOGIN_DAY grows by one each time the stored yyyyMMdd
     * string differs from today's local date, so repeated calls on the same day leave it
     * unchanged. Then WRITE_EXTERNAL_STORAGE is requested, below API 30 only, under code 20181107.
     */
    public static void startRequestPermission(Activity activity)
   {
       try
       {
           // 获取上次登录日期和登录天数
           SharedPreferences sp = activity.getSharedPreferences("OCEANWAR", MODE_PRIVATE);
           String LastLoginDate = sp.getString("LAST_LOGIN_DATE", null);
           long LoginDay = sp.getLong("LOGIN_DAY", 0);
           System.out.println("SharedPreferences get LAST_LOGIN_DATE = " + LastLoginDate + ", LOGIN_DAY = " + LoginDay);
           // 格式化当前日期
           SimpleDateFormat dateFormat= new SimpleDateFormat("yyyyMMdd");
           String cur_date = dateFormat.format(new Date());
           // 判断上次登录日期是否不等于当前日期,做对应的处理
           if (LastLoginDate == null || !LastLoginDate.equals(cur_date))
           {
               LoginDay++;
               android.content.SharedPreferences.Editor editor = sp.edit();
               editor.putString("LAST_LOGIN_DATE", cur_date);
               editor.putLong("LOGIN_DAY", LoginDay);
               System.out.println("SharedPreferences put LAST_LOGIN_DATE = " + cur_date + ", LOGIN_DAY = " + LoginDay);
               // commit writes synchronously, so the counter is on disk before the permission
               // request starts.
               editor.commit();
           }

           List<String> requestPermissionList = new ArrayList<String>();

           if (Build.VERSION.SDK_INT < 30 && ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
           {
               requestPermissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
               System.out.println("startRequestPermission add request permission = " + "android.permission.WRITE_EXTERNAL_STORAGE");
           }
           if (requestPermissionList.size() > 0)
           {
               String[] requestPermissions = requestPermissionList.toArray(new String[requestPermissionList.size()]);
               ActivityCompat.requestPermissions(activity, requestPermissions, 20181107);
           }
       }
       catch (Exception eex)
       {
           System.out.println("startRequestPermission Exception" + eex.getMessage());
       }
    }

    /**
     * Credentials are forwarded whenever both extras exist, whatever the return value. The result
     * is 1 only when a dateUser extra longer than 10 characters was sent, after which the current
     * intent's extras are cleared so the next onResume does not send it again.
     */
    int handleSendText(Intent intent)
    {
        int iRet = 0;
        String strUserName = intent.getStringExtra("userName");
        String strPassword = intent.getStringExtra("password");
        if (strUserName != null && strPassword != null)
        {
            AndroidApi.nativeSendSetUserNameAndPwdReq(strUserName, strPassword);
        }

        String strData = intent.getStringExtra("dateUser");
        if (strData != null && strData.length() > 10)
        {
            AndroidApi.nativeSendUserData(strData);
            getIntent().replaceExtras((Bundle) null);
            iRet = 1;
        }
        return iRet;
    }

    /**
     * Runs once from continueCocosInit and again on every onResume. The prefixed data string is
     * always sent to native; with no data, Java concatenation makes it end in "null". The data of
     * each recognised scheme is cleared afterwards so the same link is not handled twice.
     */
    private void processExtraData()
    {
        // 主要用于Lobby进程内数据源处理
        System.out.println(" processExtraData ******* 1 getDataString=" + getIntent().getDataString());

        String strData = "game_ProcessExtraData=" + getIntent().getDataString();
        AndroidApi.nativeSendUserData(strData);
        System.out.println(" processExtraData ******* 2 getDataString=" + strData);

        // The substring checks run on the prefixed string and are independent, so one link can
        // match several and only clears data each time.
        if (strData.indexOf("dmnfriendroom") >= 0)
        {
            getIntent().setData(null);
        }
        if (strData.indexOf("dmnfbcommunity") >= 0)
        {
            getIntent().setData(null);
        }
        if (strData.indexOf("dmnopen://open") >= 0)
        {
            // 开启Dx的数据源
            strDXUrl = getIntent().getDataString();
            getIntent().setData(null);
        }
        if (strData.indexOf("dmnclub://open") >= 0)
        {
            // 开启Club的数据源
            getIntent().setData(null);
        }

        if (strData.indexOf("dmnopen://") >= 0)
        {
            getIntent().setData(null);
        }
        String strAgent = getString(R.string.scheme_agent);
        // The query is URL-decoded only when it starts with '%'. It is opened only when it starts
        // with "http" and its host passes isWebHost. Data is cleared before parsing, and
        // exceptions such as a missing query are swallowed.
        if (strData.indexOf("dmncharge://" + strAgent) >= 0 && strAgent.length() > 0)
        {
            // 处理代理资源的数据源
            try
            {
                Uri myUri = getIntent().getData();
                getIntent().setData(null);
                String strTmp = myUri.getQuery();
                if (strTmp.startsWith("%"))
                {
                    // URL 被编码过则先解码
                    strTmp = URLDecoder.decode(strTmp, "UTF-8");
                }
                if (strTmp.startsWith("http") && isWebHost(strTmp))
                {
                    AndroidApi.OpenWebViewByScheme(strTmp);
                }
            }
            catch (Exception e)
            {
            }

        }

        // Push extras are deduplicated through the static listPushCount, which lives for the
        // process. A missing push_Count reads as 0 and skips push handling entirely.
        Bundle extras = getIntent().getExtras();
        {
            if (extras != null)
            {
                String strMsg = extras.getString("push_Msg");
                String strUrl = extras.getString("push_IniUrl");
                String strUserName = extras.getString("push_UserName");
                String strPassWord = extras.getString("push_PassWd");
                int iPushcount = extras.getInt("push_Count");
                // 按推送序号去重，每条推送只处理一次
                if (iPushcount > 0)
                {
                    Boolean bFind = false;
                    for (int i = 0; i < listPushCount.size(); i++)
                    {
                        if (listPushCount.get(i).intValue() == iPushcount)
                        {
                            bFind = true;
                            break;
                        }
                    }
                    System.out.println("processExtraData:strMsg=" + strMsg + ",strUrl=" + strUrl + ",strUserName=" + strUserName + ",strPassWord=" + (strPassWord == null ? "null" : "***") + ",iPushcount=" + iPushcount + ",bFind=" + bFind);

                    if (bFind == false)
                    {
                        listPushCount.add(new Integer(iPushcount));
                        // 未处理过的推送信息
                        if (strUrl != null && strUrl.startsWith("http"))
                        {
                            if (isWebHost(strUrl))
                                AndroidApi.OpenWebView(strUrl, "", "0");
                        }
                        else if (strMsg != null)
                        {
                            // The native callback always receives strings; "nll" stands in for a
                            // missing name or password.
                            String strName = strUserName == null ? "nll" : strUserName;
                            String strPwd = strPassWord == null ? "nll" : strPassWord;
                            AndroidApi.nativeCallBackIntentMsg(strName, strPwd, strMsg);
                        }
                    }
                }
            }
        }
        // The return value of handleSendText is ignored here.
        handleSendText(getIntent());
        // g_processExtraData is static, so "1" goes to native once per process, after the first
        // full pass.
        if (g_processExtraData == true)
        {

        }
        else
        {
            g_processExtraData = true;
            AndroidApi.nativeSendUserData("1");
        }
    }

    // 链接和推送只能打开 web_hosts 所列主机（及其子域名）上的网页
    private boolean isWebHost(String strUrl)
    {
        String strHost = Uri.parse(strUrl).getHost();
        if (strHost == null)
            return false;
        for (String strWebHost : getResources().getStringArray(getResources().getIdentifier("web_hosts", "array", getPackageName())))
        {
            if (strHost.equalsIgnoreCase(strWebHost) || strHost.toLowerCase(Locale.ROOT).endsWith("." + strWebHost))
                return true;
        }
        return false;
    }

    /**
     * setIntent makes the next onResume's processExtraData read the new intent's data and extras.
     * Third-party forwarding waits until the library is loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("onNewIntent");

        super.onNewIntent(intent);
        setIntent(intent);
        if(m_bIsLibLoaded == false)
            return;
        AndroidThirdApi.onNewIntent(intent);
    }

    /**
     * Uses the looper of the constructing thread, the main thread in onCreate. handleMessage only
     * defers to Handler.
     */
    public class MyHandler extends Handler
    {
        public MyHandler()
        {
            super();
        }

        public MyHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    }


    /**
     * The chooser result returns with code 6, which onActivityResult forwards to AndroidApi
     * exactly once by excluding 6 from its final call.
     */
    public void openImageChooserActivity()
   {
       System.out.println("onActivityResult ");
       Intent i = new Intent(Intent.ACTION_GET_CONTENT);
       i.addCategory(Intent.CATEGORY_OPENABLE);
       i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
       i.setType("*/*");
       startActivityForResult(Intent.createChooser(i, "Image Chooser"), 6);
    }

    /**
     * Below API 23 nothing is requested. The check method depends on the app's targetSdkVersion,
     * which is read as 0 if the lookup fails, so PermissionChecker is used then. Requests share
     * code 20181107 with startRequestPermission.
     */
    public void requestPermission(String sPermission)
   {
       try
       {
           List<String> requestPermissionList = new ArrayList<String>();

           int targetSdkVersion = 0;
           try {
               final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
               targetSdkVersion = info.applicationInfo.targetSdkVersion;
               System.out.println("selfPermissionGranted targetSdkVersion=" + targetSdkVersion);
           } catch (PackageManager.NameNotFoundException e) {
               e.printStackTrace();
           }

           if (Build.VERSION.SDK_INT >= 23) {
               if (targetSdkVersion >= Build.VERSION_CODES.M) {
                   // targetSdkVersion >= 23，使用动态权限
                   if (ActivityCompat.checkSelfPermission(this, sPermission) != PackageManager.PERMISSION_GRANTED) {
                       requestPermissionList.add(sPermission);
                       System.out.println("requestPermission add request permission = " + sPermission);
                   }
               } else {
                   // targetSdkVersion < 23，使用 PermissionChecker 检查
                   if (PermissionChecker.checkSelfPermission(this, sPermission) != PermissionChecker.PERMISSION_GRANTED) {
                       requestPermissionList.add(sPermission);
                       System.out.println("requestPermission add request permission = " + sPermission);
                   }
               }
           }

           if (requestPermissionList.size() > 0)
           {
               String[] requestPermissions = requestPermissionList.toArray(new String[requestPermissionList.size()]);
               ActivityCompat.requestPermissions(this, requestPermissions, 20181107);
           }
       }
       catch (Exception eex)
       {
           System.out.println("requestPermission Exception" + eex.getMessage());
       }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
    String[] permissions, int[] grantResults)
    {
        System.out.println("onRequestPermissionsResult:requestCode=" + requestCode);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 20181107 covers both permission helpers. Only a granted WRITE_EXTERNAL_STORAGE
        // triggers a resource-path reset.
        if (requestCode == 20181107)
        {
            if (Build.VERSION.SDK_INT >= 23)
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    // Guards against a results array shorter than the permissions array.
                    if (i < grantResults.length)
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            if (permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE"))
                            {
                                AndroidApi.ResetSDResPath();
                            }
                            System.out.println("onRequestPermissionsResult permission = " + permissions[i]);
                        }
                    }
                }
            }
        }
        else if (requestCode == INSTALL_PACKAGES_REQUEST_CODE)
        {
            System.out.println("onRequestPermissionsResult:grantResults.length=" + grantResults.length);
            if (grantResults.length > 0)
            {
                System.out.println("onRequestPermissionsResult:grantResults[0]=" + grantResults[0]);
            }
            // A grant installs from AndroidApi.m_strAppInstallPath. A denial or an empty result
            // opens the unknown-sources settings screen with code 10012.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                //允许权限，进行安装动作
                AndroidApi.InstallApp(AndroidApi.m_strAppInstallPath);
            }
            else
            {
                //不允许权限
                System.out.println("onRequestPermissionsResult: Do startActivityForResult");
                //跳转到系统设置权限页面
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 10012);
            }
        }
        else if (requestCode == SAVE_PICTURE_REQUEST_CODE)
        {
            System.out.println("onRequestPermissionsResult:grantResults.length=" + grantResults.length);
            if (grantResults.length > 0)
            {
                System.out.println("onRequestPermissionsResult:grantResults[0]=" + grantResults[0]);
            }
            // The native side gets 0 for a grant and 1 otherwise, and the stored name is cleared
            // afterwards.
            int iRet = 1;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                iRet = 0;
            }
            AndroidApi.CallBackSavePicture(strSavePicName, iRet);
            strSavePicName = "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
        System.out.println("onActivityResult:requestCode=" + requestCode);
        // Until the library is loaded, only the base class sees the result.
        if(m_bIsLibLoaded == false)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode)
        {
            // Codes 1 (gallery pick) and 2 (camera file tmp.jpg) both lead to startPhotoZoom,
            // whose crop returns as code 3. Every failure along the way reports 1 to native.
            case 1:
                    if(Activity.RESULT_OK != resultCode)
                    {
                        AndroidApi.nativeCallBackImageTake(1);
                    }
                    else
                    {
                        if(data == null || data.getData() == null)
                        {
                            AndroidApi.nativeCallBackImageTake(1);
                        }
                        else
                        {
                            startPhotoZoom(data.getData());
                        }
                    }
                    break;
            case 2:
            {
                if(Activity.RESULT_OK != resultCode)
                {
                    //参数1 为失败状态
                    AndroidApi.nativeCallBackImageTake(1);
                    break;
                }
                String sdRootPath = AndroidApi.GetSDResPath();
                File picture = new File(sdRootPath + "tmp.jpg");
                if (picture.exists())
                {
                    Uri uri = Uri.fromFile(picture);
                    startPhotoZoom(uri);
                }
                else
                {
                    //参数1 为失败状态
                    AndroidApi.nativeCallBackImageTake(1);
                }
            }
            break;
            case 3:
            {
                if(Activity.RESULT_OK != resultCode)
                {
                    //参数1 为失败状态
                    AndroidApi.nativeCallBackImageTake(1);
                    break;
                }
                if(data == null)
                {
                    System.out.println("nativeCallBackImageTake 6");
                    //参数1 为失败状态
                    AndroidApi.nativeCallBackImageTake(1);
                    break;
                }
                Bundle extras = data.getExtras();
                if(extras == null)
                {
                    //参数1 为失败状态
                    AndroidApi.nativeCallBackImageTake(1);
                    break;
                }
                // With return-data set, the crop activity returns the cropped bitmap in the "data"
                // extra.
                Bitmap head = extras.getParcelable("data");
                if(head == null)
                {
                    //参数1 为失败状态
                    AndroidApi.nativeCallBackImageTake(1);
                    break;
                }
                //保存成功为 0，失败为 1
                AndroidApi.nativeCallBackImageTake(saveMyBitmap(head) ? 0 : 1);
            }
            break;
            case 6:
            {
                AndroidApi.onActivityResult(requestCode, resultCode, data);
            }
            break;
        }
        // After the switch, every code goes to the base class, AndroidThirdApi and AndroidShare,
        // and to AndroidApi unless case 6 already sent it there.
        super.onActivityResult(requestCode, resultCode, data);
        AndroidThirdApi.onActivityResult(requestCode, resultCode, data);
        AndroidShare.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 6)
        {
            AndroidApi.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Overwrites head.jpg in the SD resource path as JPEG at quality 60. A createNewFile failure
     * is ignored because FileOutputStream creates the file anyway. The result is the compress
     * result, turned false by a flush or close failure.
     */
    public boolean saveMyBitmap(Bitmap bitmap)
   {
       String sdRootPath = AndroidApi.GetSDResPath();
       File f = new File(sdRootPath + "head.jpg");
       try
       {
           f.createNewFile();
       }
       catch (IOException e) {}
       FileOutputStream fOut = null;
       try
       {
           fOut = new FileOutputStream(f);
       }
       catch (FileNotFoundException e)
       {
           e.printStackTrace();
           return false;
       }
       boolean bSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
       try
       {
           fOut.flush();
       }
       catch (IOException e)
       {
           e.printStackTrace();
           bSaved = false;
       }
       try
       {
           fOut.close();
       }
       catch (IOException e)
       {
           e.printStackTrace();
           bSaved = false;
       }
       return bSaved;
    }

    /**
     * Requests a square 1:1 crop scaled to 150x150, returned inside the result intent and handled
     * under code 3.
     */
    public void startPhotoZoom(Uri uri)
   {
       Intent intent = new Intent("com.android.camera.action.CROP");
       intent.setDataAndType(uri, "image/*");
       intent.putExtra("crop", "true");
       intent.putExtra("aspectX", 1);
       intent.putExtra("aspectY", 1);
       intent.putExtra("outputX", 150);
       intent.putExtra("outputY", 150);
       intent.putExtra("return-data", true);
       intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
       startActivityForResult(intent, 3);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(m_bIsLibLoaded == false)
            return;
        AndroidThirdApi.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(m_bIsLibLoaded == false)
            return;
        Log.i("MainActivity", "onStop");
        AndroidThirdApi.onStop();
    }

    @Override
    public void onResume()
    {
        // The splash sound, paused in onPause, resumes here. tryHideSplash runs before the early
        // return so the 15 s timeout can still apply while loading.
        super.onResume();
        // Re-start splash sound if it was paused earlier
        if (m_splashSound != null) {
            try { m_splashSound.start(); } catch (Exception e) {}
        }
        // 再检查一次 splash 能否隐藏
        tryHideSplash();
        if(bUnsatisfiedLinkError == true || m_bIsLibLoaded == false)
            return;
        processExtraData();
        AndroidThirdApi.onResume();
        System.out.println("MainActivity  onResume");
        ExScreenAdapt.hideBottomMenu(this);
        AndroidApi.onResum();
    }

    @Override
    public void onPause()
    {
        // The sound is paused before the early return, so it stops even while the library is still
        // loading.
        super.onPause();
        // Pause splash sound
        if (m_splashSound != null) {
            try { m_splashSound.pause(); } catch (Exception e) {}
        }
        if(bUnsatisfiedLinkError == true || m_bIsLibLoaded == false)
            return;
        AndroidThirdApi.onPause();
        System.out.println("MainActivity  onPause");
    }

    @Override
    protected void onDestroy()
    {
        // Splash teardown runs before super.onDestroy and regardless of load state, so the dialog
        // and both players are released even if Cocos never started.
        System.out.println("MainActivity onDestroy");
        // 先关闭 splash Dialog，再执行 super.onDestroy()
        if (m_splashDialog != null) {
            try { m_splashDialog.dismiss(); } catch (Exception e) {}
            m_splashDialog = null;
        }
        m_splashLayout = null;
        m_splashTextureView = null;
        // Release splash video player
        releaseSplashVideoPlayer();
        if (m_splashSound != null) {
            try { m_splashSound.release(); } catch (Exception e) {}
            m_splashSound = null;
        }
        super.onDestroy();
        if(m_bIsLibLoaded == false)
            return;
        AndroidThirdApi.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        System.out.println("MainActivity onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        ExScreenAdapt.hideBottomMenu(this);
    }

    /**
     * One formatter shared by all calls and reused with applyPattern, so formatUTC is
     * synchronized. No time zone is set, so output uses the device default zone. An empty pattern
     * falls back to "yyyy-MM-dd HH:mm:ss". If the first formatter cannot be built, the result is
     * "NULL"; a bad later pattern makes applyPattern throw out of the method.
     */
    private static SimpleDateFormat sdf = null;
    public static synchronized String formatUTC(long lTimeMillis, String strPattern)
    {
        if (TextUtils.isEmpty(strPattern))
        {
            strPattern = "yyyy-MM-dd HH:mm:ss";
        }
        if (sdf == null)
        {
            try
            {
                sdf = new SimpleDateFormat(strPattern, Locale.CHINA);
            }
            catch (Throwable e) {  }
        }
        else
        {
            sdf.applyPattern(strPattern);
        }
        return sdf == null ? "NULL" : sdf.format(lTimeMillis);
    }

    /**
     * Push sequence numbers already handled in this process, checked linearly by processExtraData.
     */
    private static List<Integer> listPushCount = new ArrayList<Integer>();
}
