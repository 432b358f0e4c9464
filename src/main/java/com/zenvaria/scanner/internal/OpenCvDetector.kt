package com.zenvaria.scanner.internal

import android.graphics.Point
import android.util.Size
import java.util.Collections
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.imgproc.Imgproc

/**
 * Finds a document outline in YUV camera frames and maps its corners to both frame and preview
 * coordinates.
 */
class OpenCvDetector : ScannerEngine {
    /**
     * Applied only to the frame-space corners returned in QuadResult; the preview outline stays
     * unpadded.
     */
    private var padding: Size = Size(0, 0)
    private val cornerSorter: CornerSorter = CornerSorter()
    /**
     * While false, detect always returns the full-frame fallback.
     */
    private var enabled = true

    // Load the required library
    init {
        System.loadLibrary("opencv_java4")
    }

    /**
     * Detect quadrilaterals in an image
     */
    override fun detect(frame: ImageFrame, previewWidth: Int, previewHeight: Int): DetectionResult {
        // Convert byte array to Mat
        val yuvMat = Mat((frame.height * 1.5).toInt(), frame.width, CvType.CV_8UC1)
        // A YUV420 planar frame has height * 1.5 rows: the full Y plane plus quarter-size U and V
        // planes. For example, 640x480 gives 720 rows.
        yuvMat.put(0, 0, frame.data)

        // Convert to a gray color
        var grayMat = Mat(frame.width, frame.height, CvType.CV_8UC1)
        // The gray conversion keeps only the Y plane, so the result is a full-resolution grayscale
        // image.
        Imgproc.cvtColor(yuvMat, grayMat, Imgproc.COLOR_YUV420p2GRAY)
        yuvMat.release()

        // Blur the image (based on resolution) to remove small distortions
        var kernelSize = floor(max(1.0, frame.width / 144.0))
        // GaussianBlur needs an odd kernel size. Width 1280 gives floor(8.9)=8, which becomes 9;
        // any width below 432 ends at the minimum of 3.
        if (kernelSize % 2 == 0.0) {
            kernelSize += 1
        }
        val kSize = org.opencv.core.Size(max(kernelSize, 3.0), max(kernelSize, 3.0))
        Imgproc.blur(grayMat, grayMat, kSize)
        Imgproc.GaussianBlur(grayMat, grayMat, kSize, 0.0)

        // Apply threshold to remove bright objects (like paper)
        Imgproc.adaptiveThreshold(grayMat, grayMat, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, max(kernelSize, 3.0).toInt() * 3, 4.0)

        // Calculate mean
        val meanImg = MatOfDouble()
        val stdDevImg = MatOfDouble()
        // Mean and standard deviation are not used in any decision below.
        Core.meanStdDev(grayMat, meanImg, stdDevImg)

        // For debugging only
        val mean = meanImg.get(0, 0)[0]
        val standardDeviation = stdDevImg.get(0, 0)[0]
        meanImg.release()
        stdDevImg.release()

        // Detect edges
        Imgproc.Canny(grayMat, grayMat, 75.0, 200.0)

        // Dilate the image to close edges
        val nrDilations = max(1.0, frame.width / 576.0)
        // At least a 3x3 kernel: width 1280 gives 2.2, raised to 3; width 2304 gives 4.
        val kernel = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, org.opencv.core.Size(max(nrDilations, 3.0), max(nrDilations, 3.0)))
        Imgproc.dilate(grayMat, grayMat, kernel)
        kernel.release()

