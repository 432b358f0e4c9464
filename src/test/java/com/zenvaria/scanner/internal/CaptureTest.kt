package com.zenvaria.scanner.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.os.Looper
import com.zenvaria.scanner.`object`.ImageColor
import io.fotoapparat.result.BitmapPhoto
import io.reactivex.observers.DisposableSingleObserver
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** A black photo with a red page from (40,30) to (360,270). */
    private fun photo() = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLACK)
        setPixels(IntArray(320 * 240) { Color.rgb(200, 60, 60) }, 0, 320, 40, 30, 320, 240)
    }

    private fun isGray(color: Int) =
        Math.abs(Color.red(color) - Color.green(color)) < 8 && Math.abs(Color.blue(color) - Color.green(color)) < 8

    @Test
    fun processSavesTheCroppedPageAndTheOriginal() {
        val dir = folder.root.path + "/scans"
        var output: ScanOutput? = null
        var error: Throwable? = null
        // Preview bounds at half the photo's width
        val bounds = listOf(Point(20, 15), Point(180, 15), Point(180, 135), Point(20, 135))
        ScanProcessor.instance.process(bounds, 200.0, BitmapPhoto(photo(), 0), dir, "scan-%dateTime%-%randomUUID%", ImageColor.Grayscale, 160, 160, 90,
            object : DisposableSingleObserver<ScanOutput>() {
                override fun onSuccess(t: ScanOutput) {
                    output = t
                }

                override fun onError(e: Throwable) {
                    error = e
                }
            })
        repeat(500) {
            if (output == null && error == null) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val out = output ?: throw AssertionError(error)
        assertTrue(out.imageLocation, Regex("$dir/scan-\\d\\d-\\d\\d-\\d{4}-\\d\\d-\\d\\d-\\d\\d-[0-9a-f-]{36}\\.jpg").matches(out.imageLocation))
        assertEquals(out.imageLocation.removeSuffix(".jpg") + "-original.jpg", out.originalImageLocation)
        assertEquals(listOf(Point(40, 30), Point(360, 30), Point(360, 270), Point(40, 270)), out.receiptBoundList)
        assertEquals(listOf(400, 300, 0), listOf(out.width, out.height, out.rotation))
        assertEquals(ImageColor.Grayscale, out.color)

        // The 320x240 page fitted into 160x160, all of it page and gray
        val page = BitmapFactory.decodeFile(out.imageLocation)
        assertEquals(listOf(160, 120), listOf(page.width, page.height))
        for (p in listOf(Point(2, 2), Point(80, 60), Point(157, 117))) {
            val color = page.getPixel(p.x, p.y)
            assertTrue(Integer.toHexString(color), isGray(color) && Color.green(color) in 85..120)
        }
        val original = BitmapFactory.decodeFile(out.originalImageLocation)
        assertEquals(listOf(400, 300), listOf(original.width, original.height))
        assertEquals(0, Color.red(original.getPixel(5, 5)) / 16)
        assertTrue(Color.red(original.getPixel(200, 150)) > 180 && Color.green(original.getPixel(200, 150)) < 90)
    }

    @Test
    fun outputNamesAreFilledInAndNeverOverwrite() {
        val dir = folder.root.path + "/a/b"
        fun next() = ImageSaver.instance.buildOutputPath(dir, "p-%randomUUID%-%dateTime%", "U", "D", "-original")
        assertEquals("$dir/p-U-D-original.jpg", next())
        File(next()).createNewFile()
        assertEquals("$dir/p-U-D-1-original.jpg", next())
        File(next()).createNewFile()
        assertEquals("$dir/p-U-D-2-original.jpg", next())

        // Fitted into the bounds with the aspect kept; -1 keeps the size
        val tall = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)
        val file = ImageSaver.instance.saveBitmap(tall, "$dir/t.jpg", 50, 100, 500)
        assertEquals(25, BitmapFactory.decodeFile(file.path).width)
        ImageSaver.instance.saveBitmap(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888), file.path, -1, 100, 80)
        assertEquals(400, BitmapFactory.decodeFile(file.path).height)
        // A file that cannot be written is an error, not a path
        assertThrows(FileNotFoundException::class.java) {
            ImageSaver.instance.saveBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "$dir/none/t.jpg", -1, -1, 80)
        }
    }

    @Test
    fun cropperStraightensAnyCornerOrderAndKeepsColourWhenAsked() {
        // A trapezoid given out of order: the longer edges set the size
        val corners = listOf(Point(360, 270), Point(60, 30), Point(40, 270), Point(340, 30))
        val page = PerspectiveCropper().cropAndRotate(photo(), 0, corners, ImageColor.Original, 0)
        assertEquals(listOf(320, 240), listOf(page.width, page.height))
        val centre = page.getPixel(160, 120)
        assertTrue(Color.red(centre) > 180 && Color.green(centre) < 90)
        // A photo taken sideways is turned upright
        assertEquals(240, PerspectiveCropper().cropAndRotate(photo(), 90, corners, ImageColor.Original, 0).width)
        // Black and white leaves only black and white pixels
        val bw = PerspectiveCropper().cropAndRotate(photo(), 0, corners, ImageColor.BlackWhite, 0)
        assertTrue(IntArray(320 * 240).also { bw.getPixels(it, 0, 320, 0, 0, 320, 240) }.all { it == Color.BLACK || it == Color.WHITE })
    }
}
