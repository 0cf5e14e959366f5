/*
 * A Runnable that can be cancelled, reports whether it is active and records its Handler.
 */
package com.cleversolutions.basement;

import android.os.Handler;

import androidx.annotation.Nullable;

public interface CASJob extends Runnable {

    @Nullable
    Handler getThread();

    void setThread(@Nullable Handler thread);

    boolean isActive();

    void cancel();
}
