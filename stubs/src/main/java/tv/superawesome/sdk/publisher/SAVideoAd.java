// Stand-in for the SuperAwesome SDK's SAVideoAd, written for this project's tests and example: no ads are fetched or displayed.
package tv.superawesome.sdk.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class SAVideoAd {

    // Values passed in by the caller, kept for tests to read back.
    public static boolean testMode;
    public static boolean smallClickButton;
    public static boolean closeButton;
    public static boolean closeButtonWarning;

    private static final Set<Integer> available = new HashSet<>();
    private static SAInterface listener;

    private SAVideoAd() {
    }

    public static void setListener(SAInterface value) {
        listener = value;
    }

    public static void enableTestMode() {
        testMode = true;
    }

    public static void enableSmallClickButton() {
        smallClickButton = true;
    }

    public static void enableCloseButton() {
        closeButton = true;
    }

    public static void setCloseButtonWarning(boolean value) {
        closeButtonWarning = value;
    }

    public static void load(int placementId, Activity activity) {
        post(() -> {
            if (placementId <= 0) {
                send(placementId, SAEvent.adEmpty);
            } else if (!available.add(placementId)) {
                send(placementId, SAEvent.adAlreadyLoaded);
            } else {
                send(placementId, SAEvent.adLoaded);
            }
        });
    }

    public static boolean hasAdAvailable(int placementId) {
        return available.contains(placementId);
    }

    // A played video runs to its end, which is when a rewarded placement earns its reward.
    public static void play(int placementId, Activity activity) {
        final boolean wasAvailable = available.remove(placementId);
        post(() -> {
            if (!wasAvailable) {
                send(placementId, SAEvent.adFailedToShow);
                return;
            }
            send(placementId, SAEvent.adShown);
            send(placementId, SAEvent.adEnded);
            send(placementId, SAEvent.adClosed);
        });
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static void send(int placementId, SAEvent event) {
        SAInterface target = listener;
        if (target != null) {
            target.onEvent(placementId, event);
        }
    }
}
