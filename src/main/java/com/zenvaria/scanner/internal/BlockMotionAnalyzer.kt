/*
 * Decides in its constructor whether two pixel grids show motion. The current grid is cut into a
 * columns-by-rows grid of blocks, and each block's integer average is compared between the two
 * grids. Any difference above threshold, or any size mismatch, sets motionDetected. All block
 * geometry comes from the current grid and is fixed before the comparison runs.
 */
package com.zenvaria.scanner.internal

import kotlin.math.abs
import kotlin.math.floor

// Splits both frames into a grid of blocks and compares the average value of each block.
internal class BlockMotionAnalyzer(
    private val current: PixelGrid,
    private val previous: PixelGrid,
    columns: Int,
    rows: Int,
    val threshold: Int
) {

    val motionDetected: Boolean

    private var blockWidth: Int
    private var blockHeight: Int

    private var blockCountX: Int = columns
    private var blockCountY: Int = rows
    private val remainderX: Int
    private val remainderY: Int

    private val stride: Int
    private val blockStep: Int

    init {
        // Clamping keeps at least one pixel per block. For example, 10 columns on a 6-pixel-wide
        // frame become 6 blocks of width 1.
        if (blockCountX > current.width) {
            blockCountX = current.width
        }
        if (blockCountY > current.height) {
            blockCountY = current.height
        }

        this.blockWidth = floor(current.width.toFloat() / blockCountX).toInt()
        if (blockWidth <= 0) {
            blockWidth = 1
        }
        this.blockHeight = floor(current.height.toFloat() / blockCountY).toInt()
        if (blockHeight <= 0) {
            blockHeight = 1
        }

        // Leftover pixels form an extra, smaller block at the end of each row/column
        this.remainderX = current.width - (blockWidth * blockCountX)
        // Example: width 105 with 10 columns gives blockWidth 10 and remainderX 5, so an 11th
        // block 5 pixels wide covers x 100 to 104.
        if (remainderX > 0) {
            blockCountX++
        }
        this.remainderY = current.height - (blockHeight * blockCountY)
        if (remainderY > 0) {
            blockCountY++
        }

        this.stride = current.width
        this.blockStep = blockWidth
        // Computed once, from current's size; differs() compares blocks only when both grids share
        // that size.
        this.motionDetected = differs(current, previous)
    }

    private fun differs(first: PixelGrid, second: PixelGrid): Boolean {
        var any = false

        // Grids of different size count as motion without any block comparison.
        if (first.width != second.width || first.height != second.height) {
            any = true
        } else {
            for (j in 0 until blockCountY) {
                for (k in 0 until blockCountX) {
                    val block1 = blockAverage(current.map, k, j)
                    val block2 = blockAverage(previous.map, k, j)

                    val diff = abs(block1 - block2)

                    // The comparison is strict. With threshold 20, averages of 100 and 120 are no
                    // motion, while 100 and 121 are.
                    if (diff > threshold) {
                        any = true
                    }
                }
            }
        }

        return any
    }

    // Average value of the block at the given column and row
    private fun blockAverage(map: IntArray, column: Int, row: Int): Int {
        var heightHere = blockHeight
        var widthHere = blockWidth

        if (row == blockCountY - 1 && remainderY > 0) heightHere = remainderY
        if (column == blockCountX - 1 && remainderX > 0) widthHere = remainderX

        // The last row or column still starts at a multiple of the full block size; only its width
        // or height shrinks to the remainder.
        val blockOffset = ((row * blockHeight) * stride) + (column * blockStep)
        var rowOffset = 0
        var sum = 0

        for (j in 0 until heightHere) {
            rowOffset = stride * j
            for (k in 0 until widthHere) {
                sum += map[blockOffset + rowOffset + k]
            }
        }
        // Integer division truncates the mean, so a sum of 1005 over 10 pixels gives 100.
        sum /= widthHere * heightHere
        return sum
    }
}
