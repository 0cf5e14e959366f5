// Stand-in for the Material Components BottomSheetBehavior, written for this project's tests and example: holds the sheet's state and whether it can be dragged.
package com.google.android.material.bottomsheet;

import android.view.View;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_EXPANDED = 3;

    private boolean draggable = true;
    /**
     * Real default is collapsed, not expanded.
     */
    private int state = STATE_EXPANDED;

    BottomSheetBehavior() {
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setState(int state) {
        this.state = state;
    }
}
