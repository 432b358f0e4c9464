/*
 * Drives PreviewActivity, the review screen, in Robolectric with real JPEG files in a temporary
 * folder. start passes the images in the "images" extra. Menu items are chosen through
 * onOptionsItemSelected and buttons are clicked, with the main looper idled after each step so
 * posted work runs. Results are read from the activity's shadow as the "images" list and the
 * "shouldFinishScanner" flag. ZenvariaScanner's static images, menu and colors settings are
 * replaced before each test, and the default colours are restored after it, because tests change
 * them and the values outlive a test.
 */
package com.zenvaria.scanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.squareup.picasso.PicassoProvider
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.`object`.ImageColor
import com.zenvaria.scanner.internal.ImagePreviewFragment
import com.zenvaria.scanner.view.ViewPagerFixed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PreviewActivityTest {
    /**
     * TemporaryFolder creates a fresh directory per test and deletes the image files afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    // A 160x120 photo taken at rotation 270: its original file is 120x160, red above y=80 and
    // blue below. The bounds are in photo coordinates; inner is the file's x 30..90, y 40..120.
    private val full = listOf(Point(0, 0), Point(160, 0), Point(160, 120), Point(0, 120))
    /**
     * Photo point (px, py) is file point (120 - py, px), so inner's first corner, photo (40, 30),
     * is file (90, 40).
     */
    private val inner = listOf(Point(40, 30), Point(120, 30), Point(120, 90), Point(40, 90))

    @Before fun setUp() {
        // What Picasso's merged manifest provider does when an app starts
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // New settings objects undo any imageLimit or default colour that an earlier test changed.
        ZenvariaScanner.images = ZenvariaScanner.Images()
        ZenvariaScanner.menu = ZenvariaScanner.Menu()
        ZenvariaScanner.colors = ZenvariaScanner.Colors()
    }

    /**
     * The DefaultColor constants are JVM-wide enum objects with a mutable color, which the colour
     * test changes, so their values would otherwise carry into later tests.
     */
    @After fun restoreDefaultColors() {
        ZenvariaScanner.DefaultColor.ORIGINAL.color = ImageColor.Original
        ZenvariaScanner.DefaultColor.GRAYSCALE.color = ImageColor.Grayscale
    }

    private fun image(name: String, bounds: List<Point> = full): Image {
        // Builds the already turned 120x160 original. setPixels writes 120*80 blue pixels with
        // stride 120 starting at row 80, so rows 0..79 stay red and rows 80..159 turn blue.
        val bmp = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.RED)
        bmp.setPixels(IntArray(120 * 80) { Color.BLUE }, 0, 120, 0, 80, 120, 80)
        val orig = File(tmp.root, "$name-original.jpg")
        val loc = File(tmp.root, "$name.jpg")
        FileOutputStream(orig).use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The page file starts as a 12x16 thumbnail, so a size checked later, such as 60x80, can
        // only come from the screen rewriting the page from the original.
        FileOutputStream(loc).use { Bitmap.createScaledBitmap(bmp, 12, 16, false).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // 160x120 and rotation 270 describe the photo before turning; the colour starts as
        // Original.
        return Image(loc.path, orig.path, bounds, 160, 120, 270, ImageColor.Original)
    }

    private fun start(vararg images: Image): PreviewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PreviewActivity::class.java)
            .putParcelableArrayListExtra("images", arrayListOf(*images))
        // visible() attaches the window so the pager and toolbar lay out; idle then runs the work
        // they posted.
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().visible().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs up to 300 rounds, each advancing the main looper clock by 100 ms and sleeping 10 ms of
     * real time so background work such as image loading can progress. After about 3 s of real
     * time it fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun PreviewActivity.select(id: Int) {
        // The toolbar's real menu item is passed, so the handler sees the same item as a tap would
        // give it.
        onOptionsItemSelected(findViewById<Toolbar>(R.id.toolbar).menu.findItem(id))
        idle()
    }

    private val PreviewActivity.pager get() = findViewById<ViewPagerFixed>(R.id.pager)
    private fun PreviewActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun PreviewActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun PreviewActivity.result() = shadowOf(this).resultIntent
    private fun PreviewActivity.returned() = result().getParcelableArrayListExtra<Image>("images")!!.map { it.location }
    private fun PreviewActivity.finishScanner() = result().getBooleanExtra("shouldFinishScanner", false)

    /**
     * The pager keeps neighbouring pages' fragments alive too, so the current one is found by
     * comparing pageIndex with the pager's current item.
     */
    private fun PreviewActivity.fragment() = supportFragmentManager.fragments
        .map { it as ImagePreviewFragment }.firstOrNull { it.pageIndex == pager.currentItem }

    /** Crop mode, waiting until Picasso has shown the original and the handles are placed. */
    private fun PreviewActivity.editMode(): ImagePreviewFragment {
        select(R.id.action_crop)
        // Crop mode is ready only once the image is flagged as in edit and the handle view has
        // become visible.
        waitFor { fragment()?.let { it.image.isInEdit && it.receiptBoundsView.visibility == View.VISIBLE } == true }
        return fragment()!!
    }

    private fun pixel(path: String, x: Int, y: Int) = BitmapFactory.decodeFile(path).getPixel(x, y)
    private fun size(path: String) = BitmapFactory.decodeFile(path).let { "${it.width}x${it.height}" }
    /**
     * Each channel may differ by less than 40, which leaves room for JPEG compression shifting the
     * colours.
     */
    private fun assertColor(expected: Int, actual: Int) = assertTrue(
        "#%08x is not #%08x".format(actual, expected),
        listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) < 40 })

    /**
     * Each expected point must have some actual point within 2 pixels on both axes; the order of
     * the points is not compared.
     */
    private fun assertNear(expected: List<Point>, actual: List<Point>) = assertTrue("$actual", expected.all { e ->
        actual.any { abs(it.x - e.x) <= 2 && abs(it.y - e.y) <= 2 } })

    @Test
    fun opensOnTheLastImageAndDoneReturnsTheImagesToFinishTheScanner() {
        val images = listOf(image("a"), image("b"), image("c"))
        val activity = start(*images.toTypedArray())
        // With three images the screen opens on index 2, so only the left arrow has a neighbour.
        assertEquals(2, activity.pager.currentItem)
        assertTrue(activity.visible(R.id.navigate_left))
        assertFalse(activity.visible(R.id.navigate_right))
        assertTrue(activity.visible(R.id.add_new_images_button))

        activity.click(R.id.done_button)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(images.map { it.location }, activity.returned())
        // Done returns every image in order and asks the caller to finish the scanner as well.
        assertTrue(activity.finishScanner())
    }

    @Test
    fun arrowsShowOnlyTowardsANeighbour() {
        val activity = start(image("a"), image("b"), image("c"))
        activity.click(R.id.navigate_left)
        assertEquals(1, activity.pager.currentItem)
        // From index 1 both neighbours exist, so both arrows show.
        assertTrue(activity.visible(R.id.navigate_left) && activity.visible(R.id.navigate_right))
        activity.click(R.id.navigate_left)
        assertEquals(0, activity.pager.currentItem)
        assertFalse(activity.visible(R.id.navigate_left))
        assertTrue(activity.visible(R.id.navigate_right))

        val single = start(image("d"))
        // A single image has no neighbour, so neither arrow shows.
        assertFalse(single.visible(R.id.navigate_left) || single.visible(R.id.navigate_right))
    }

    @Test
    fun addFollowsTheImageLimitAndReturnsToScanningWhileBackIsIgnored() {
        ZenvariaScanner.images.imageLimit = 2
        // Two images already reach a limit of 2, so add is hidden; a single image is below the
        // limit and shows it.
        assertFalse(start(image("a"), image("b")).visible(R.id.add_new_images_button))
        val activity = start(image("c"))
        assertTrue(activity.visible(R.id.add_new_images_button))
        ZenvariaScanner.images.imageLimit = 0 // no limit
        assertTrue(start(image("d"), image("e"), image("f")).visible(R.id.add_new_images_button))

        // Back is ignored: the screen keeps running.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.click(R.id.add_new_images_button)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Add finishes with RESULT_OK but without asking to finish the scanner, so scanning
        // continues.
        assertFalse(activity.finishScanner())

        // Started with no images, the screen finishes at once.
        assertTrue(start().isFinishing)
    }

    @Test
    fun deleteRebuildsThePagerAndRetakeReturnsToScanning() {
        val (a, b, c) = listOf(image("a"), image("b"), image("c"))
        val activity = start(a, b, c)
        activity.select(R.id.action_delete)
        // Deleting c from [a, b, c] leaves two pages with b, now the last page, current, so the
        // right arrow hides.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete_button_sheet).performClick()
        idle()
        assertFalse(activity.isFinishing)
        assertEquals(2, activity.pager.adapter!!.count)
        assertEquals(1, activity.pager.currentItem)
        assertFalse(activity.visible(R.id.navigate_right))

        // Moving left makes a current. Retake then removes a and returns [b] to scanning without
        // finishing the scanner.
        activity.click(R.id.navigate_left)
        activity.select(R.id.action_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.retake_button_sheet).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(listOf(b.location), activity.returned())
        assertFalse(activity.finishScanner())
    }

    @Test
    fun cancelAllClearsTheImagesAndFinishesTheScanner() {
        val activity = start(image("a"), image("b"))
        // The negative button of the cancel dialog clears every image.
        activity.click(R.id.toolbar_cancel_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The closing screen may still be laid out: the pager must agree with the cleared list
        activity.pager.requestLayout()
        // A whole second of looper time lets the finishing screen run its pending layout and
        // posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
        assertEquals(emptyList<String>(), activity.returned())
        assertTrue(activity.finishScanner())
    }

    @Test
    fun dialogsCancelledChangeNothingAndDeletingTheLastImageFinishes() {
        val activity = start(image("a"), image("b"))
        activity.select(R.id.action_delete)
        // The delete sheet's cancel button and the cancel dialog's neutral button both close
        // without changes, leaving two pages.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel_button_sheet).performClick()
        activity.click(R.id.toolbar_cancel_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertFalse(activity.isFinishing)
        assertEquals(2, activity.pager.adapter!!.count)

        val last = start(image("c"))
        last.select(R.id.action_delete)
        // Deleting the only image finishes the screen with an empty list.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete_button_sheet).performClick()
        idle()
        assertTrue(last.isFinishing)
        assertEquals(emptyList<String>(), last.returned())
    }

    @Test
    fun rotateRewritesThePageTurnedAFurther90DegreesPerPress() {
        // Robolectric's legacy graphics (native graphics has no Linux Arm build) resizes a bitmap
        // made through a rotating Matrix but draws no pixels into it: only sizes can be checked.
        val img = image("a", inner)
        // The inner crop is file x 30..90 and y 40..120, a 60x80 page. The first press writes
        // 80x60 and the second 60x80 again, while afterRotation drops by 90 per press to -180.
        val activity = start(img)
        activity.select(R.id.action_rotate)
        assertEquals("80x60", size(img.location))
        activity.select(R.id.action_rotate)
        assertEquals("60x80", size(img.location))
        assertEquals(-180, img.afterRotation)
    }

    @Test
    fun colourRewritesTheCroppedPageFromTheOriginalAndBecomesTheDefault() {
        val img = image("a", inner)
        val activity = start(img)
        // The page keeps its 60x80 crop. Page point (30, 20) lies in the crop's red part and (30,
        // 60) in its blue part, both read again from the original.
        activity.select(R.id.action_color_grayscale)
        assertEquals("60x80", size(img.location)) // the stored crop is kept
        assertColor(Color.rgb(76, 76, 76), pixel(img.location, 30, 20))
        assertColor(Color.rgb(29, 29, 29), pixel(img.location, 30, 60))
        // Choosing a colour also makes it the default for later scans, which is why the defaults
        // are restored after each test.
        assertEquals(ImageColor.Grayscale, ZenvariaScanner.colors.defaultColor.color)

        activity.select(R.id.action_color_original)
        assertEquals(ImageColor.Original, img.color)
        // Switching back to Original rewrites the crop from the original, so red and blue return.
        assertColor(Color.RED, pixel(img.location, 30, 20))
        assertColor(Color.BLUE, pixel(img.location, 30, 60))
        assertEquals(ImageColor.Original, ZenvariaScanner.colors.defaultColor.color)
    }

    @Test
    fun cropShowsHandlesAndSaveWritesTheirAreaFromTheOriginal() {
        val img = image("a", inner)
        val activity = start(img)
        val fragment = activity.editMode()
        // displayRect is where the 120x160 original sits in view pixels, so one file pixel spans
        // height/160 view pixels, and view() converts file points to view points.
        val display = fragment.photoView.attacher.displayRect
        val scale = display.height() / 160
        fun view(x: Int, y: Int) = Point((display.left + x * scale).toInt(), (display.top + y * scale).toInt())
        assertTrue(activity.pager.lockSwipe)
        assertFalse(activity.visible(R.id.done_button) || activity.visible(R.id.add_new_images_button))
        // The handles start on inner's corners in file coordinates: (30, 40), (90, 40), (90, 120)
        // and (30, 120).
        assertNear(listOf(view(30, 40), view(90, 40), view(90, 120), view(30, 120)), fragment.receiptBoundsView.edges!!)

        activity.select(R.id.action_fullscreen)
        // Fullscreen moves the handles to the whole file, 120x160.
        assertNear(listOf(view(0, 0), view(120, 0), view(120, 160), view(0, 160)), fragment.receiptBoundsView.edges!!)

        activity.select(R.id.action_save)
        // Saving writes the handles' area from the original: the full 120x160 file, red near the
        // top at (60, 10) and blue near the bottom at (60, 150).
        assertEquals("120x160", size(img.location))
        assertColor(Color.RED, pixel(img.location, 60, 10))
        assertColor(Color.BLUE, pixel(img.location, 60, 150))
        // The stored bounds are turned back into photo coordinates, here the full 160x120 photo.
        assertNear(full, img.boundList)
        // Saving leaves crop mode, unlocks paging and brings back the done button.
        assertFalse(img.isInEdit || activity.pager.lockSwipe)
        assertTrue(activity.visible(R.id.done_button))
    }

    @Test
    fun aDraggedHandleStaysInsideItsPolygonMovesTheLoupeAndIsStored() {
        val img = image("a")
        val activity = start(img)
        // Up leaves crop mode without saving or closing the screen
        activity.editMode()
        activity.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(android.R.id.home))
        idle()
        assertFalse(activity.isFinishing || img.isInEdit || activity.pager.lockSwipe)

        // Image a uses the full bounds, so the four handles sit on the displayed image's corners.
        val fragment = activity.editMode()
        val bounds = fragment.receiptBoundsView
        // The event's down time, event time and meta state are all 0.
        fun touch(action: Int, x: Float, y: Float) = bounds.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        val display = fragment.photoView.attacher.displayRect
        val scale = display.height() / 160
        // target is file point (20, 30) in view pixels.
        val target = Point((display.left + 20 * scale).toInt(), (display.top + 30 * scale).toInt())

        // A touch 5 pixels inside the top left corner grabs edges[0], the handle on file point (0,
        // 0).
        touch(MotionEvent.ACTION_DOWN, display.left + 5, display.top + 5)
        touch(MotionEvent.ACTION_MOVE, target.x.toFloat(), target.y.toFloat())
        // The handle lands exactly on the finger, and the loupe shows a magnified image while
        // dragging.
        assertEquals(target, bounds.edges!![0])
        assertEquals(View.VISIBLE, fragment.previewHolder.visibility)
        assertNotNull(fragment.previewView.drawable)
        // Past the far handles: the move is dropped
        touch(MotionEvent.ACTION_MOVE, display.right - 5, display.bottom - 5)
        assertEquals(target, bounds.edges!![0])
        touch(MotionEvent.ACTION_UP, display.right - 5, display.bottom - 5)
        // Lifting the finger hides the loupe but keeps the handle where it was dropped.
        assertEquals(View.INVISIBLE, fragment.previewHolder.visibility)

        // File top left (0, 0) is photo (0, 120), the corner the drag replaced. So the stored
        // bounds hold the dragged point (30, 100) beside the other three full-bound corners.
        activity.select(R.id.action_save)
        // file (20, 30) is (30, 120 - 20) in the unrotated photo
        assertNear(listOf(Point(30, 100), Point(0, 0), Point(160, 0), Point(160, 120)), img.boundList)
    }
}
