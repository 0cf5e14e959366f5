// Stand-in for the AppLovin SDK's AppLovinCommunicatorSubscriber, written for this project's tests and example.
package com.applovin.communicator;

public interface AppLovinCommunicatorSubscriber {
    String getCommunicatorId();
    void onMessageReceived(AppLovinCommunicatorMessage message);
}
