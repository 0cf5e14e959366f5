// Stand-in for the InMobi SDK's InMobiSdk, written for this project's tests and example: keeps the settings it is given.
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {

    public enum AgeGroup { BELOW_18 }

    public enum Education { HIGH_SCHOOL_OR_LESS }

    public enum Gender { MALE, FEMALE }

    public enum LogLevel { DEBUG, NONE }

    // Values passed in by the caller, kept for tests to read back.
    public static String accountId;
    public static JSONObject consent;
    public static Integer age;
    public static AgeGroup ageGroup;
    public static Education education;
    public static Gender gender;
    public static Location location;
    public static boolean applicationMuted;
    public static LogLevel logLevel;

    private InMobiSdk() {
    }

    public static String getVersion() {
        return "9.1.9";
    }

    /**
     * Stores the id and consent and fails only when the id is null or empty; the InMobi SDK does
     * real setup and can fail for other reasons.
     */
    public static void init(Context context, String accountId, JSONObject consent,
                            SdkInitializationListener listener) {
        InMobiSdk.accountId = accountId;
        InMobiSdk.consent = consent;
        final Error error = accountId == null || accountId.isEmpty()
                ? new Error("Account id is empty") : null;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(error));
        }
    }

    public static void setAge(int value) {
        age = value;
    }

    public static void setAgeGroup(AgeGroup value) {
        ageGroup = value;
    }

    public static void setEducation(Education value) {
        education = value;
    }

    public static void setGender(Gender value) {
        gender = value;
    }

    public static void setLocation(Location value) {
        location = value;
    }

    public static void setApplicationMuted(boolean muted) {
        applicationMuted = muted;
    }

    public static void setLogLevel(LogLevel value) {
        logLevel = value;
    }
}
