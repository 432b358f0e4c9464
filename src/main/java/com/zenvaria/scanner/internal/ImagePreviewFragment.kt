/*
 * Shows one scanned page in a zoomable PhotoView and, when the page is in edit mode, overlays four
 * draggable corner points on it. onCreate reads the Image and overlay colour from the arguments,
 * and onCreateView starts a Picasso load. In edit mode the load's success callback places the
 * stored bounds on the drawn picture, builds a padded copy of the original bitmap for a magnifier
 * and wires the drag listener. The point helpers convert between image pixels and view pixels by
 * rotating about a pivot, scaling and adding offsets taken from the PhotoView display rectangle.
 * setDefaultBounds and getDisplayPoints read receiptBoundsView, which is assigned only in edit
 * mode.
 */
package com.zenvaria.scanner.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.github.chrisbanes.photoview.PhotoView
import com.zenvaria.scanner.R
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.view.ReceiptBoundsView
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.math.cos
import kotlin.math.sin

internal class ImagePreviewFragment : Fragment() {
    lateinit var photoView: PhotoView

    lateinit var image: Image
    /**
     * Assigned only in the edit branch of onCreateView; any access in view mode throws because it
     * is lateinit.
     */
    lateinit var receiptBoundsView: ReceiptBoundsView
    lateinit var previewView: CircleImageView
    lateinit var previewHolder: RelativeLayout
    lateinit var previewCross: ImageView
    var pageIndex: Int = 0

    var overlayColor: Int = 0

