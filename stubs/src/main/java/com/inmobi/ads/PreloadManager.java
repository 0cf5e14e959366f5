// Stand-in for the InMobi SDK's preload manager, written for this project's tests and example.
package com.inmobi.ads;

public interface PreloadManager {

    void preload();

    void load();
}
