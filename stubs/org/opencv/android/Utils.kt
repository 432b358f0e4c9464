// Small working replacement for OpenCV's Android helper org.opencv.android.Utils (not in the
// desktop OpenCV jar used here): copies pixels between an android Bitmap and an 8-bit Mat.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {

    /** Fills [mat] with the bitmap as a CV_8UC4 RGBA Mat of the bitmap's size. */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat, unPremultiplyAlpha: Boolean) {
        // Any Bitmap config is read here; OpenCV's Utils accepts only ARGB_8888 and RGB_565.
        val width = bitmap.width
        val height = bitmap.height
        // getPixels gives straight (not premultiplied) ARGB colours.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val bytes = ByteArray(width * height * 4)
        for (i in pixels.indices) {
            val color = pixels[i]
            val a = color ushr 24
            var r = (color shr 16) and 0xff
            var g = (color shr 8) and 0xff
            var b = color and 0xff
            if (!unPremultiplyAlpha) {
                r = (r * a + 127) / 255
                g = (g * a + 127) / 255
                b = (b * a + 127) / 255
            }
            bytes[i * 4] = r.toByte()
            bytes[i * 4 + 1] = g.toByte()
            bytes[i * 4 + 2] = b.toByte()
            bytes[i * 4 + 3] = a.toByte()
        }
        mat.create(height, width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /** Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat of the bitmap's size into it. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        // A size mismatch throws IllegalArgumentException here, where OpenCV's Utils throws
        // CvException.
        require(mat.cols() == width && mat.rows() == height) {
            "Mat is ${mat.cols()}x${mat.rows()}, bitmap is ${width}x$height"
        }
        val channels = when (mat.type()) {
            CvType.CV_8UC1 -> 1
            CvType.CV_8UC3 -> 3
            CvType.CV_8UC4 -> 4
            else -> throw IllegalArgumentException("Unsupported Mat type ${CvType.typeToString(mat.type())}")
        }
        val source = if (mat.isContinuous) mat else mat.clone()
        val bytes = ByteArray(width * height * channels)
        source.get(0, 0, bytes)
        if (source !== mat) source.release()
        val pixels = IntArray(width * height)
        for (i in pixels.indices) {
            val p = i * channels
            val r = bytes[p].toInt() and 0xff
            val g = if (channels == 1) r else bytes[p + 1].toInt() and 0xff
            val b = if (channels == 1) r else bytes[p + 2].toInt() and 0xff
            val a = if (channels == 4) bytes[p + 3].toInt() and 0xff else 0xff
            pixels[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }
}
