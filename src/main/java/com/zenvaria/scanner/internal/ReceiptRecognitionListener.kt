/*
 * A single callback that receives a detection result, which may be null.
 */
package com.zenvaria.scanner.internal

/**
 * Gets each detection result of CameraView on the UI thread.
 */
interface ReceiptRecognitionListener {
    fun onReceiptRecognitionEnded(recognitionResult: DetectionResult?)
}
