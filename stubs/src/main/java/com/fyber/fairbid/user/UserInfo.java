// Stand-in for the FairBid SDK's UserInfo, written for this project's tests and example: keeps the user data it is given.
package com.fyber.fairbid.user;

import android.content.Context;
import android.location.Location;

import java.util.Date;

public final class UserInfo {

    // Values passed in by the caller, kept for tests to read back.
    public static String iabUsPrivacyString;
    public static Boolean gdprConsent;
    public static Gender gender;
    public static Location location;
    public static Date birthDate;

    private UserInfo() {
    }

    public static void setIabUsPrivacyString(String value, Context context) {
        iabUsPrivacyString = value;
    }

    public static void setGdprConsent(boolean consent, Context context) {
        gdprConsent = consent;
    }

    public static void setGender(Gender value) {
        gender = value;
    }

    public static void setLocation(Location value) {
        location = value;
    }

    public static void setBirthDate(Date value) {
        birthDate = value;
    }
}
