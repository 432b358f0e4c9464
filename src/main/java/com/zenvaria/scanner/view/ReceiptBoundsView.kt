/*
 * A custom View that draws a closed outline through a list of corner points, marks each corner
 * with a circle, and lets the user drag corners while drag listening is on. setPoints builds the
 * outline Path and can replace the stored corner list, and onDraw renders both. onTouchEvent picks
 * the corner nearest the touch-down point and moves it on each move event. It keeps the corner
 * inside a rectangle and a polygon derived from the other three corners, then rebuilds the path
 * through setPoints. The listener hears of each pick and move, and gets a null point on release.
 */
package com.zenvaria.scanner.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zenvaria.scanner.R
import com.snatik.polygon.Polygon
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import com.snatik.polygon.Point as PolygonPoint

class ReceiptBoundsView : View {

    val linePaint = Paint()
    val pointPaint = Paint()

    /**
     * The corner list that onTouchEvent moves in place and getUpdatedPoints returns; it stays null
     * until setPoints receives a non-empty list with editEdges true.
     */
    var edges: ArrayList<Point>? = null
    var outlinePath: Path? = null

    /**
     * Outer limits for a dragged corner; each drag case keeps two of them from these fields and
     * replaces the other two with limits taken from neighbouring corners.
     */
    var boundsLeft = 0
    var boundsTop = 0
    var boundsRight = 0
    var boundsBottom = 0

    /**
     * Minimum gap in pixels kept between a dragged corner and the corners it is checked against.
     */
    private var pointMargin = 150

    /**
     * Index into edges of the corner being dragged; it is set on touch-down and reset to 0 on
     * release.
     */
    private var draggingPointerIndex = 0

    /**
     * While false, onTouchEvent returns false and the view takes no touches.
     */
    private var listenForDrag = false

    private var pointDragListener: PointDragListener? = null

