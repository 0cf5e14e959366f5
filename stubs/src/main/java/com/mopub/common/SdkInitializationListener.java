// Stand-in for the MoPub SDK's SdkInitializationListener, written for this project's tests and example.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
