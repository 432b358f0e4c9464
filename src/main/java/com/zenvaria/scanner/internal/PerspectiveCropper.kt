package com.zenvaria.scanner.internal

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import com.zenvaria.scanner.`object`.ImageColor
import kotlin.math.sqrt
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Uses openCV to crop out an image
 */
class PerspectiveCropper {
    private val cornerSorter: CornerSorter = CornerSorter()

    // Load the required library
    init {
        // Loaded in the constructor so the native library is in place before any Mat is created;
        // the JVM ignores repeat loads, so each new instance is cheap here.
        System.loadLibrary("opencv_java4")
    }

    /**
     * Crops a bitmap based on the given four points
     */
    fun cropAndRotate(bitmap: Bitmap, documentRotation: Int, bounds: List<Point>, imageColor: ImageColor?, requestedRotation: Int): Bitmap {
        // Convert original image to mat
        val originalMat = Mat()
        // With unPremultiplyAlpha set to true, the Mat holds four-channel RGBA with straight (not
        // premultiplied) colour values.
        Utils.bitmapToMat(bitmap, originalMat, true)

        // Create output mat
        val outputMat = Mat(bitmap.width, bitmap.height, CvType.CV_8UC1)

        // Setup the correct color
        Imgproc.cvtColor(originalMat, outputMat, Imgproc.COLOR_RGB2RGBA)
        // A null imageColor falls through to the else branch and keeps full colour; only the
        // grayscale and black-and-white branches produce a single-channel Mat.
        when (imageColor) {
            ImageColor.Grayscale -> Imgproc.cvtColor(originalMat, outputMat, Imgproc.COLOR_RGB2GRAY)
            ImageColor.BlackWhite -> {
                Imgproc.cvtColor(originalMat, outputMat, Imgproc.COLOR_RGB2GRAY)
                Imgproc.adaptiveThreshold(outputMat, outputMat, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 11, 2.0)
            }
            else -> Imgproc.cvtColor(originalMat, outputMat, Imgproc.COLOR_RGB2RGBA)
        }
        // From here on outputMat holds all the pixel data, so the source Mat can be freed.
        originalMat.release()

        // Get corners
        val orderedCorners = cornerSorter.orderCorners(bounds)
        // orderCorners returns top left, top right, bottom right, bottom left, the same order as
        // destCoords below.
        val tl = org.opencv.core.Point(orderedCorners[0].x.toDouble(), orderedCorners[0].y.toDouble())
        val tr = org.opencv.core.Point(orderedCorners[1].x.toDouble(), orderedCorners[1].y.toDouble())
        val br = org.opencv.core.Point(orderedCorners[2].x.toDouble(), orderedCorners[2].y.toDouble())
        val bl = org.opencv.core.Point(orderedCorners[3].x.toDouble(), orderedCorners[3].y.toDouble())

        // Determine max width and height
        val widthA = sqrt(Math.pow(br.x - bl.x, 2.0) + Math.pow(br.y - bl.y, 2.0))
        // The longer of the two opposite edges is used so the result is never squashed; e.g. a
        // bottom edge of 300 and a top edge of 280 give 300.
        val widthB = sqrt(Math.pow(tr.x - tl.x, 2.0) + Math.pow(tr.y - tl.y, 2.0))
        val maxWidth = widthA.coerceAtLeast(widthB)
        val heightA = sqrt(Math.pow(tr.x - br.x, 2.0) + Math.pow(tr.y - br.y, 2.0))
        val heightB = sqrt(Math.pow(tl.x - bl.x, 2.0) + Math.pow(tl.y - bl.y, 2.0))
        val maxHeight = heightA.coerceAtLeast(heightB)
        // Every multiple of 90 (including 90 and 270) keeps the measured width and height; only
        // other angles swap them.
        val width = (if (documentRotation % 90 == 0) maxWidth else maxHeight).toInt()
        val height = (if (documentRotation % 90 == 0) maxHeight else maxWidth).toInt()

        val croppedMat = Mat(Size(width.toDouble(), height.toDouble()), outputMat.type())

        // Warp it to a top-down rectangular view
        val destCoords = MatOfPoint2f(org.opencv.core.Point(0.0, 0.0), org.opencv.core.Point(width.toDouble(), 0.0), org.opencv.core.Point(width.toDouble(), height.toDouble()), org.opencv.core.Point(0.0, height.toDouble()))
        // Source and destination points must be in the same corner order, or the output comes out
        // mirrored or twisted.
        val srcCoords = orderedCorners.toMatOfPoint2f()
        val warpMatrix = Imgproc.getPerspectiveTransform(srcCoords, destCoords)
        Imgproc.warpPerspective(outputMat, croppedMat, warpMatrix, Size(width.toDouble(), height.toDouble()))
        srcCoords.release()
        destCoords.release()
        warpMatrix.release()

        // Recycle output mat now that we have finished using it
        outputMat.release()

        // Create output bitmap
        val croppedBitmap = Bitmap.createBitmap(croppedMat.width(), croppedMat.height(), Bitmap.Config.RGB_565)
        // RGB_565 drops alpha; matToBitmap converts one- and four-channel Mats into it.
        Utils.matToBitmap(croppedMat, croppedBitmap)

        // Recycle cropped mat now that we have finished using it
        croppedMat.release()

        // Apply rotation filter, now that we are done with all the OpenCV stuff
        val matrix = Matrix()
        // Android's Matrix rotates clockwise for positive angles, so the negated sum turns the
        // image counter-clockwise by both rotations combined.
        matrix.postRotate(-(documentRotation + requestedRotation).toFloat())
        // The filter flag enables bilinear smoothing for angles that are not multiples of 90.
        val rotatedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, width, height, matrix, true)

        // Rotating will cause a new bitmap to be allocated
        // Make sure to recycle the old bitmap
        if (rotatedBitmap != croppedBitmap) {
            croppedBitmap.recycle()
        }

        return rotatedBitmap
    }


    /**
     * Converts a list of points to a mat of points
     */
    private fun List<Point>.toMatOfPoint2f(): MatOfPoint2f {
        // getPerspectiveTransform needs float points, so the integer coordinates are widened here.
        val opencvPoints: MutableList<org.opencv.core.Point> = ArrayList(this.size)
        for (point in this) {
            opencvPoints.add(org.opencv.core.Point(point.x.toDouble(), point.y.toDouble()))
        }
        val mat = MatOfPoint2f()
        mat.fromList(opencvPoints)
        return mat
    }
}
