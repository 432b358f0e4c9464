/*
 * Declares what a detector returns per frame: whether a document was found and is valid, its
 * corners and outline points, and its frame.
 */
package com.zenvaria.scanner.internal

import android.graphics.Point

/**
 * What a ScannerEngine found in one frame: the outline in frame pixels and the corners in preview
 * pixels.
 */
interface DetectionResult {
    fun clear()
    fun isReceiptFound(): Boolean
    fun isValid(): Boolean
    fun getCorners(): List<Point>
    fun getOutlinePoints(): List<Point>
    fun isReady(): Boolean
    fun getFrame(): ImageFrame?
}
