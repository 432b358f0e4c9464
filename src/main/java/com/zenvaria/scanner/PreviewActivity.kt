/*
 * Shows the scanned pages passed in the launching intent in a swipeable pager and lets the user
 * delete, rotate, recolour or manually crop each one before returning the list as the activity
 * result. The Image list loaded in setupActivity is the same ArrayList object handed to
 * ImagePagerAdapter, so changes and removals made here are what the pager rebuilds from whenever
 * the adapter is reassigned. Rotate, colour and save each find the visible page's
 * ImagePreviewFragment, take its corner points and call storeImageAfterChanges, which re-renders
 * that page from its original file with OpenCV and overwrites its output file. Crop mode starts
 * from the crop action and ends through save or finishIntent, and the inEdit flag makes
 * finishIntent leave that mode instead of closing. setupActivity must run before setupViewPager
 * because the adapter is built from the list it loads.
 */
package com.zenvaria.scanner

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenvaria.scanner.internal.CornerSorter
import com.zenvaria.scanner.internal.ImageFrame
import com.zenvaria.scanner.internal.ImagePreviewFragment
import com.zenvaria.scanner.internal.ImageSaver
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.`object`.ImageColor
import com.zenvaria.scanner.view.ViewPagerFixed
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * Owns the page list and the crop-mode state; every toolbar action works on the page at the
 * pager's currentItem.
 */
class PreviewActivity : AppCompatActivity() {
    /**
     * Replaced by the intent's list in setupActivity; after that it is mutated in place so the
     * adapter, which holds this same reference, sees every change.
     */
    private var images : ArrayList<Image> = ArrayList()
    private lateinit var imagePagerAdapter: ImagePagerAdapter

    /**
     * These three stay 0 until setupActivity copies them from ZenvariaScanner.Setup.images; they
     * are only read when a page is written out.
     */
    private var resolutionMaxWidth: Int = 0
    private var resolutionMaxHeight: Int = 0
    private var outputQuality: Int = 0

    /**
     * True from the crop action until save or finishIntent calls disableEditMode; while true,
     * finishIntent only leaves crop mode.
     */
    private var inEdit: Boolean = false

    /**
     * Builds one ImagePreviewFragment per Image, passing the Image and the resolved overlay colour
     * as arguments; only the current fragment is resumed.
     */
    class ImagePagerAdapter(
        fragmentManager: FragmentManager,
        private val overlayColor: Int,
        private val images: ArrayList<Image>
    ) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Called again for every page after the pager's adapter is reassigned, so the fragment
         * always receives the Image as it is in the list at that moment, including its isInEdit
         * flag.
         */
        override fun getItem(position: Int): Fragment {
            val image = images[position]
            val fragment = ImagePreviewFragment()
            val bundle = Bundle()
            bundle.putParcelable("image", image)
            bundle.putInt("overlayColor", overlayColor)
            fragment.arguments = bundle
            // pageIndex ties each fragment to its pager position. The menu handlers find the
            // fragment for the visible page by comparing pageIndex with currentItem, because
            // neighbouring pages' fragments are also held by the fragment manager.
            fragment.pageIndex = position
            return fragment
        }

