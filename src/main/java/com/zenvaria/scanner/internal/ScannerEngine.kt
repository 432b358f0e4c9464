/*
 * detect maps one frame, together with the preview's width and height, to a DetectionResult.
 */
package com.zenvaria.scanner.internal

import android.util.Size

/**
 * Finds a document in camera frames (OpenCvDetector, TfLiteObjectDetector).
 */
interface ScannerEngine {
    fun detect(frame: ImageFrame, previewWidth: Int, previewHeight: Int): DetectionResult
    fun setPreviewSize(padding: Size)
    fun setDetecting(detecting: Boolean)
}
