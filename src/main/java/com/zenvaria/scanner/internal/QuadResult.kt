/*
 * Wraps one detection as a DetectionResult: two point lists, the source frame and a width flag;
 * clear() drops the lists and the frame's data, after which both point getters return empty lists.
 */
package com.zenvaria.scanner.internal

import android.graphics.Point

class QuadResult(
    var outline: List<Point>?,
    var cornerPoints: List<Point>?,
    val sourceFrame: ImageFrame,
    val isWide: Boolean

) : DetectionResult {

    override fun clear() {
        sourceFrame.data = null
        outline = null
        cornerPoints = null
    }

    override fun getOutlinePoints(): List<Point> {
        return outline ?: ArrayList()
    }

    override fun getCorners(): List<Point> {
        return cornerPoints ?: ArrayList()
    }

    override fun getFrame(): ImageFrame {
        return sourceFrame
    }

    override fun isValid(): Boolean {
        return isWide
    }

    override fun isReady(): Boolean {
        return true
    }

    /**
     * False after clear(), since outline is then null.
     */
    override fun isReceiptFound(): Boolean {
        return outline?.isNotEmpty() == true
    }

}
