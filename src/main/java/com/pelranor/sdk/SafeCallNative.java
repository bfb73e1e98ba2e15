/*
 * Passes data from the SDK to the game library, holding it back until the library is loaded. Every
 * method locks the class, so a callback arriving on the SDK's thread cannot slip in between the
 * flush and the change of flag.
 */
package com.pelranor.sdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

// 游戏 so 未加载时先排队，加载后按顺序送出；SDK 会在自己的线程回调
public class SafeCallNative {
    private static boolean s_bSoLoaded = false;
    /**
     * Calls that arrived while the library was not loaded, kept in the order they came.
     */
    private static final List<Pair<Integer, String>> s_listPending = new ArrayList<Pair<Integer, String>>();

    private static native void nativeCommonData(int iType, String strData);

    /**
     * Setting true flushes the queue in order while still holding the lock, so a concurrent
     * callback waits and arrives after the queued ones; setting false only makes later calls queue
     * again.
     */
    public static synchronized void setSoLoaded(boolean bLoaded) {
        s_bSoLoaded = bLoaded;
        if (!bLoaded)
            return;
        for (Pair<Integer, String> call : s_listPending)
            nativeCommonData(call.first, call.second);
        s_listPending.clear();
    }

    public static synchronized boolean isSoLoaded() {
        return s_bSoLoaded;
    }

    public static synchronized int getPendingQueueSize() {
        return s_listPending.size();
    }

    public static synchronized void nativeCallBackCommonData(int iType, String strData) {
        if (s_bSoLoaded)
            nativeCommonData(iType, strData);
        else
            s_listPending.add(new Pair<Integer, String>(iType, strData));
    }
}
