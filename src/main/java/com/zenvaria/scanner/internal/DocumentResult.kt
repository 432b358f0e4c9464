package com.zenvaria.scanner.internal

import android.graphics.Point

internal class DocumentResult(
    private var points: List<Point>?,
    private var alternatePoints: List<Point>?,
    private val inputBitmap: ImageFrame
) :
    DetectionResult {
    /**
     * After this, the frame has no data and both getters return empty lists.
     */
    override fun clear() {
        inputBitmap.data = null
        points = null
        alternatePoints = null
    }

    override fun isReceiptFound(): Boolean {
        return true
    }

    override fun isValid(): Boolean {
        return true
    }


    /**
     * Corners come from alternatePoints, while the outline comes from points.
     */
    override fun getCorners(): List<Point> {
        return alternatePoints ?: ArrayList()
    }

    override fun getOutlinePoints(): List<Point> {
        return points ?: ArrayList()
    }

    /**
     * Never ready, although isReceiptFound and isValid always report true.
     */
    override fun isReady(): Boolean {
        return false
    }

    override fun getFrame(): ImageFrame {
        return inputBitmap
    }
}
