// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// a picture as a Bitmap and the rotation it needs to be upright.
package io.fotoapparat.result

import android.graphics.Bitmap

class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)
