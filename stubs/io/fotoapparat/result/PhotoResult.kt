// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// a taken picture (null when no picture was handed to the stand-in).
package io.fotoapparat.result

class PhotoResult(private val photo: BitmapPhoto?) {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult(photo)
}
