// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// a result handed to its callback at once, on the caller's thread.
package io.fotoapparat.result

class PendingResult<T>(private val value: T?) {

    fun whenDone(listener: WhenDoneListener<T>) = listener.whenDone(value)

    fun whenAvailable(callback: (T?) -> Unit) = callback(value)
}
