// Stand-in for the AdColony SDK's AdColonyAppOptions, written for this project's tests and example: it only holds values.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    /** Set through setUserID(); public so tests can read it back. */
    public String userId;
    /** Framework name ("GDPR", "CCPA", "COPPA") to the required flag set through setPrivacyFrameworkRequired(). */
    public final Map<String, Boolean> privacyRequired = new HashMap<>();
    /** Framework name to the consent string set through setPrivacyConsentString(). */
    public final Map<String, String> privacyConsent = new HashMap<>();

    private boolean testModeEnabled;
    private boolean keepScreenOn;
    private boolean multiWindowEnabled = true;
    private String originStore = "google";

    public AdColonyAppOptions() {
    }

    public boolean getTestModeEnabled() {
        return testModeEnabled;
    }

    public void setTestModeEnabled(boolean enabled) {
        testModeEnabled = enabled;
    }

    public boolean getKeepScreenOn() {
        return keepScreenOn;
    }

    public void setKeepScreenOn(boolean keepOn) {
        keepScreenOn = keepOn;
    }

    public boolean getMultiWindowEnabled() {
        return multiWindowEnabled;
    }

    public void setMultiWindowEnabled(boolean enabled) {
        multiWindowEnabled = enabled;
    }

    public String getOriginStore() {
        return originStore;
    }

    public void setOriginStore(String store) {
        originStore = store;
    }

    public void setUserID(String id) {
        userId = id;
    }

    public void setPrivacyFrameworkRequired(String framework, boolean required) {
        privacyRequired.put(framework, required);
    }

    public void setPrivacyConsentString(String framework, String consent) {
        privacyConsent.put(framework, consent);
    }
}
