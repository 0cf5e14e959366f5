// Stand-in for the AdColony SDK's AdColonyAdOptions, written for this project's tests and example: it only holds values.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAdOptions {
    private final Map<String, String> options = new HashMap<>();

    public AdColonyAdOptions() {
    }

    public void setOption(String key, String value) {
        options.put(key, value);
    }
}
