// Stand-in for the Unity Ads SDK's UnityAds entry point, written for this project's tests and example: no ads are fetched.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    /** Values passed to setDebugMode() and initialize(), for tests to read back. */
    public static boolean debugMode;
    public static boolean testMode;

    private static boolean initialized;
    private static final Set<String> loadedPlacements = new HashSet<>();

    private UnityAds() {
    }

    public enum UnityAdsInitializationError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED,
        NO_FILL
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void initialize(Context context, String gameId, boolean testMode, boolean enablePerPlacementLoad,
            IUnityAdsInitializationListener listener) {
        UnityAds.testMode = testMode;
        // Any non-empty game id with a context succeeds at once here, with no server call, unlike
        // Unity Ads, which fetches its configuration first.
        if (context == null || gameId == null || gameId.isEmpty()) {
            post(() -> listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT,
                    "Game id is empty"));
            return;
        }
        initialized = true;
        post(listener::onInitializationComplete);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        if (!initialized) {
            post(() -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED,
                    "Unity Ads is not initialized"));
        } else if (placementId == null || placementId.isEmpty()) {
            post(() -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill"));
        } else {
            loadedPlacements.add(placementId);
            post(() -> listener.onUnityAdsAdLoaded(placementId));
        }
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        if (!loadedPlacements.remove(placementId)) {
            post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
                    "Placement is not loaded"));
            return;
        }
        // Start and completion are posted back to back with no screen shown and the activity
        // unused, unlike Unity Ads, which opens its full-screen ad activity.
        post(() -> {
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
