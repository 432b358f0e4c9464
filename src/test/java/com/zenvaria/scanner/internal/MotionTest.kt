package com.zenvaria.scanner.internal

import android.os.Looper
import com.zenvaria.scanner.view.CameraView
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.preview.Frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MotionTest {

    @Test
    fun movingFramesWarnOnlyWhileARectangleIsDetected() {
        val view = CameraView(RuntimeEnvironment.getApplication())
        var warnings = 0
        view.setMotionDetectorCallback(object : MotionDetectorCallback {
            override fun onFinished() {
                warnings++
            }
        })
        view.restartCamera()
        // A restart stops the frame thread it replaces
        val first = view.worker
        view.restartCamera()
        first.join(2000)
        assertFalse(first.isAlive)
        val dark = ByteArray(64 * 48 * 3 / 2) { 20 }
        val bright = ByteArray(64 * 48 * 3 / 2) { 200.toByte() }
        // FrameThread looks at the latest frame at most every 500 ms
        fun show(image: ByteArray): Int {
            view.fotoapparat.deliverPreviewFrame(Frame(Resolution(64, 48), image, 90))
            Thread.sleep(800)
            shadowOf(Looper.getMainLooper()).idle()
            return warnings
        }
        try {
            // MotionDetector keeps the previous frame for all instances: settle on still frames first
            show(bright)
            show(dark)
            assertEquals(0, show(dark))
            view.setRectangleDetected(true)
            assertEquals(0, show(dark))
            assertEquals(1, show(bright))
            assertEquals(1, show(bright))
            view.setLeniency(200)
            assertEquals(1, show(dark))
        } finally {
            view.worker.running.set(false)
        }
    }

    private fun grid(width: Int, height: Int, change: (Int, Int) -> Int) =
        PixelGrid(IntArray(width * height) { change(it % width, it / width) }, width, height)

    @Test
    fun blocksCountAsMovedWhenTheirAverageChangesPastTheThreshold() {
        val still = grid(105, 100) { _, _ -> 50 }
        fun moved(change: (Int, Int) -> Int, threshold: Int = 20) =
            BlockMotionAnalyzer(grid(105, 100, change), still, 10, 10, threshold).motionDetected

        // One 10x10 block brighter by 30 on average; only more than the threshold counts
        assertTrue(moved({ x, y -> if (x in 40..49 && y in 30..39) 80 else 50 }))
        assertFalse(moved({ x, y -> if (x in 40..49 && y in 30..39) 80 else 50 }, 30))
        // Changes that keep every block's average are no motion
        assertFalse(moved({ x, _ -> if (x < 100 && x % 2 == 0) 80 else if (x < 100) 20 else 50 }))
        // The leftover 5-pixel column and the last rows form blocks of their own
        assertTrue(moved({ x, y -> if (x >= 100 && y >= 90) 90 else 50 }))
        assertTrue(BlockMotionAnalyzer(grid(100, 100) { x, y -> if (x >= 90 && y >= 90) 90 else 50 }, grid(100, 100) { _, _ -> 50 }, 10, 10, 20).motionDetected)
        assertTrue(BlockMotionAnalyzer(grid(100, 100) { _, _ -> 50 }, still, 10, 10, 20).motionDetected)
    }

    @Test
    fun motionDetectorComparesEachFrameWithThePreviousOne() {
        val detector = MotionDetector()
        val dark = IntArray(30 * 20) { 10 }
        val bright = IntArray(30 * 20) { 90 }
        // A new size is motion at once; the next same-size frames start from it
        detector.detectMotion(dark, 30, 20)
        detector.detectMotion(dark, 30, 20)
        assertFalse(detector.detectMotion(dark, 30, 20))
        assertTrue(detector.detectMotion(bright, 30, 20))
        assertFalse(detector.detectMotion(bright, 30, 20))
        assertTrue(detector.detectMotion(dark, 20, 30))
        assertFalse(detector.detectMotion(dark, 20, 30))
        detector.threshold = 100
        detector.detectMotion(bright, 20, 30)
        assertFalse(detector.detectMotion(dark, 20, 30))
    }
}
