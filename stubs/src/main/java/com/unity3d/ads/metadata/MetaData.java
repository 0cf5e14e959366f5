// Stand-in for the Unity Ads SDK's MetaData, written for this project's tests and example: values stay in memory.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    /** Every value committed so far, by key, for tests to read back (e.g. "gdpr.consent"). */
    public static final Map<String, Object> committed = new HashMap<>();

    private final Map<String, Object> pending = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        pending.put(key, value);
    }

    public void commit() {
        committed.putAll(pending);
        pending.clear();
    }
}
