// Stand-in for the Google Mobile Ads SDK's RequestConfiguration, written for this project's tests and example: an immutable set of audience tags and test device ids.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable copy of the tags and test device ids, made only through Builder or toBuilder();
 * unlike the Google Mobile Ads SDK, it exposes public fields instead of getters such as
 * getTestDeviceIds(), and its Builder constructor is not public.
 */
public final class RequestConfiguration {
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

    /** Read by tests through MobileAds.getRequestConfiguration(). */
    public final int tagForUnderAgeOfConsent;
    public final int tagForChildDirectedTreatment;
    public final List<String> testDeviceIds;

    private RequestConfiguration(Builder builder) {
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
        tagForChildDirectedTreatment = builder.tagForChildDirectedTreatment;
        testDeviceIds = Collections.unmodifiableList(new ArrayList<>(builder.testDeviceIds));
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
        builder.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
        builder.testDeviceIds = new ArrayList<>(testDeviceIds);
        return builder;
    }

    public static final class Builder {
        private int tagForUnderAgeOfConsent = TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED;
        private int tagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        private List<String> testDeviceIds = new ArrayList<>();

        Builder() {
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public Builder setTagForChildDirectedTreatment(int tag) {
            tagForChildDirectedTreatment = tag;
            return this;
        }

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