        // Calculate contours and their areas
        val contours: MutableList<MatOfPoint> = ArrayList()
        // RETR_LIST returns every contour without hierarchy, because only areas and shapes matter
        // here.
        val hierarchy = Mat()
        Imgproc.findContours(grayMat, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        hierarchy.release()

        // Sort contours by their area (from largest to smallest)
        Collections.sort(contours, ContourAreaComparator())

        var height: Int = frame.height
        var width: Int = frame.width
        // Frame pixel count; e.g. 1280x720 gives 921600, so the 5% cutoff is 46080.
        val documentArea = (width * height).toDouble()

        // Find the largest contour that is exactly rectangular
        var documentPoints: MatOfPoint2f? = null
        var bestDocument = MatOfPoint2f()
        var lowestPoints = Int.MAX_VALUE
        // Contours are sorted by area, so the first four-point polygon found is the largest one.
        // Five- to seven-point shapes are kept as a fallback: fewest points wins, and on a tie the
        // larger, earlier one stays.
        for (contour in contours) {
            // Break early if the area is now getting small enough (relative to the document size)
            if (Imgproc.contourArea(contour) < documentArea * 0.05) {
                // Every later contour is smaller still, so stop and use the best fallback, which
                // is an empty Mat if none was found.
                documentPoints = bestDocument
                break
            }

            // Approximate a polygon out of this contour
            val curve = MatOfPoint2f(*contour.toArray())
            val approxCurve = MatOfPoint2f()
            // The tolerance is 2% of the perimeter; a perimeter of 2000 allows 40 px of deviation.
            Imgproc.approxPolyDP(curve, approxCurve, Imgproc.arcLength(curve, true) * 0.02, true)
            val rows = approxCurve.rows()

            if (rows == 4) {
                documentPoints = approxCurve
                break
            } else if (rows in 5..7 && rows < lowestPoints) {
                bestDocument = approxCurve
                lowestPoints = rows
            }
        }
        // Fall back to the best candidate when all contours were checked
        documentPoints = documentPoints ?: bestDocument

        // Release for memory
        for (contour in contours) {
            contour.release()
        }
        grayMat.release()

        // rows() is 0 only when no candidate was found, and that case takes the full-frame
        // fallback.
        return (if (enabled && documentPoints.rows() > 0) {
            // Sort the corners into top left, top right, bottom right, bottom left order
            val documentAndroidPoints = documentPoints.toAndroidPointsFromMat()
            // orderCorners picks four extreme points, so a five- to seven-point candidate is
            // reduced to four corners, and two of them can be the same point.
            val originalDocumentPoints = cornerSorter.orderCorners(documentAndroidPoints)

            // Convert point coordinates to screen coordinates
            height = if ((frame.rotation % 90) == 0) frame.height else frame.width
            // Every multiple of 90 keeps the frame dimensions; only other angles swap them.
            width = if ((frame.rotation % 90) == 0) frame.width else frame.height
            val srcWidth = width.toDouble()
            val srcHeight = height.toDouble()
            val destWidth = previewWidth.toDouble()
            val destHeight = previewHeight.toDouble()
            // The larger scale fills the preview, cropping the overflow. The frame's height is
            // compared with the preview width. Frame 1280x720 with preview 1080x2160 gives
            // max(1.5, 1.6875) = 1.6875.
            val ratio = max(destWidth / srcHeight, destHeight / srcWidth)

            // Half of the overflow is cropped from each side. In the example above tooWide = (720
            // * 1.6875 - 1080) / 2 = 67.5, and tooHigh = 0.
            val tooHigh = ((srcWidth * ratio) - destHeight) / 2.0
            val tooWide = ((srcHeight * ratio) - destWidth) / 2.0

            // Calculate the actual preview points, for the red outline
            val documentPreviewPoints: MutableList<org.opencv.core.Point> = ArrayList(4)
            for (point in documentPoints.toList()) {
                // The point is rotated around the bottom-left of the frame, shifted up by height,
                // scaled about the origin, then shifted by the centring offset.
                var point = rotatePoint(point, org.opencv.core.Point(0.0, height.toDouble()), (360 - frame.rotation).toDouble())
                point = scaleAround(org.opencv.core.Point(point.x, point.y - height), org.opencv.core.Point(0.0, 0.0), ratio)
                point = org.opencv.core.Point(point.x - tooWide, point.y - tooHigh)
                documentPreviewPoints.add(point)
            }
            val previewPointsMat = MatOfPoint2f(*documentPreviewPoints.toTypedArray())
            val previewDocumentPoints = previewPointsMat.toAndroidPointsFromMat()
            val orderedPreviewDocumentPoints = cornerSorter.orderCorners(previewDocumentPoints)

            documentPoints.release()
            previewPointsMat.release()
            // Calculate how much empty space there is on each side of the red outline
            val left: Int = max(orderedPreviewDocumentPoints[0].x, orderedPreviewDocumentPoints[3].x)
            val top: Int = max(orderedPreviewDocumentPoints[0].y, orderedPreviewDocumentPoints[1].y)
            val right: Int = max(previewWidth - orderedPreviewDocumentPoints[1].x, previewWidth - orderedPreviewDocumentPoints[2].x)
            val bottom: Int = max(previewHeight - orderedPreviewDocumentPoints[3].y, previewHeight - orderedPreviewDocumentPoints[2].y)

            // Check whether the document covers enough of the preview area
            val fillsHeight = top + bottom.toDouble() <= previewHeight - previewHeight * 0.8
            val fillsWidth = left + right.toDouble() <= previewWidth - previewWidth * 0.4
            val tooFar = !fillsWidth && !fillsHeight

            // This returns from detect directly. The flag passed on is true when either axis check
            // is met.
            return QuadResult(CropBoundsCalculator.padBounds(originalDocumentPoints, padding), orderedPreviewDocumentPoints, frame, !tooFar)
        } else {
            // Fallback to document with detected corners
            val documentAndroidPoints = cornerSorter.orderCorners(getDefaultPreviewDocumentPoints(width, height).toAndroidPoints())

            // Convert point coordinates to screen coordinates
            height = if ((frame.rotation % 90) == 0) frame.height else frame.width
            width = if ((frame.rotation % 90) == 0) frame.width else frame.height
            val srcWidth = width.toDouble()
            val srcHeight = height.toDouble()
            val destWidth = previewWidth.toDouble()
            val destHeight = previewHeight.toDouble()
            val ratio = max(destWidth / srcHeight, destHeight / srcWidth)
            val tooWide = ((srcHeight * ratio) - destWidth) / 2.0
            val tooHigh = ((srcWidth * ratio) - destHeight) / 2.0

            // Calculate the actual preview points, for the red outline
            val documentPreviewPoints: MutableList<org.opencv.core.Point> = ArrayList(4)
            for (point in getDefaultPreviewDocumentPoints(frame.width, frame.height)) {
                var point = rotatePoint(point, org.opencv.core.Point(0.0, height.toDouble()), (360 - frame.rotation).toDouble())
                point = scaleAround(org.opencv.core.Point(point.x, point.y - height), org.opencv.core.Point(0.0, 0.0), ratio)
                point = org.opencv.core.Point(point.x - tooWide, point.y - tooHigh)
                documentPreviewPoints.add(point)
            }
            val orderedPreviewDocumentPoints = cornerSorter.orderCorners(documentPreviewPoints.toAndroidPoints())
            // DocumentResult rather than QuadResult marks that no outline was detected.
            DocumentResult(documentAndroidPoints, orderedPreviewDocumentPoints, frame)
        })
    }

