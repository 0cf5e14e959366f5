package com.cleversolutions.ads;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;

/**
 * Describes a listener that intended to receive a callback when initialization finishes.
 */
@FunctionalInterface
public interface OnInitializationListener {

    /**
     * Called when initialization is finished.
     *
     * @param success `true` if initialization has succeeded, or `false` if it has failed.
     * @param message An [String] that may contain additional details or the error that occurred during
     * the initialization process.
     */
    @AnyThread
    void onInitialization(boolean success, @Nullable String message);

}
