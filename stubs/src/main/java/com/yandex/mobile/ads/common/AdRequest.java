// Stand-in for the Yandex Mobile Ads SDK's AdRequest, written for this project's tests and example: holds the targeting a caller sets.
package com.yandex.mobile.ads.common;

import android.location.Location;

public final class AdRequest {
    /** The request most recently built, for tests. */
    public static volatile AdRequest lastBuilt;

    public final String age;
    public final String gender;
    public final Location location;

    private AdRequest(Builder builder) {
        age = builder.age;
        gender = builder.gender;
        location = builder.location;
    }

    public static final class Builder {
        private String age;
        private String gender;
        private Location location;

        public Builder() {
        }

        public Builder setAge(String age) {
            this.age = age;
            return this;
        }

        public Builder setGender(String gender) {
            this.gender = gender;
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
