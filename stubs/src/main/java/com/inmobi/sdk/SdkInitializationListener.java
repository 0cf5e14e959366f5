// Stand-in for the InMobi SDK's SdkInitializationListener, written for this project's tests and example.
package com.inmobi.sdk;

public interface SdkInitializationListener {

    void onInitializationComplete(Error error);
}
