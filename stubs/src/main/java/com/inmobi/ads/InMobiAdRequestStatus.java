// Stand-in for the InMobi SDK's InMobiAdRequestStatus, written for this project's tests and example.
package com.inmobi.ads;

public final class InMobiAdRequestStatus {

    /**
     * A subset of the real codes.
     */
    public enum StatusCode {
        NO_FILL,
        GDPR_COMPLIANCE_ENFORCED,
        EARLY_REFRESH_REQUEST,
        REQUEST_TIMED_OUT,
        REPETITIVE_LOAD
    }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
