package com.zenvaria.scanner.internal

import android.app.Activity
import android.graphics.Point
import android.os.Looper
import android.util.Size
import android.view.ViewGroup
import com.zenvaria.scanner.view.CameraView
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.preview.Frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.tensorflow.lite.Interpreter

@RunWith(RobolectricTestRunner::class)
class DetectionTest {
    private val w = 320
    private val h = 240
    private val quad = listOf(Point(60, 50), Point(250, 40), Point(270, 200), Point(50, 190))

    /** NV21 bytes: a dark ground with the given quadrilateral filled bright. */
    private fun frame(corners: List<Point>): ByteArray {
        System.loadLibrary("opencv_java4")
        val mat = Mat(h * 3 / 2, w, CvType.CV_8UC1, Scalar(20.0))
        mat.submat(h, h * 3 / 2, 0, w).setTo(Scalar(128.0))
        if (corners.isNotEmpty()) {
            Imgproc.fillConvexPoly(mat, MatOfPoint(*corners.map { org.opencv.core.Point(it.x.toDouble(), it.y.toDouble()) }.toTypedArray()), Scalar(230.0))
        }
        return ByteArray(w * h * 3 / 2).also { mat.get(0, 0, it) }
    }

    private fun assertNear(expected: List<Point>, actual: List<Point>, tolerance: Int) {
        assertEquals(4, actual.size)
        expected.zip(actual).forEach { (e, a) ->
            assertTrue("$expected vs $actual", Math.abs(e.x - a.x) <= tolerance && Math.abs(e.y - a.y) <= tolerance)
        }
    }

    private fun full(width: Int, height: Int) = listOf(Point(0, 0), Point(width, 0), Point(width, height), Point(0, height))

    @Test
    fun cameraViewDeliversTheDetectedQuadrilateral() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = CameraView(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(1080, 1440))
        shadowOf(Looper.getMainLooper()).idle()
        val results = mutableListOf<DetectionResult?>()
        view.setOnReceiptRecognitionEndedListener(object : ReceiptRecognitionListener {
            override fun onReceiptRecognitionEnded(recognitionResult: DetectionResult?) {
                results.add(recognitionResult)
            }
        })
        view.fotoapparat.start()
        // A frame that no engine recognises still lets later frames through
        view.isRecognising = true
        val preview = Frame(Resolution(w, h), frame(quad), 270)
        view.fotoapparat.deliverPreviewFrame(preview)
        Thread.sleep(200)
        view.setRecogniserEngine(OpenCvDetector())

        repeat(500) {
            if (results.isEmpty()) {
                view.fotoapparat.deliverPreviewFrame(preview)
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val result = results.single() as QuadResult
        assertNear(quad, result.getOutlinePoints(), 8)
        // In the 1080x1440 view the frame (rotation 270) stands upright, 4.5 times as large
        assertNear(listOf(Point(225, 225), Point(855, 270), Point(900, 1125), Point(180, 1215)), result.getCorners(), 30)
        assertTrue(result.isValid())
    }

    @Test
    fun detectorFallsBackToTheFullFrameAndPadsTheCorners() {
        val detector = OpenCvDetector()
        val blank = detector.detect(ImageFrame(frame(emptyList()), w, h, 270), 1080, 1440)
        assertTrue(blank is DocumentResult)
        assertEquals(full(w, h), blank.getOutlinePoints())

        val plain = detector.detect(ImageFrame(frame(quad), w, h, 270), 1080, 1440).getOutlinePoints()
        detector.setPreviewSize(Size(20, 10))
        val padded = detector.detect(ImageFrame(frame(quad), w, h, 270), 1080, 1440).getOutlinePoints()
        assertEquals(listOf(Point(-5, -10), Point(5, -10), Point(5, 10), Point(-5, 10)),
            plain.zip(padded).map { (a, b) -> Point(b.x - a.x, b.y - a.y) })

        // A small page is found but judged too far away
        val small = detector.detect(ImageFrame(frame(listOf(Point(110, 90), Point(210, 90), Point(210, 150), Point(110, 150))), w, h, 270), 1080, 1440)
        assertTrue(small is QuadResult)
        assertFalse(small.isValid())

        detector.setDetecting(false)
        val off = detector.detect(ImageFrame(frame(quad), w, h, 270), 1080, 1440)
        assertTrue(off is DocumentResult)
        assertEquals(full(w, h), off.getOutlinePoints())
    }

    @Test
    fun cornersAreSortedAndPadded() {
        val sorter = CornerSorter()
        assertEquals(quad, sorter.orderCorners(listOf(quad[2], quad[0], quad[3], quad[1])))
        // A five-point outline is reduced to its four extremes
        assertEquals(quad, sorter.orderCorners(listOf(quad[1], Point(150, 45), quad[3], quad[0], quad[2])))

        assertEquals(listOf(Point(55, 40), Point(255, 30), Point(275, 210), Point(45, 200)),
            CropBoundsCalculator.padBounds(quad, Size(20, 10)))
        assertEquals(quad, CropBoundsCalculator.padBounds(quad, Size(0, 10)))
    }

    @Test
    fun tfLiteDetectorReadsItsLabelsAndUsesTheFirstDetectionOverTheThreshold() {
        val detector = TfLiteObjectDetector().load(RuntimeEnvironment.getApplication(), "detect", "labels", 100, 127.5f, 127.5f, false, 0.5f)
        val image = ImageFrame(frame(emptyList()), w, h, 90)
        val none = detector.detect(image, 1080, 1440)
        assertTrue(none is DocumentResult)
        assertEquals(full(w, h), none.getOutlinePoints())

        // Boxes are top, left, bottom, right of the rotated square input; class 1 is the second label
        val boxes = arrayOf(arrayOf(floatArrayOf(0f, 0f, 1f, 1f), floatArrayOf(0.25f, 0.1f, 0.75f, 0.6f), floatArrayOf(0f, 0f, 0.5f, 0.5f)))
        Interpreter.setOutputsForNextRun(boxes, arrayOf(floatArrayOf(1f, 1f, 1f)), arrayOf(floatArrayOf(0.4f, 0.5f, 0.9f)), floatArrayOf(3f))
        val found = detector.detect(image, 1080, 1440)
        assertTrue(found is QuadResult)
        assertEquals(listOf(Point(80, 96), Point(240, 96), Point(240, 216), Point(80, 216)), found.getOutlinePoints())
    }
}
