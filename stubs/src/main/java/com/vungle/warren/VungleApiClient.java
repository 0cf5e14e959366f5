// Stand-in for the Vungle SDK's VungleApiClient, written for this project's tests and example: only the nested enum.
package com.vungle.warren;

public final class VungleApiClient {
    private VungleApiClient() {
    }

    public enum WrapperFramework {
        vunglehbs
    }
}
