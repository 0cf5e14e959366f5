// Stand-in for the myTarget SDK's MyTargetVersion, written for this project's tests and example.
package com.my.target.common;

public final class MyTargetVersion {

    public static final String VERSION = "5.13.3";

    private MyTargetVersion() {
    }
}
