/*
 * Receives the single ScanOutput of an image-save step. On success it passes the saved and
 * original image locations, bounds, size, rotation and color to the scanner's onPhotoTaken, and
 * then clears the detection result. Errors are rethrown.
 */
package com.zenvaria.scanner

import com.zenvaria.scanner.internal.DetectionResult
import com.zenvaria.scanner.internal.ScanOutput

import io.reactivex.observers.DisposableSingleObserver

internal class ImageSaveObserver(private val scanner: ZenvariaScanner, private val detectionResult: DetectionResult) : DisposableSingleObserver<ScanOutput>() {
    override fun onSuccess(output: ScanOutput) {
        scanner.onPhotoTaken(
            output.imageLocation,
            output.originalImageLocation,
            output.receiptBoundList,
            output.width,
            output.height,
            output.rotation,
            output.color
        )
        detectionResult.clear()
    }

    override fun onError(e: Throwable) {
        throw e
    }
}
