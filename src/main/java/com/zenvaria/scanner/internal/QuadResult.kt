package com.zenvaria.scanner.internal

import android.graphics.Point

class QuadResult(
    var primaryPoints: List<Point>?,
    var secondaryPoints: List<Point>?,
    val inputBitmap: ImageFrame,
    val isWide: Boolean

) : DetectionResult {

    /**
     * Drops the frame data and points; afterwards both getters return empty lists and
     * isReceiptFound is false.
     */
    override fun clear() {
        inputBitmap.data = null
        primaryPoints = null
        secondaryPoints = null
    }

    override fun getOutlinePoints(): List<Point> {
        return primaryPoints ?: ArrayList()
    }

    override fun getCorners(): List<Point> {
        return secondaryPoints ?: ArrayList()
    }

    override fun getFrame(): ImageFrame {
        return inputBitmap
    }

    /**
     * Validity means the document was judged wide in detect.
     */
    override fun isValid(): Boolean {
        return isWide
    }

    override fun isReady(): Boolean {
        return true
    }

    override fun isReceiptFound(): Boolean {
        return primaryPoints?.isNotEmpty() == true
    }

}
