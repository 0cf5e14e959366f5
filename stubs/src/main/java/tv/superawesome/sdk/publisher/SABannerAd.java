// Stand-in for the SuperAwesome SDK's SABannerAd, written for this project's tests and example: a plain FrameLayout; no ads are fetched.
package tv.superawesome.sdk.publisher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Instead of a server request, load decides by the id alone: a positive placement id reports
 * adLoaded and any other reports adEmpty, posted to the main looper and dropped after close().
 */
public class SABannerAd extends FrameLayout {

    private SAInterface listener;
    private boolean testMode;
    private int placementId;
    private boolean loaded;
    private boolean closed;

    public SABannerAd(Context context) {
        super(context);
    }

    public void setListener(SAInterface listener) {
        this.listener = listener;
    }

    public void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public void setColorTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void load(int placementId) {
        this.placementId = placementId;
        runOnMain(() -> {
            loaded = placementId > 0;
            send(loaded ? SAEvent.adLoaded : SAEvent.adEmpty);
        });
    }

    // A banner stays available while it is displayed, until it is closed.
    public boolean hasAdAvailable() {
        return loaded;
    }

    public void play(Activity activity) {
        runOnMain(() -> send(loaded ? SAEvent.adShown : SAEvent.adFailedToShow));
    }

    public void close() {
        closed = true;
        loaded = false;
        listener = null;
        removeAllViews();
    }

    private void runOnMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!closed) {
                action.run();
            }
        });
    }

    private void send(SAEvent event) {
        SAInterface target = listener;
        if (target != null) {
            target.onEvent(placementId, event);
        }
    }
}
