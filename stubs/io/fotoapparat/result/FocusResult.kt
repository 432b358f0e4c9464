// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// the outcome of a focus request.
package io.fotoapparat.result

sealed class FocusResult {
    object Focused : FocusResult()
    object UnableToFocus : FocusResult()
}
