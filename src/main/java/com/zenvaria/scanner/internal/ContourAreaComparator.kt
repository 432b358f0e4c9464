/*
 * Sorts OpenCV contours by descending Imgproc.contourArea: comparing b's area to a's puts the
 * largest contour first.
 */
package com.zenvaria.scanner.internal

import org.opencv.core.MatOfPoint
import org.opencv.imgproc.Imgproc

/**
 * Orders contours by their area, largest first.
 */
internal class ContourAreaComparator : Comparator<MatOfPoint> {
    override fun compare(a: MatOfPoint, b: MatOfPoint): Int {
        return Imgproc.contourArea(b).compareTo(Imgproc.contourArea(a))
    }
}
