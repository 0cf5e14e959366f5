// Stand-in for the Material Components BottomSheetDialog, written for this project's tests and example: a plain android.app.Dialog with a BottomSheetBehavior.
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;

public class BottomSheetDialog extends Dialog {
    private final BottomSheetBehavior<FrameLayout> behavior = new BottomSheetBehavior<>();
    private boolean dismissWithAnimation;

    public BottomSheetDialog(Context context) {
        super(context);
    }

    /**
     * Stored only; the real dialog animates dismissal.
     */
    public void setDismissWithAnimation(boolean dismissWithAnimation) {
        this.dismissWithAnimation = dismissWithAnimation;
    }

    public BottomSheetBehavior<FrameLayout> getBehavior() {
        return behavior;
    }
}
