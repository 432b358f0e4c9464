/*
 * Grows a four-corner outline outward by half of a padding size, or returns it unchanged when the
 * padding is not positive. Corners are read by position as top-left, top-right, bottom-right and
 * bottom-left, and each moves away from the centre along both axes.
 */
package com.zenvaria.scanner.internal

import android.graphics.Point
import android.util.Size
import java.util.ArrayList

object CropBoundsCalculator {
    fun padBounds(previewBounds: List<Point>, cropPadding: Size): List<Point> {
        val ret: List<Point>

        // Only when both sides are positive is a new list built, and then at least four points are
        // needed. Division is integer: width 20 and height 10 move top-left (100, 50) to (95, 40).
        if (cropPadding.width > 0 && cropPadding.height > 0) {
            // Extend each corner outwards by half of the crop padding

            // Top left
            val topLeft: Point = Point(
                previewBounds[0].x - cropPadding.height / 2,
                previewBounds[0].y - cropPadding.width / 2
            )

            // Top right
            val topRight: Point = Point(
                previewBounds[1].x + cropPadding.height / 2,
                previewBounds[1].y - cropPadding.width / 2
            )

            // Bottom right
            val bottomRight: Point = Point(
                previewBounds[2].x + cropPadding.height / 2,
                previewBounds[2].y + cropPadding.width / 2
            )

            // Bottom left
            val bottomLeft: Point = Point(
                previewBounds[3].x - cropPadding.height / 2,
                previewBounds[3].y +
                        cropPadding.width / 2
            )

            val padded = ArrayList<Point>(4)
            padded.add(topLeft)
            padded.add(topRight)
            padded.add(bottomRight)
            padded.add(bottomLeft)
            ret = padded
        } else {
            // The caller gets back the same list instance it passed in.
            ret = previewBounds
        }

        return ret
    }
}
