// Stand-in for the Vungle SDK's VungleException, written for this project's tests and example.
package com.vungle.warren.error;

public class VungleException extends Exception {
    public static final int NO_SERVE = 1;
    public static final int AD_UNABLE_TO_PLAY = 2;
    public static final int CONFIGURATION_ERROR = 3;
    public static final int VUNGLE_NOT_INTIALIZED = 9;

    private final int exceptionCode;

    public VungleException(int code) {
        super(messageFor(code));
        exceptionCode = code;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    private static String messageFor(int code) {
        switch (code) {
            case NO_SERVE:
                return "No ad available for this placement";
            case AD_UNABLE_TO_PLAY:
                return "Ad is not loaded for this placement";
            case CONFIGURATION_ERROR:
                return "App id or context is missing";
            case VUNGLE_NOT_INTIALIZED:
                return "Vungle is not initialized";
            default:
                return "Unknown error";
        }
    }
}