    val cornerSorter = CornerSorter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment has no arguments or no parcelable under "image".
        this.image = arguments?.getParcelable<Image>("image")!!
        // The primary colour resource is the default when the key is absent; the !! fails only
        // when arguments are null.
        this.overlayColor = arguments?.getInt(
            "overlayColor",
            ResourcesCompat.getColor(
                this.resources,
                R.color.zenvaria_scanner_sdk_color_Primary,
                null
            )
        )!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_image, container, false)

        val progressBar = root.findViewById<View>(R.id.progressBar)
        photoView = root.findViewById(R.id.image)
        previewView = root.findViewById(R.id.previewImage)
        previewHolder = root.findViewById(R.id.previewHolder)
        previewCross = root.findViewById(R.id.previewCross)

        previewView.setBorderColor(this.overlayColor)

        val request: RequestCreator
        val target: PhotoView?
        val callback: Callback

        // Edit mode loads the original file and enables corner dragging; otherwise the page is
        // only displayed.
        if (image.isInEdit) {
            receiptBoundsView = root.findViewById(R.id.receipt_bounds_view)
            receiptBoundsView.setColor(this.overlayColor)

            // The memory cache is neither read nor written, so each load decodes the file again.
            request = Picasso.get().load(image.originalFilePath)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).fit()
                .centerInside()

            target = photoView
            callback = object : Callback {
                override fun onSuccess() {
                    // Disable zoom so that dragging moves the bounds instead of the image.
                    photoView.isZoomable = false

                    // The rectangle where the picture is drawn inside the view, in view pixels; it
                    // is only meaningful once Picasso has set the image.
                    val display = photoView.attacher.displayRect

                    // load image in bitmap
                    val options = BitmapFactory.Options()
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    // Decodes a full-size bitmap from originalLocation, which is a different
                    // property from the originalFilePath Picasso loaded.
                    val bitmap = BitmapFactory.decodeFile(
                        image.originalLocation,
                        options
                    )

                    val previewHolderWidth = previewHolder.width
                    val previewHolderHeight = previewHolder.height

                    // Adds one holder-sized black border on every side, so a holder-sized crop
                    // centred on any image pixel, even at an edge, lies inside the bitmap. A
                    // 3000x4000 bitmap with a 200x150 holder gives 3400x4300.
                    val width = (bitmap.width + previewHolderWidth * 2).toFloat()
                    val height = (bitmap.height + previewHolderHeight * 2).toFloat()
                    val bitmapTarget = Bitmap.createBitmap(
                        width.toInt(),
                        height.toInt(),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmapTarget)
                    canvas.drawARGB(0xFF, 0x00, 0x00, 0x00)
                    canvas.drawBitmap(
                        bitmap,
                        previewHolderWidth.toFloat(),
                        previewHolderHeight.toFloat(),
                        null
                    )
                    // Only the source is recycled; bitmapTarget stays alive because the drag
                    // listener below captures it.
                    bitmap.recycle()

                    // Converts the stored image-pixel bounds into view pixels over the displayed
                    // picture.
                    val scaledPreviewPoints = mapToPreview(
                        toOpenCvPoints(
                            image.boundList
                        ),
                        image.originalWidth,
                        image.originalHeight,
                        image.originalRotation,
                        display.width().toInt(),
                        display.height().toInt(),
                        display.top.toInt(),
                        display.left.toInt()
                    )

                    // A 200-pixel-wide holder gives a point margin of 90.
                    receiptBoundsView.setPointMargin((previewHolderWidth * 0.45f).toInt())
                    receiptBoundsView.setPoints(
                        cornerSorter.orderCorners(toAndroidPoints(scaledPreviewPoints)),
                        true
                    )
                    receiptBoundsView.setListenForDrag(true)

                    // Bitmap.createBitmap throws on a zero size, so previewCross must already be
                    // laid out when this runs.
                    val cross = Bitmap.createBitmap(
                        previewCross.width,
                        previewCross.height, Bitmap.Config.ARGB_8888
                    )
                    val newCanvas = Canvas(cross)
                    val brush = Paint()
                    brush.color = overlayColor
                    brush.alpha = 200

                    brush.strokeWidth = 5.0f
                    brush.style = Paint.Style.FILL_AND_STROKE

                    // The 2.5 offsets are half of the 5-pixel stroke width; one vertical and one
                    // horizontal line through the middle form the crosshair.
                    newCanvas.drawLine(
                        previewCross.width / 2 - 2.5f,
                        0f,
                        previewCross.width / 2 - 2.5f,
                        previewCross.height.toFloat(),
                        brush
                    )
                    newCanvas.drawLine(
                        0f,
                        previewCross.height / 2 - 2.5f,
                        previewCross.width.toFloat(),
                        previewCross.height / 2 - 2.5f,
                        brush
                    )

                    previewCross.setImageBitmap(cross)

                    progressBar.visibility = View.GONE

                    // A non-null point moves and refills the magnifier; a null point hides it.
                    receiptBoundsView.setPointDragListener(object : ReceiptBoundsView.PointDragListener {
                        override fun onPointDragged(
                            point: Point?,
                            index: Int
                        ) {
                            if (point != null) {
                                val params =
                                    RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    )
                                val photoWidth = photoView.width

                                // Keeps the magnifier away from the dragged corner. Corner 0 goes
                                // top-left unless the touch lies inside the holder-sized area at
                                // the top-left, in which case it goes top-right. Corner 1 mirrors
                                // this at the top-right, corner 2 always goes top-right and corner
                                // 3 always top-left.
                                when (index) {
                                    0 -> {
                                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                        if (point.x < previewHolderWidth && point.y < previewHolderHeight) {
                                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                        } else {
                                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                        }
                                    }

                                    1 -> {
                                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                        if (point.x > photoWidth - previewHolderWidth && point.y < previewHolderHeight) {
                                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                        } else {
                                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                        }
                                    }

                                    2 -> {
                                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                    }

                                    3 -> {
                                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                    }
                                }
                                previewHolder.layoutParams = params

                                // These swap width and height the same way mapToPreview does, so
                                // the scale below matches the one used to place the points.
                                val newHeight =
                                    (if (image.originalRotation % 90 == 0) image.originalHeight else image.originalWidth).toDouble()
                                val newWidth =
                                    (if (image.originalRotation % 90 == 0) image.originalWidth else image.originalHeight).toDouble()

                                // Ratio of display size to image size
                                val scale = (display.width() / newHeight).coerceAtLeast(display.height() / newWidth)
                                // This converts the touch point from view coordinates to image
                                // pixels. For example, left 40, x 540 and scale 0.5 give posX 1000.
                                var posX =
                                    ((point.x - display.left.toInt()) / scale).toInt()
                                var posY =
                                    ((point.y - display.top.toInt()) / scale).toInt()

                                // Taking off half the holder size and then adding the full border
                                // centres the crop on the touched pixel in padded coordinates.
                                // With a 200-wide holder, posX 1000 becomes 900 and trueX 1100;
                                // pixel 1000 sits at 1200 in the padded bitmap, which is the
                                // middle of 1100 to 1300.
                                posX -= previewHolderWidth / 2
                                posY -= previewHolderHeight / 2

                                var trueX = posX + previewHolderWidth
                                var trueY = posY + previewHolderHeight

                                // Clamping keeps the crop inside bitmapTarget: a 3400-wide padded
                                // bitmap with a 200-wide holder caps trueX at 3200.
                                if (trueX < 0) {
                                    trueX = 0
                                } else if (trueX > bitmapTarget.width - previewHolderWidth) {
                                    trueX = bitmapTarget.width - previewHolderWidth
                                }

                                if (trueY < 0) {
                                    trueY = 0
                                } else if (trueY > bitmapTarget.height - previewHolderHeight) {
                                    trueY = bitmapTarget.height - previewHolderHeight
                                }

                                // A new bitmap is allocated on every drag event.
                                val bitmapHolder = Bitmap.createBitmap(
                                    bitmapTarget,
                                    trueX, trueY,  //Start pixel of X,Y
                                    previewHolderWidth,
                                    previewHolderHeight
                                )

                                previewView.setImageBitmap(bitmapHolder)

                                if (previewHolder.visibility == View.INVISIBLE) {
                                    previewHolder.visibility = View.VISIBLE
                                }

                            } else {
                                previewHolder.visibility = View.INVISIBLE
                            }
                        }
                    })

                    // Hands the view the rectangle of the drawn picture as its bounds before the
                    // view is made visible.
                    val left = display.left.toInt()
                    val top = display.top.toInt()
                    val right = left + display.width().toInt()
                    val bottom = top + display.height().toInt()

                    receiptBoundsView.boundsLeft = left
                    receiptBoundsView.boundsTop = top
                    receiptBoundsView.boundsRight = right
                    receiptBoundsView.boundsBottom = bottom
                    receiptBoundsView.visibility = View.VISIBLE
                }

                // On failure only the progress bar changes, so no bounds or drag listener are set.
                override fun onError(e: Exception) {
                    progressBar.visibility = View.GONE
                }
            }
        } else {
            // View mode loads filePath rather than the original file and does nothing after
            // loading except hide the progress bar.
            request = Picasso.get().load(image.filePath)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).fit()
                .centerInside()

            target = photoView
            callback = object : Callback {
                override fun onSuccess() {
                    progressBar.visibility = View.GONE
                }

                override fun onError(e: Exception) {
                    progressBar.visibility = View.GONE
                }
            }
        }

        // Starts the asynchronous load; the callbacks above run when it completes.
        request.into(target, callback)

        return root
    }

    /**
     * Resets the outline to the four corners of the whole original image and shows them over the
     * display rectangle. Points are ordered before mapping and again afterwards, since rotation
     * can change which mapped point sits where. This needs edit mode and a finished load, because
     * it reads receiptBoundsView and the PhotoView display rectangle.
     */
    fun setDefaultBounds() {
        val points: MutableList<Point> = mutableListOf()

        points.add(Point(0, 0))
        points.add(Point(image.originalWidth, 0))
        points.add(Point(image.originalWidth, image.originalHeight))
        points.add(Point(0, image.originalHeight))

        val sortedPoints = cornerSorter.orderCorners(points)
        val display = photoView.attacher.displayRect

        val scaledPreviewPoints = mapToPreview(
            toOpenCvPoints(sortedPoints),
            image.originalWidth,
            image.originalHeight,
            image.originalRotation,
            display.width().toInt(),
            display.height().toInt(),
            display.top.toInt(),
            display.left.toInt()
        )
        val androidCornersScaledPreviewPoints =
            toAndroidPoints(scaledPreviewPoints)

        val sortedPreviewPoints = cornerSorter.orderCorners(
            androidCornersScaledPreviewPoints
        )
        receiptBoundsView.setPoints(
            sortedPreviewPoints,
            true
        )
    }

    /**
     * Converts image.boundList with a rotation by 360 minus originalRotation about (0, newHeight),
     * then moves y up by newHeight. For rotation 0 the turn is a full circle, so (x, y) comes out
     * as (x, y - originalHeight). It reads only the Image and not the display.
     */
    fun getImageBoundPoints(): MutableList<Point> {
        val boundList =
            toOpenCvPoints(image.boundList)

        // For rotations that are a multiple of 90 degrees the height is taken from the original height
        val newHeight =
            (if (image.originalRotation % 90 == 0) image.originalHeight else image.originalWidth).toDouble()

        val preRotateOffset = org.opencv.core.Point(0.0, newHeight)

        val boundsPreviewPoints = mutableListOf<org.opencv.core.Point>()

        for (c in boundList) {
            var buff = c
            // Rotate points to correct orientation
            buff = rotatePoint(buff, preRotateOffset, (360 - image.originalRotation).toDouble())
            // Move the points back to the origin
            buff = org.opencv.core.Point(buff.x, buff.y - newHeight)
            boundsPreviewPoints.add(buff)
        }
        return toAndroidPoints(boundsPreviewPoints)
    }

    /**
     * Turns the dragged points from view pixels back into image-sized coordinates. It first
     * removes the display offset, then scales by the image-to-display ratio. When rotate is true,
     * it also turns the points by minus (360 - originalRotation) about (0, newWidth) and shifts
     * them right by newWidth.
     */
    fun getDisplayPoints(rotate: Boolean): MutableList<Point> {
        val display = photoView.attacher.displayRect

        val pointsToTranslate =
            toOpenCvPoints(receiptBoundsView.getUpdatedPoints())

        val trueWidth = image.originalWidth.toDouble()
        val trueHeight = image.originalHeight.toDouble()

        var newWidth = trueWidth
        var newHeight = trueHeight

        // The condition holds for 0, 90, 180 and 270, so for those rotations newWidth is the
        // original height.
        if (image.originalRotation % 90 == 0) {
            // For rotations that are a multiple of 90 degrees, width and height are swapped
            newWidth = trueHeight
            newHeight = trueWidth
        }

        // Display
        val dispXOffset: Int = display.left.toInt()
        val dispYOffset: Int = display.top.toInt()
        val dispWidth: Int = display.width().toInt()
        val dispHeight: Int = display.height().toInt()

        val imageBoundsPreviewPoints: MutableList<org.opencv.core.Point> = mutableListOf<org.opencv.core.Point>()

        // Points are scaled from the origin
        val offset: org.opencv.core.Point = org.opencv.core.Point(0.0, 0.0)
        // Ratio of image size to display size
        val scale: Double = (newWidth / dispWidth).coerceAtLeast(newHeight / dispHeight)

        // Scaling uses the larger of the two ratios: newWidth 4000 and newHeight 3000 on a
        // 1000x800 display give max(4, 3.75) = 4.
        for (c in pointsToTranslate) {
            var buff: org.opencv.core.Point = org.opencv.core.Point(c.x - dispXOffset, c.y - dispYOffset)

            buff = scalePoint(buff, offset, scale)
            if (rotate) {
                // Rotate back to the original orientation around the left edge, then shift right by the width
                buff = rotatePoint(
                    buff,
                    org.opencv.core.Point(0.0, newWidth),
                    -(360 - image.originalRotation).toDouble()
                )
                // For rotation 0 the turn is a full circle, so only this shift by newWidth
                // remains.
                buff = org.opencv.core.Point(buff.x + newWidth, buff.y)
            }
            imageBoundsPreviewPoints.add(buff)
        }
        return toAndroidPoints(imageBoundsPreviewPoints)
    }

    /**
     * toInt truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
     */
    fun toAndroidPoints(points: List<org.opencv.core.Point>): MutableList<Point> {
        val ret: MutableList<Point> = mutableListOf<Point>()

        for (c in points) {
            ret.add(Point(c.x.toInt(), c.y.toInt()))
        }

        return ret
    }

    fun toOpenCvPoints(points: List<Point>): MutableList<org.opencv.core.Point> {
        val ret: MutableList<org.opencv.core.Point> = mutableListOf<org.opencv.core.Point>()

        for (c in points) {
            ret.add(org.opencv.core.Point(c.x.toDouble(), c.y.toDouble()))
        }

        return ret
    }

    /**
     * Moves a point along its line from the pivot: (10, 20) about (0, 0) with scale 0.5 gives (5,
     * 10).
     */
    fun scalePoint(
        toBeScaled: org.opencv.core.Point,
        pivot: org.opencv.core.Point,
        scale: Double
    ): org.opencv.core.Point {
        val x: Double = (toBeScaled.x - pivot.x) * scale + pivot.x
        val y: Double = (toBeScaled.y - pivot.y) * scale + pivot.y
        return org.opencv.core.Point(x, y)
    }

    /**
     * Applies the standard 2D rotation matrix about the pivot. Because view y grows downward,
     * positive angles turn clockwise on screen: (1, 0) about the origin by 90 gives about (0, 1).
     */
    fun rotatePoint(
        point: org.opencv.core.Point,
        pivot: org.opencv.core.Point,
        angleDegrees: Double
    ): org.opencv.core.Point {
        //First we get the vector between the pivot and the point, so that we can manipulate it.
        val subtractPoints = org.opencv.core.Point(point.x - pivot.x, point.y - pivot.y)
        val rotated: org.opencv.core.Point = org.opencv.core.Point()

        //Now we apply rotation to the new Vector_result
        rotated.x =
            subtractPoints.x * cos(Math.toRadians(angleDegrees)) - subtractPoints.y * sin(
                Math.toRadians(angleDegrees)
            )
        rotated.y =
            subtractPoints.x * sin(Math.toRadians(angleDegrees)) + subtractPoints.y * cos(
                Math.toRadians(angleDegrees)
            )
        return org.opencv.core.Point(rotated.x + pivot.x, rotated.y + pivot.y)
    }

    /**
     * Places image-pixel points over a picture drawn at dispWidth x dispHeight. Each point is
     * rotated about (0, newWidth), moved up by newWidth, scaled, then centred and offset. For
     * rotation 270 on a 3000x4000 image, a point (x, y) lands at (4000 - y, x) before scaling, so
     * (0, 0) becomes (4000, 0).
     */
    fun mapToPreview(
        toMap: List<org.opencv.core.Point>,
        trueWidth: Int,
        trueHeight: Int,
        rotation: Int,
        dispWidth: Int,
        dispHeight: Int,
        topOffset: Int,
        leftOffset: Int
    ): MutableList<org.opencv.core.Point> {
        var newWidth = trueWidth.toDouble()
        var newHeight = trueHeight.toDouble()

        // The condition holds for 0, 90, 180 and 270, so for those rotations newWidth is the true
        // height.
        if (rotation % 90 == 0) {
            // For rotations that are a multiple of 90 degrees, width and height are swapped
            newWidth = trueHeight.toDouble()
            newHeight = trueWidth.toDouble()
        }

        val points = mutableListOf<org.opencv.core.Point>()

        // Ratio of display size to image size
        val scale: Double = (dispWidth / newWidth).coerceAtLeast(dispHeight / newHeight)

        // The larger ratio makes the scaled image cover the display, and half of each overflow is
        // taken off. With newWidth 4000, newHeight 3000 and a 1000x800 display, scale is max(0.25,
        // 0.267) = 0.267. subtractWidth is 0, and subtractHeight is about 33, which is removed
        // from x.
        val subtractWidth = (newHeight * scale - dispHeight) / 2.0
        val subtractHeight = (newWidth * scale - dispWidth) / 2.0

        /*
         * Each point is rotated back to the original orientation,
         * moved back to the origin, scaled to the display size
         * and then shifted by the display offset.
         */
        for (c in toMap) {
            // Rotate points to correct orientation
            val rotated = rotatePoint(
                c,
                org.opencv.core.Point(0.0, newWidth),
                (360 - rotation).toDouble()
            )

            val preFlipHeight = org.opencv.core.Point(rotated.x, rotated.y - newWidth)
            val origin = org.opencv.core.Point(0.0, 0.0)

            // Scale points to the display size
            val scaled = scalePoint(preFlipHeight, origin, scale)

            // x gets the display's left offset and y its top offset.
            points.add(
                org.opencv.core.Point(scaled.x - subtractHeight + leftOffset, scaled.y - subtractWidth + topOffset)
            )
        }

        // The returned points are doubles; callers truncate them with toAndroidPoints.
        return points
    }

}