    constructor(context: Context) : super(context) {
        // Every constructor routes through applyAttributes; passing null attrs here leaves only
        // the fallback colour and stroke width.
        applyAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyAttributes(context, attrs)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!listenForDrag) {
            return false
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            val points = edges
            if (points != null && points.isNotEmpty()) {
                // Nearest-corner search: with corners (0,0) and (100,0) and a touch at (80,10),
                // the distances are about 80.6 and 22.4, so index 1 is chosen.
                var closestPointerIndex = 0
                var shortestDistance: Double? = null
                points.forEachIndexed { i, point ->
                    val distance = sqrt(abs((point.x - event.x).toDouble().pow(2.0) + (point.y - event.y).toDouble().pow(2.0)))

                    if (shortestDistance == null || distance < shortestDistance!!) {
                        shortestDistance = distance
                        closestPointerIndex = i
                    }
                }

                draggingPointerIndex = closestPointerIndex
                // The listener is told which corner was picked before any movement happens.
                pointDragListener?.onPointDragged(points[draggingPointerIndex], draggingPointerIndex)
            }
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            if (edges == null) {
                return false
            }

            // Point objects are mutable, so writing point.x and point.y changes the Point stored
            // in edges directly.
            val points = edges as ArrayList<Point>
            val point = points[draggingPointerIndex]

            // Saved so the corner can snap back if the new position fails the polygon test.
            val originalX = point.x
            val originalY = point.y

            point.x = event.x.toInt()
            point.y = event.y.toInt()

            // Local copies shadow the fields, so each branch can narrow the limits without
            // changing the view's own bounds.
            var boundsLeft = this.boundsLeft
            var boundsTop = this.boundsTop
            var boundsRight = this.boundsRight
            var boundsBottom = this.boundsBottom

            // Dragging assumes at least four corners; with fewer, these reads throw
            // IndexOutOfBoundsException.
            val point0 = points[0]
            val point1 = points[1]
            val point2 = points[2]
            val point3 = points[3]

            // The dragged point may only move within the area left free by the other points
            val addedPolygon = when (draggingPointerIndex) {
                // Corner 0 keeps the view's left and top limits. With point1.x 800, point2.x 900
                // and a margin of 150, boundsRight is 750; with point3.y 1200 and point2.y 1100,
                // boundsBottom is 1050.
                0 -> {

                    boundsLeft = this.boundsLeft
                    boundsTop = this.boundsTop
                    boundsRight = maxOf(point1.x, point2.x) - pointMargin
                    boundsBottom = maxOf(point3.y, point2.y) - pointMargin

                    // The polygon runs down the left limit to just above corner 3, across to
                    // corner 1's offset position and back along the top; the last vertex repeats
                    // the first to close the shape.
                    Polygon.Builder()
                            .addVertex(PolygonPoint(boundsLeft.toDouble(), boundsTop.toDouble()))
                            .addVertex(PolygonPoint(boundsLeft.toDouble(), (point3.y - pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point3.x - pointMargin).toDouble(), (point3.y - pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point1.x - pointMargin).toDouble(), (point1.y + pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point1.x - pointMargin).toDouble(), boundsTop.toDouble()))
                            .addVertex(PolygonPoint(boundsLeft.toDouble(), boundsTop.toDouble()))
                    .build()
                }
                // Mirror of case 0 for corner 1: it keeps the right and top limits and must stay
                // right of corners 0 and 3 and above corners 2 and 3.
                1 -> {

                    boundsRight = this.boundsRight
                    boundsTop = this.boundsTop
                    boundsLeft = pointMargin + minOf(point0.x, point3.x)
                    boundsBottom = maxOf(point3.y, point2.y) - pointMargin

                    Polygon.Builder()
                            .addVertex(PolygonPoint(boundsRight.toDouble(), boundsTop.toDouble()))
                            .addVertex(PolygonPoint(boundsRight.toDouble(), (point2.y - pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point2.x + pointMargin).toDouble(), (point2.y - pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point0.x + pointMargin).toDouble(), (point0.y + pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point0.x + pointMargin).toDouble(), boundsTop.toDouble()))
                            .addVertex(PolygonPoint(boundsRight.toDouble(), boundsTop.toDouble()))
                            .build()
                }
                // Corner 2 keeps the right and bottom limits and must stay right of corners 0 and
                // 3 and below corners 0 and 1.
                2 -> {

                    boundsRight = this.boundsRight
                    boundsBottom = this.boundsBottom
                    boundsLeft = pointMargin + minOf(point0.x, point3.x)
                    boundsTop = minOf(point0.y, point1.y) + pointMargin

                    Polygon.Builder()
                            .addVertex(PolygonPoint(boundsRight.toDouble(), boundsBottom.toDouble()))
                            .addVertex(PolygonPoint(boundsRight.toDouble(), (point1.y + pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point1.x + pointMargin).toDouble(), (point1.y + pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point3.x + pointMargin).toDouble(), (point3.y - pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point3.x + pointMargin).toDouble(), boundsBottom.toDouble()))
                            .addVertex(PolygonPoint(boundsRight.toDouble(), boundsBottom.toDouble()))
                            .build()
                }
                // Corner 3 keeps the left and bottom limits and must stay left of corners 1 and 2
                // and below corners 0 and 1.
                3 -> {

                    boundsLeft = this.boundsLeft
                    boundsBottom = this.boundsBottom
                    boundsRight = maxOf(point1.x, point2.x) - pointMargin
                    boundsTop = minOf(point0.y, point1.y) + pointMargin

                    Polygon.Builder()
                            .addVertex(PolygonPoint(boundsLeft.toDouble(), boundsBottom.toDouble()))
                            .addVertex(PolygonPoint(boundsLeft.toDouble(), (point0.y + pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point0.x - pointMargin).toDouble(), (point0.y + pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point2.x - pointMargin).toDouble(), (point2.y - pointMargin).toDouble()))
                            .addVertex(PolygonPoint((point2.x - pointMargin).toDouble(), boundsBottom.toDouble()))
                            .addVertex(PolygonPoint(boundsLeft.toDouble(), boundsBottom.toDouble()))
                            .build()
                }
                else -> null
            }

            // The rectangle clamp runs first and the polygon test second. A clamped position that
            // falls outside the polygon is undone completely, so the corner stops where it was
            // instead of sliding along the edge.
            if (point.x < boundsLeft) {
                point.x = boundsLeft
            } else if (point.x > boundsRight) {
                point.x = boundsRight
            }

            if (point.y < boundsTop) {
                point.y = boundsTop
            } else if (point.y > boundsBottom) {
                point.y = boundsBottom
            }

            if (addedPolygon != null) {
                val isWithinPolygon = addedPolygon.contains(PolygonPoint(point.x.toDouble(), point.y.toDouble()))

                if (!isWithinPolygon) {
                    point.x = originalX
                    point.y = originalY
                }
            }

            // setPoints with editEdges true rebuilds the outline, replaces edges with a new list
            // holding the same Point objects, and invalidates the view.
            points[draggingPointerIndex] = point
            setPoints(points, true)

            pointDragListener?.onPointDragged(point, draggingPointerIndex)
        } else if (event.action == MotionEvent.ACTION_UP) {
            // Release resets the index and signals the end of a drag with a null point and index
            // 0.
            draggingPointerIndex = 0
            pointDragListener?.onPointDragged(null, 0)
        }

