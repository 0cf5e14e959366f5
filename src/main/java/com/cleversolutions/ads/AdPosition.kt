package com.cleversolutions.ads

/**
 * Position of the banner inside its container.
 */
enum class AdPosition {
    TopCenter,
    TopLeft,
    TopRight,
    Center,
    BottomCenter,
    BottomLeft,
    BottomRight,
    /**
     * Undefined is a real member, so every when over AdPosition must handle it.
     */
    Undefined
}
