// Stand-in for the myTarget SDK's MyTargetPrivacy, written for this project's tests and example: keeps the flags it is given.
package com.my.target.common;

public final class MyTargetPrivacy {

    // Values passed in by the caller, kept for tests to read back; null means never set.
    public static Boolean ccpaUserConsent;
    public static Boolean userConsent;
    public static Boolean userAgeRestricted;

    private MyTargetPrivacy() {
    }

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static void setUserAgeRestricted(boolean restricted) {
        userAgeRestricted = restricted;
    }
}
