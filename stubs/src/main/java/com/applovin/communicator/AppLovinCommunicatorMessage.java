// Stand-in for the AppLovin SDK's AppLovinCommunicatorMessage: an empty message; the stand-in never sends any.
package com.applovin.communicator;

public class AppLovinCommunicatorMessage {
}