        override fun getCount(): Int {
            // Reads the shared list, so a removal or clear shrinks the pager on the next rebuild
            // or notifyDataSetChanged.
            return images.size
        }
    }

    // Hardware back press is ignored on this screen
    override fun onBackPressed() {
        return
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Order matters: setupViewPager reads the images list and the views configured by
        // setupActivity.
        setupActivity()
        setupViewPager()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.context_image_preview, menu)
        // Save and fullscreen belong to crop mode; the crop branch of onOptionsItemSelected makes
        // them visible and save hides them again.
        menu.findItem(R.id.action_fullscreen).isVisible = false
        menu.findItem(R.id.action_save).isVisible = false
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The configured value may be a colour resource id or a raw colour int: it is first
        // resolved as a resource, and if no such resource exists the number itself is used as the
        // colour. The same pattern is used for every colour on this screen.
        val color = try {ContextCompat.getColor(this, ZenvariaScanner.Setup.colors.reviewIconColor)}
        catch (ignored: Resources.NotFoundException) { ZenvariaScanner.Setup.colors.reviewIconColor }

        menu?.findItem(R.id.action_rotate)?.icon?.setTint(color)
        // Rotate, colour and crop are shown only when the setup allows them; delete is always
        // shown here.
        menu?.findItem(R.id.action_rotate)?.isVisible = ZenvariaScanner.Setup.menu.userCanRotateImage

        menu?.findItem(R.id.action_color)?.icon?.setTint(color)
        menu?.findItem(R.id.action_color)?.isVisible = ZenvariaScanner.Setup.menu.userCanChangeColorSetting

        menu?.findItem(R.id.action_save)?.icon?.setTint(color)
        menu?.findItem(R.id.action_fullscreen)?.icon?.setTint(color)
        menu?.findItem(R.id.action_delete)?.icon?.setTint(color)

        menu?.findItem(R.id.action_crop)?.icon?.setTint(color)
        menu?.findItem(R.id.action_crop)?.isVisible = ZenvariaScanner.Setup.menu.userCanCropManually

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Read before any branch runs, so every action below applies to the page that was visible
        // when the item was tapped.
        val currentSelected =  findViewById<ViewPagerFixed>(R.id.pager).currentItem
        if (item.itemId == android.R.id.home) {
            // Goes through finishIntent, which in crop mode only leaves that mode rather than
            // returning the result.
            finishIntent()
        }
        else if (item.itemId == R.id.action_delete) {
            showDeleteAlert()

        }
        else if(item.itemId == R.id.action_crop){
            // Entering crop mode: swiping is locked, the up arrow is shown as the way back, and
            // the normal actions and floating buttons are hidden so only save and fullscreen
            // remain.
            item.isVisible = false
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            val color = try {ContextCompat.getColor(this, ZenvariaScanner.Setup.colors.reviewIconColor)}
            catch (ignored: Resources.NotFoundException) { ZenvariaScanner.Setup.colors.reviewIconColor }

            findViewById<Toolbar>(R.id.toolbar).navigationIcon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                color,
                BlendModeCompat.SRC_ATOP
            )

            findViewById<ViewPagerFixed>(R.id.pager).lockSwipe = true
            findViewById<Button>(R.id.toolbar_cancel_button).visibility = View.GONE

            findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_rotate).isVisible = false
            findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_color).isVisible = false

            findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_save).isVisible = true
            findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_fullscreen).isVisible = true
            findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_delete).isVisible = false

            findViewById<FloatingActionButton>(R.id.done_button).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.add_new_images_button).visibility = View.GONE

            // Marking the Image as in edit and then reassigning the adapter makes the pager
            // rebuild its pages, so the visible fragment is recreated with that flag. setAdapter
            // moves the pager back to page 0, which is why setCurrentItem restores the page
            // afterwards.
            inEdit = true
            val image = images[currentSelected]
            image.isInEdit = true
            images[currentSelected] = image

            findViewById<ViewPagerFixed>(R.id.pager).adapter = imagePagerAdapter
            findViewById<ViewPagerFixed>(R.id.pager).setCurrentItem(currentSelected)
        }
        else if(item.itemId == R.id.action_save){
            // Every fragment held by the fragment manager is cast and checked, since neighbouring
            // pages' fragments are present too; only the one whose pageIndex matches is processed.
            for (fragment in supportFragmentManager.fragments){
                val fragImage = fragment as ImagePreviewFragment
                if(fragImage.pageIndex == currentSelected){
                    try{
                        // The page is re-rendered from the points returned with false, and the
                        // points returned with true are then stored as the image's boundList.
                        val points = fragImage.getDisplayPoints(false)
                        val image = images[currentSelected]

                        storeImageAfterChanges(image, currentSelected, points)
                        image.boundList = fragImage.getDisplayPoints(true)
                        images[currentSelected] = image
                    }catch (error : Exception){
                        // A failure is only printed; the code after the loop still runs, so crop
                        // mode is left either way.
                        error.printStackTrace()
                    }
                }
            }

            // Both crop-only actions are hidden before disableEditMode restores the normal ones.
            findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_fullscreen).isVisible = false
            item.isVisible = false
            disableEditMode()
        }
        else if(item.itemId == R.id.action_fullscreen){
            for (fragment in supportFragmentManager.fragments){
                val fragImage = fragment as ImagePreviewFragment
                if(fragImage.pageIndex == currentSelected){
                    try{
                        // Only the visible page's fragment is asked to reset its bounds; nothing
                        // is written to disk and crop mode stays on.
                        fragImage.setDefaultBounds()
                    }catch (error : Exception){
                        error.printStackTrace()
                    }
                }
            }
        }
        else if(item.itemId == R.id.action_color_original || item.itemId == R.id.action_color_grayscale){
            val imageColor = when(item.itemId){
                R.id.action_color_original -> ImageColor.Original
                else -> ImageColor.Grayscale
            }
            // The chosen colour is also written to the shared default in ZenvariaScanner.Setup, not
            // only to this image.
            ZenvariaScanner.Setup.colors.defaultColor.color = imageColor

            for (fragment in supportFragmentManager.fragments){
                val fragImage = fragment as ImagePreviewFragment
                if(fragImage.pageIndex == currentSelected){
                    try{
                        // Colour changes keep the page's current bounds, so the crop is reapplied
                        // to the original file with the new colour.
                        val points = fragImage.getImageBoundPoints()
                        val image = images[currentSelected]
                        image.color = imageColor

                        storeImageAfterChanges(image, currentSelected, points)
                    }catch (error : Exception){
                        error.printStackTrace()
                    }
                }
            }
        }
        else if(item.itemId == R.id.action_rotate){
            for (fragment in supportFragmentManager.fragments){
                val fragImage = fragment as ImagePreviewFragment
                if(fragImage.pageIndex == currentSelected){
                    try{
                        val points = fragImage.getImageBoundPoints()
                        val image = images[currentSelected]
                        // Each press lowers afterRotation by 90, for example 0, then -90, then
                        // -180; storeImageAfterChanges rotates the bitmap by the negative of the
                        // sum, so each press adds one more 90-degree step.
                        image.afterRotation -= 90

                        storeImageAfterChanges(image, currentSelected, points)
                    }catch (error : Exception){
                        error.printStackTrace()
                    }
                }
            }
        }
        // Every branch falls through to the superclass, so handled items still report its result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Undoes everything the crop branch changed, shows the add button again only while under the
     * image limit, then rebuilds the pager so the page is recreated with isInEdit false.
     */
    private fun disableEditMode(){
        findViewById<ViewPagerFixed>(R.id.pager).lockSwipe = false
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        findViewById<FloatingActionButton>(R.id.done_button).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.add_new_images_button).visibility = when (imageLimitReached(images.size)) {
            true -> View.GONE
            false -> View.VISIBLE
        }

        findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_rotate).isVisible = ZenvariaScanner.Setup.menu.userCanRotateImage
        findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_color).isVisible = ZenvariaScanner.Setup.menu.userCanChangeColorSetting
        findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_crop).isVisible = ZenvariaScanner.Setup.menu.userCanCropManually
        findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_delete).isVisible = true
        findViewById<Button>(R.id.toolbar_cancel_button).visibility = View.VISIBLE

        inEdit = false

        // The pager is locked during crop mode, so currentItem is still the page that entered it.
        val currentSelected = findViewById<ViewPagerFixed>(R.id.pager).currentItem
        val image = images[currentSelected]
        image.isInEdit = false
        images[currentSelected] = image

        findViewById<ViewPagerFixed>(R.id.pager).adapter = imagePagerAdapter
        findViewById<ViewPagerFixed>(R.id.pager).setCurrentItem(currentSelected)
    }

    private fun setupActivity(){
        // Throws if the intent carries no list under ZenvariaScanner.IMAGES, so the launcher must
        // always supply one.
        images = intent.getParcelableArrayListExtra(ZenvariaScanner.IMAGES)!!

        resolutionMaxWidth = ZenvariaScanner.Setup.images.resolutionMaxWidth
        resolutionMaxHeight = ZenvariaScanner.Setup.images.resolutionMaxHeight
        outputQuality = ZenvariaScanner.Setup.images.outputQuality

        window.apply {
            this.statusBarColor = try {ContextCompat.getColor(this@PreviewActivity, ZenvariaScanner.Setup.colors.primaryColorDark)}
            catch (ignored: Resources.NotFoundException) { ZenvariaScanner.Setup.colors.primaryColorDark }
        }

        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(
            try { ContextCompat.getColor(this, ZenvariaScanner.Setup.colors.primaryColor) }
            catch (ignored: Resources.NotFoundException) { ZenvariaScanner.Setup.colors.primaryColor }
        )
        findViewById<Button>(R.id.toolbar_cancel_button).text = getString(R.string.zenvaria_cancel_button_text)
        findViewById<Button>(R.id.toolbar_cancel_button).setOnClickListener {
            showCancelAlert()
        }

        findViewById<ImageButton>(R.id.navigate_left).visibility = View.GONE
        findViewById<ImageButton>(R.id.navigate_right).visibility = View.GONE

        findViewById<ImageButton>(R.id.navigate_left).setOnClickListener {
            // No bounds check here; pageSelected hides the left button on the first page and the
            // right button on the last.
            findViewById<ViewPagerFixed>(R.id.pager).setCurrentItem(findViewById<ViewPagerFixed>(R.id.pager).currentItem - 1)
        }

        findViewById<ImageButton>(R.id.navigate_right).setOnClickListener {
            findViewById<ViewPagerFixed>(R.id.pager).setCurrentItem(findViewById<ViewPagerFixed>(R.id.pager).currentItem + 1)
        }

        findViewById<ViewPagerFixed>(R.id.pager).addOnPageChangeListener(object:
            ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                pageSelected(position)
            }
        })

        findViewById<FloatingActionButton>(R.id.add_new_images_button).setOnClickListener {
            // Adding images and going home both return the list without asking the scanner to
            // finish; done passes true.
            finishIntent()
        }

        findViewById<FloatingActionButton>(R.id.done_button).setOnClickListener {
            finishIntent(true)
        }
    }

    private fun setupViewPager(){
        imagePagerAdapter = ImagePagerAdapter(
            supportFragmentManager,
            try {ContextCompat.getColor(this, ZenvariaScanner.Setup.colors.overlayColor)}
            catch (ignored: Resources.NotFoundException) { ZenvariaScanner.Setup.colors.overlayColor },
            images
        )

        // Size of the list, used below to land on the newest page.
        val lastImage= images.size

        // A fresh adapter is built on every call, including after a delete, so the pager is
        // rebuilt from the current list.
        findViewById<ViewPagerFixed>(R.id.pager).adapter = imagePagerAdapter

        if (images.isEmpty())
            // With an empty list the result is returned straight away, but the lines below still
            // run with index 0.
            finishIntent()

        // Index is size minus one, floored at 0: 3 images open page 2, 1 or 0 images open page 0.
        // pageSelected is called directly because setCurrentItem may not notify a listener for the
        // page already selected.
        findViewById<ViewPagerFixed>(R.id.pager).setCurrentItem(if (lastImage-1>0) lastImage-1 else 0)
        pageSelected(if (lastImage-1>0) lastImage-1 else 0)

        findViewById<FloatingActionButton>(R.id.add_new_images_button).visibility = when (imageLimitReached(images.size)) {
            true -> View.GONE
            false -> View.VISIBLE
        }
    }

    private fun deleteImage(){
        val currentSelected =  findViewById<ViewPagerFixed>(R.id.pager).currentItem

        // Removes the visible page, then setupViewPager rebuilds the pager on the last remaining
        // page or finishes if none is left.
        images.removeAt(currentSelected)
        setupViewPager()
    }

    /**
     * The result always carries the current list under ZenvariaScanner.IMAGES plus the finish
     * flag: false from home, add images and retake, true from done and from cancel with deletion.
     */
    private fun finishIntent(shouldFinishScanner: Boolean = false) {
        if(inEdit){
            disableEditMode()

            // Menu visibility was set directly in disableEditMode; invalidating makes
            // onPrepareOptionsMenu re-apply tints and setup flags.
            invalidateOptionsMenu()
            return
        }

        val intent = Intent().putParcelableArrayListExtra(ZenvariaScanner.IMAGES, images)
        intent.putExtra(ZenvariaScanner.SHOULD_FINISH_SCANNER, shouldFinishScanner)
        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    private fun imageLimitReached(imagesCount: Int) : Boolean {
        val imageLimit = ZenvariaScanner.Setup.images.imageLimit
        // The limit counts only when it lies in 1..count. With limit 5, 5 images gives true and 4
        // gives false; a limit of 0 or less is never in the range, so there is no limit; with 0
        // images the range 1..0 is empty.
        return imageLimit in 1..imagesCount
    }

    private fun pageSelected(position: Int){
        // With 3 images, position 0 shows only the right arrow, position 2 only the left, position
        // 1 both; with one image neither is shown.
        if(images.size > 1) {
            if (position > 0)
                findViewById<ImageButton>(R.id.navigate_left).visibility = View.VISIBLE
            else
                findViewById<ImageButton>(R.id.navigate_left).visibility = View.GONE

            if (position < images.size - 1)
                findViewById<ImageButton>(R.id.navigate_right).visibility = View.VISIBLE
            else
                findViewById<ImageButton>(R.id.navigate_right).visibility = View.GONE

        }
        else {
            findViewById<ImageButton>(R.id.navigate_left).visibility = View.GONE
            findViewById<ImageButton>(R.id.navigate_right).visibility = View.GONE
        }
    }

    private fun showCancelAlert() {
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)

        builder.setMessage(getString(R.string.zenvaria_cancel_confirmation))
        builder.setNegativeButton(getString(R.string.zenvaria_cancel_delete_images))
        { _, _ ->
            images.clear()
            imagePagerAdapter.notifyDataSetChanged()
            finishIntent(true)
        }
        // The neutral button only closes the dialog; the list is untouched.
        builder.setNeutralButton(getString(R.string.zenvaria_cancel_button_text)) { dialog, _ ->
            dialog.cancel()
        }
        builder.show()
    }

    private fun showDeleteAlert() {
        val bottomSheetDialog = BottomSheetDialog(this)

        // Inflated with the content view as parent but not attached, so the layout params are
        // resolved before the dialog takes the view.
        val bottomSheetView = layoutInflater.inflate(
            R.layout.delete_button_bottom_sheet,
            findViewById<ViewGroup>(android.R.id.content),
            false
        )

        bottomSheetView.findViewById<Button>(R.id.delete_button_sheet).setOnClickListener {
            deleteImage()
            bottomSheetDialog.dismiss()
        }

        bottomSheetView.findViewById<Button>(R.id.retake_button_sheet).setOnClickListener {
            // Retake deletes the page and then returns the remaining list, so the caller can
            // capture a replacement.
            deleteImage()
            bottomSheetDialog.dismiss()
            finishIntent()
        }

        bottomSheetView.findViewById<Button>(R.id.cancel_button_sheet).setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setContentView(bottomSheetView)
        // Not cancelable, so only the three buttons close the sheet.
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.show()
    }

    private fun storeImageAfterChanges(image: Image, currentSelected: Int, boundList : List<Point>){
        // The OpenCV native library has to be loaded before any OpenCV call below; loading the
        // same library again in the process has no further effect.
        System.loadLibrary("opencv_java4")

        val sorter = CornerSorter()

        // When originalRotation is a multiple of 90 (0, 90, 180, 270), originalHeight is passed
        // first and originalWidth second; for any other value the order is width then height.
        val frame = ImageFrame(null, if(image.originalRotation%90==0) image.originalHeight else image.originalWidth, if(image.originalRotation%90==0) image.originalWidth else image.originalHeight, 0)
        val originalLocation = image.originalLocation
        val colorState = image.color
        val afterRotation = image.afterRotation

        // The unmodified original file is read every time, with its channels as stored, so each
        // change starts from the original pixels rather than from an earlier result.
        val source = Imgcodecs.imread(originalLocation, Imgcodecs.IMREAD_UNCHANGED)
        val resultMat = Mat(frame.width, frame.height, CvType.CV_8UC1)

        Imgproc.cvtColor(source, resultMat, Imgproc.COLOR_RGB2BGRA)

        when (colorState) {
            ImageColor.Grayscale -> {
                Imgproc.cvtColor(source, resultMat, Imgproc.COLOR_BGR2GRAY)
            }
            ImageColor.BlackWhite -> {
                Imgproc.cvtColor(source, resultMat, Imgproc.COLOR_BGR2GRAY)
                // Each pixel is compared with the Gaussian-weighted mean of its 11 by 11
                // neighbourhood minus 2.0 and becomes 255 if above it, otherwise 0, giving a pure
                // black-and-white page.
                Imgproc.adaptiveThreshold(resultMat, resultMat, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 11, 2.0)
            }
            else -> {
                Imgproc.cvtColor(source, resultMat, Imgproc.COLOR_RGB2BGRA)
            }
        }

        source.release()

        val transformationMatrix: Mat

        // The sorted corners are read in the order top-left, top-right, bottom-right, bottom-left,
        // which the destination rectangle below relies on.
        val orderedCorners = sorter.orderCorners(boundList)
        val tl = org.opencv.core.Point(orderedCorners[0].x.toDouble(), orderedCorners[0].y.toDouble())
        val tr = org.opencv.core.Point(orderedCorners[1].x.toDouble(), orderedCorners[1].y.toDouble())
        val br = org.opencv.core.Point(orderedCorners[2].x.toDouble(), orderedCorners[2].y.toDouble())
        val bl = org.opencv.core.Point(orderedCorners[3].x.toDouble(), orderedCorners[3].y.toDouble())

        val bottomLen = Math.sqrt(Math.pow((br.x - bl.x), 2.0) + Math.pow((br.y - bl.y), 2.0))
        val topLen = Math.sqrt(Math.pow((tr.x - tl.x), 2.0) + Math.pow((tr.y - tl.y), 2.0))
        // Output width is the longer of the top and bottom edges. Example: tl (0,0), tr (100,10),
        // br (110,210), bl (0,200) give a top of about 100.5 and a bottom of about 110.5, so width
        // is about 110.5.
        val widthA = bottomLen.coerceAtLeast(topLen)

        val rightLen = Math.sqrt(Math.pow((tr.x - br.x), 2.0) + Math.pow((tr.y - br.y), 2.0))
        val leftLen = Math.sqrt(Math.pow((tl.x - bl.x), 2.0) + Math.pow((tl.y - bl.y), 2.0))
        // Output height is the longer side; with the same corners, right is about 200.25 and left
        // is 200, so height is about 200.25.
        val heightA = rightLen.coerceAtLeast(leftLen)

        // toInt truncates, so the example becomes a 110 by 200 output.
        val maxWidth = widthA.toInt()
        val maxHeight = heightA.toInt()

        // Kept in the same sorted order so that each source point pairs with the destination
        // corner at the same index.
        val cornerPoints = orderedCorners.map {
            org.opencv.core.Point(it.x.toDouble(), it.y.toDouble())
        }

        val srcPoints = MatOfPoint2f()

        srcPoints.fromList(cornerPoints)

        // The page is mapped onto an upright rectangle with its top-left at the origin, which
        // straightens the cropped area.
        val dstPoints = MatOfPoint2f(
            org.opencv.core.Point(0.0, 0.0),
            org.opencv.core.Point(maxWidth.toDouble(), 0.0),
            org.opencv.core.Point(maxWidth.toDouble(), maxHeight.toDouble()),
            org.opencv.core.Point(0.0, maxHeight.toDouble())
        )

        transformationMatrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints)

        val warpedMat = Mat(Size(maxWidth.toDouble(), maxHeight.toDouble()), resultMat.type())

        Imgproc.warpPerspective(resultMat, warpedMat, transformationMatrix, Size(maxWidth.toDouble(), maxHeight.toDouble()))

        resultMat.release()

        // RGB_565 keeps no alpha channel; matToBitmap fills it from a 1-, 3- or 4-channel 8-bit
        // Mat.
        val converted = Bitmap.createBitmap(warpedMat.width(), warpedMat.height(), Bitmap.Config.RGB_565)

        Utils.matToBitmap(warpedMat, converted)

        warpedMat.release()

        val matrix = Matrix()

        matrix.postRotate(-(frame.rotation+afterRotation).toFloat())
        // createBitmap may return the same bitmap when nothing changes, so the source is recycled
        // only when a new one was produced.
        val rotatedBitmap = Bitmap.createBitmap(converted, 0, 0, maxWidth, maxHeight, matrix, true)
        if (rotatedBitmap != converted) converted.recycle()

        // The result overwrites the page's output file at image.location, using the size limits
        // and quality loaded in setupActivity.
        ImageSaver.instance.saveBitmap(rotatedBitmap, image.location, resolutionMaxWidth, resolutionMaxHeight, outputQuality)
        rotatedBitmap.recycle()

        images[currentSelected] = image
        // The pager is rebuilt so the visible fragment is recreated for the changed Image, then
        // returned to the page that was edited.
        findViewById<ViewPagerFixed>(R.id.pager).adapter = imagePagerAdapter
        findViewById<ViewPagerFixed>(R.id.pager).setCurrentItem(currentSelected)
    }
}
