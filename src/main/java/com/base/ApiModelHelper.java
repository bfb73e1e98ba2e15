/*
 * Static helpers that wrap Android and Java library constructors and direct writes to
 * WindowManager.LayoutParams fields, so callers get new builders, a class loader, a priority queue
 * or an incomplete future through plain static calls. The helpers share no state and can be called
 * in any order.
 */
package com.base;

import android.adservices.measurement.DeletionRequest;
import android.adservices.topics.GetTopicsRequest;
import android.security.keystore.KeyGenParameterSpec;
import android.view.WindowManager;

import dalvik.system.DelegateLastClassLoader;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;

public final class ApiModelHelper {
    public static DeletionRequest.Builder newDeletionRequestBuilder() {
        return new DeletionRequest.Builder();
    }

    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    /**
     * purposes is the key purposes bitmask.
     */
    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }

    /**
     * DelegateLastClassLoader searches dexPath before the parent classLoader, so classes in the
     * dex override the parent's copies.
     */
    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath, ClassLoader classLoader) {
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    /**
     * The queue's head is the least element under comparator.
     */
    public static <E> PriorityQueue<E> newPriorityQueue(Comparator<? super E> comparator) {
        return new PriorityQueue<>(comparator);
    }

    /**
     * The future stays incomplete until complete or completeExceptionally is called on it.
     */
    public static <T> CompletableFuture<T> newCompletableFuture() {return new CompletableFuture<>();}

    public static void noOp() {}

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int value) {
        // The value is written as given, with no range check.
        layoutParams.layoutInDisplayCutoutMode = value;
    }

    public static void noOp1() {}

    public static void setPreferredDisplayModeId(WindowManager.LayoutParams layoutParams, int value) {
        layoutParams.preferredDisplayModeId = value;
    }

    public static void noOp2() {}

    public static void noOp3() {}
}
