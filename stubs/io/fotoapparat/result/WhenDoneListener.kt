// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// callback for a PendingResult.
package io.fotoapparat.result

interface WhenDoneListener<T> {
    fun whenDone(value: T?)
}
