/*
 * Detection result that holds an outline, corner points and the frame they came from. It always
 * reports a found, valid receipt that is never ready. clear releases the frame data and both point
 * lists.
 */
package com.zenvaria.scanner.internal

import android.graphics.Point

internal class DocumentResult(
    private var outline: List<Point>?,
    private var cornerPoints: List<Point>?,
    private val sourceFrame: ImageFrame
) :
    DetectionResult {
    override fun clear() {
        sourceFrame.data = null
        outline = null
        cornerPoints = null
    }

    override fun isReceiptFound(): Boolean {
        return true
    }

    override fun isValid(): Boolean {
        return true
    }


    /**
     * After clear, or when built with null, this returns a new empty list instead of null.
     */
    override fun getCorners(): List<Point> {
        return cornerPoints ?: ArrayList()
    }

    override fun getOutlinePoints(): List<Point> {
        return outline ?: ArrayList()
    }

    override fun isReady(): Boolean {
        return false
    }

    override fun getFrame(): ImageFrame {
        return sourceFrame
    }
}
