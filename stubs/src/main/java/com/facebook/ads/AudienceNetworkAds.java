// Stand-in for the Audience Network SDK's AudienceNetworkAds: initialize reports success on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.List;

public final class AudienceNetworkAds {
    private static boolean initialized;

    private AudienceNetworkAds() {
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static final class InitResult {
        private final boolean success;
        private final String message;

        InitResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static final class InitSettingsBuilder {
        private InitListener listener;

        InitSettingsBuilder() {
        }

        public InitSettingsBuilder withPlacementIds(List<String> placementIds) {
            // The stand-in serves any placement, so the list is not kept.
            return this;
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub always reports success, unlike the SDK, whose InitResult can report a failed
         * initialization.
         */
        public void initialize() {
            InitListener target = listener;
            new Handler(Looper.getMainLooper()).post(() -> {
                initialized = true;
                if (target != null) {
                    target.onInitialized(new InitResult(true, "Initialized"));
                }
            });
        }
    }
}
