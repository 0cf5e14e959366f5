/*
 * Builds the non-cancelable bottom-sheet dialog that shows the consent layout. create first tries
 * createMaterial, which probes for the Material BottomSheetDialog class by name and rethrows any
 * failure unchanged. Any throwable from that attempt makes create fall back to
 * ConsentFallbackDialog, configured the same way.
 */
package com.cleversolutions.internal.consent;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.MainThread;

import com.cleversolutions.ads.android.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

@Keep
@MainThread
class DialogFactory {

    static Dialog create(Context context)    {
        try {
            return createMaterial(context);
        } catch (Throwable ignored) {
        }
        ConsentFallbackDialog dialog = new ConsentFallbackDialog(context);
        dialog.setCancelable(false);
        dialog.dismissWithAnimation = true;
        dialog.setContentView(R.layout.cas_consent_layout);
        dialog.getBehavior().setDraggable(false);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    private static Dialog createMaterial(Context context)  {
        try {
            // Probing first makes a missing Material library fail here, sending create to its
            // fallback.
            Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setCancelable(false);
        dialog.setDismissWithAnimation(true);
        dialog.setContentView(R.layout.cas_consent_layout);
        // Not draggable and forced expanded, so the sheet cannot be swiped down or shown
        // half-collapsed.
        dialog.getBehavior().setDraggable(false);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    // Rethrows the original throwable without wrapping or declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions escape unwrapped; nothing is ever returned.
        throw (T) thrown;
    }

}
