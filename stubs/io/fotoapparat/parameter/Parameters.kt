// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// the camera parameter values the selectors choose from.
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
}

data class FpsRange(val min: Int, val max: Int)

sealed class FocusMode {
    object ContinuousFocusPicture : FocusMode()
    object Auto : FocusMode()
    object Fixed : FocusMode()
}

sealed class Flash {
    object AutoRedEye : Flash()
    object Auto : Flash()
    object Off : Flash()
    object Torch : Flash()
}

/**
 * Only Back; Fotoapparat also has Front and External lenses.
 */
sealed class LensPosition {
    object Back : LensPosition()
}

enum class ScaleType { CenterCrop }
