// Stand-in for the Google Mobile Ads SDK's AdRequest, written for this project's tests and example: holds the extras and location a caller sets.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NO_FILL = 3;

    /** The request most recently built, for tests. */
    public static volatile AdRequest lastBuilt;

    /** Extras bundles keyed by the adapter class they were added for. */
    public final Map<Class<?>, Bundle> networkExtras;
    public final Location location;

    private AdRequest(Builder builder) {
        networkExtras = Collections.unmodifiableMap(new HashMap<>(builder.networkExtras));
        location = builder.location;
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private Location location;

        public Builder() {
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras == null ? new Bundle() : new Bundle(extras));
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            AdRequest request = new AdRequest(this);
            lastBuilt = request;
            return request;
        }
    }
}
