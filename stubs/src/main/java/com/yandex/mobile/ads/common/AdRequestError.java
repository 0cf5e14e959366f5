// Stand-in for the Yandex Mobile Ads SDK's AdRequestError, written for this project's tests and example: a code (4 means no fill) and a description.
package com.yandex.mobile.ads.common;

public final class AdRequestError {
    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