    /**
     * With ratio 0 the corners are exactly the frame corners, in TL, TR, BR, BL order.
     */
    private fun getDefaultPreviewDocumentPoints(width: Int, height: Int): List<org.opencv.core.Point> {
        val ratio = 0
        return mutableListOf(
                org.opencv.core.Point((0 + ratio).toDouble(), (0 + ratio).toDouble()),
                org.opencv.core.Point((width - ratio).toDouble(), (0 + ratio).toDouble()),
                org.opencv.core.Point((width - ratio).toDouble(), (height - ratio).toDouble()),
                org.opencv.core.Point((0 + ratio).toDouble(), (height - ratio).toDouble())
        )
    }

    /**
     * A standard 2D rotation about anchor. In y-down image coordinates a positive angle turns
     * clockwise on screen; (1,0) rotated 90 degrees about the origin becomes (0,1).
     */
    private fun rotatePoint(point: org.opencv.core.Point, anchor: org.opencv.core.Point, angleInDegrees: Double): org.opencv.core.Point {
        // get a point centered on `anchor`
        val centeredPoint = org.opencv.core.Point(point.x - anchor.x, point.y - anchor.y)

        // rotate `centeredPoint`, and add back the offset `anchor`
        val rotatedPoint = org.opencv.core.Point(
                cos(Math.toRadians(angleInDegrees)) * centeredPoint.x - sin(Math.toRadians(angleInDegrees)) * centeredPoint.y,
                sin(Math.toRadians(angleInDegrees)) * centeredPoint.x + cos(Math.toRadians(angleInDegrees)) * centeredPoint.y)
        return org.opencv.core.Point(rotatedPoint.x + anchor.x, rotatedPoint.y + anchor.y)
    }

    private fun scaleAround(point: org.opencv.core.Point, anchor: org.opencv.core.Point, scale: Double): org.opencv.core.Point {
        return org.opencv.core.Point(
                (scale * (point.x - anchor.x)) + anchor.x,
                (scale * (point.y - anchor.y) + anchor.y))
    }

    /**
     * Converts a list of opencv.core points to a list of Android Points
     */
    private fun List<org.opencv.core.Point>.toAndroidPoints(): List<Point> {
        val androidPoints: MutableList<Point> = ArrayList(this.size)
        for (point in this) {
            // toInt truncates toward zero, so fractional coordinates lose up to one pixel.
            androidPoints.add(Point(point.x.toInt(), point.y.toInt()))
        }
        return androidPoints
    }

    /**
     * Converts a mat of points to a list of Android Points
     */
    private fun MatOfPoint2f.toAndroidPointsFromMat(): List<Point> {
        val points = this.toList()
        val androidPoints: MutableList<Point> = ArrayList(points.size)
        for (point in points) {
            androidPoints.add(Point(point.x.toInt(), point.y.toInt()))
        }
        return androidPoints
    }

    /**
     * Sets the padding applied to the detected bounds
     */
    override fun setPreviewSize(padding: Size) {
        // Stores the padding used by padBounds, whatever the method name suggests.
        this.padding = padding
    }

    /**
     * Pauses or resumes detection
     */
    override fun setDetecting(detecting: Boolean) {
        enabled = detecting
    }
}
