// Stand-in for the AdColony SDK's AdColonySignalsListener, written for this project's tests and example.
package com.adcolony.sdk;

public interface AdColonySignalsListener {
    void onSuccess(String signals);

    void onFailure();
}
