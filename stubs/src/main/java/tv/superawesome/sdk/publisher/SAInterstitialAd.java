// Stand-in for the SuperAwesome SDK's SAInterstitialAd, written for this project's tests and example: an empty Activity whose static API fetches and displays no ads.
package tv.superawesome.sdk.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class SAInterstitialAd extends Activity {

    // Value passed in by the caller, kept for tests to read back.
    public static boolean testMode;

    private static final Set<Integer> available = new HashSet<>();
    private static SAInterface listener;

    public static void setListener(SAInterface value) {
        listener = value;
    }

    public static void enableTestMode() {
        testMode = true;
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

    public static void play(int placementId, Activity activity) {
        final boolean wasAvailable = available.remove(placementId);
        post(() -> {
            if (!wasAvailable) {
                send(placementId, SAEvent.adFailedToShow);
                return;
            }
            send(placementId, SAEvent.adShown);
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