        // Returning true for the touch-down is what makes the later move and up events arrive at
        // this view.
        return true
    }

    /**
     * Reads the colour (green by default) and the stroke width (from a dimension resource by
     * default), then applies them to both paints; the typed array is recycled once its values are
     * read.
     */
    fun applyAttributes(context: Context, attrs: AttributeSet?) {
        val typedArray = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.ReceiptBoundsView,
                0,
                0
        )

        val color = typedArray.getColor(R.styleable.ReceiptBoundsView_receiptBoundsView_color, Color.GREEN)
        val strokeWidth = typedArray.getDimension(
                R.styleable.ReceiptBoundsView_receiptBoundsView_strokeWidth,
                context.resources.getDimension(R.dimen.preview_lines_stroke_width)
        )

        setColor(color)

        linePaint.style = Paint.Style.FILL_AND_STROKE
        linePaint.strokeWidth = strokeWidth

        pointPaint.style = Paint.Style.FILL_AND_STROKE
        pointPaint.strokeWidth = strokeWidth

        typedArray.recycle()
    }

    /**
     * Null or empty input clears both the path and edges whatever editEdges is. With editEdges
     * false, only the outline changes, and the circles are still drawn from the old edges.
     */
    fun setPoints(points: List<Point>?, editEdges: Boolean) {
        if (points != null && points.isNotEmpty()) {

            outlinePath = Path()

            outlinePath!!.moveTo(points[0].x.toFloat(), points[0].y.toFloat())

            val pointSize = points.size
            // A single point gives an empty range here, so the path is only a move and a line back
            // to itself.
            for (i in 1..pointSize - 1) {
                val point = points[i]

                outlinePath!!.lineTo(point.x.toFloat(), point.y.toFloat())
            }
            // Closes the outline with an explicit line back to the first corner.
            outlinePath!!.lineTo(points[0].x.toFloat(), points[0].y.toFloat())

            if (editEdges) {
                edges = ArrayList(points)
            }
        } else {
            outlinePath = null

            edges = null
        }

        invalidate()

    }

    /**
     * Throws a NullPointerException if no non-empty list has been stored in edges.
     */
    fun getUpdatedPoints(): ArrayList<Point> {
        return edges!!
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (outlinePath != null) {
            canvas.drawPath(outlinePath!!, linePaint)
        }

        if (edges != null && edges!!.isNotEmpty()) {
            val points = edges!!

            for (point in points) {
                // Corner circles use a fixed radius of 40 pixels, no matter what pointMargin or
                // the stroke width is.
                canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), 40f, pointPaint)
            }
        }
    }

    fun setColor(color: Int) {
        linePaint.color = color
        // The alpha is set after the colour, so it replaces any alpha in the given colour: the
        // outline is faint at 100 and the circles stronger at 200.
        linePaint.alpha = 100

        pointPaint.color = color
        pointPaint.alpha = 200
    }

    fun setListenForDrag(listenForDrag: Boolean) {
        this.listenForDrag = listenForDrag
    }

    fun setPointDragListener(pointDragListener: PointDragListener) {
        this.pointDragListener = pointDragListener
    }

    /**
     * Takes effect from the next move event, because the limits are worked out anew on every move.
     */
    fun setPointMargin(pointMargin: Int) {
        this.pointMargin = pointMargin
    }

    /**
     * On touch-down and each move, it receives the picked corner and its index; on release, it
     * receives null and 0.
     */
    interface PointDragListener {
        fun onPointDragged(point: Point?, pointerIndex: Int)
    }
}
