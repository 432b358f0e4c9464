package com.zenvaria.scanner.internal

import android.graphics.Point
import java.util.Collections

/**
 * Used to sort four corners into top left, top right, bottom right and bottom left order
 *
 * The exact corners are randomly ordered, this makes sure we can for example always apply
 * the perspective correction in the correct order
 */
class CornerSorter {
    /**
     * This comparator can be used to compare two points along the x=y axis
     */
    private val sumComparator: Comparator<Point> = Comparator { p1: Point, p2: Point -> compareSum(p1, p2) }

    /**
     * This comparator can be used to compare two points along the x=-y axis
     */
    private val diffComparator: Comparator<Point> = Comparator { p1: Point, p2: Point -> compareDiff(p1, p2) }

    /**
     * @param input The four corners of a quadrilateral (randomly ordered)
     * @return A list of corners, with the order: top left (0), top right (1), bottom right (2) bottom left (3)
     */
    fun orderCorners(input: List<Point>): List<Point> {
        // Each slot is picked independently. Empty input throws NoSuchElementException, a skewed
        // shape can put one point in two slots, and extra points are reduced to four extremes.
        val orderedCornerPoints: MutableList<Point> = ArrayList(4)

        // Top left point always has the lowest addition of x and y
        orderedCornerPoints.add(Collections.min(input, sumComparator))

        // Top right point always has the highest difference of x and y
        orderedCornerPoints.add(Collections.max(input, diffComparator))

        // Bottom right always has the highest addition of x and y
        orderedCornerPoints.add(Collections.max(input, sumComparator))

        // Bottom left point always has the lowest difference of x and y
        orderedCornerPoints.add(Collections.min(input, diffComparator))
        return orderedCornerPoints
    }

    /**
     * Compares the sum of Point a and Point b
     */
    private fun compareSum(a: Point, b: Point): Int {
        // Negative means a lies nearer the top left; (10,20) against (5,30) gives 30 - 35 = -5.
        return a.x + a.y - (b.x + b.y)
    }

    /**
     * Compares the difference of x and y of Point a and Point b
     */
    private fun compareDiff(a: Point, b: Point): Int {
        // Large x with small y scores high; (100,0) gives 100 and (0,100) gives -100.
        return a.x - a.y - (b.x - b.y)
    }
}
