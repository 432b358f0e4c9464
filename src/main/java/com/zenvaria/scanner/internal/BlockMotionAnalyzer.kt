package com.zenvaria.scanner.internal

import kotlin.math.abs
import kotlin.math.floor

// Splits both frames into a grid of blocks and compares the average value of each block.
internal class BlockMotionAnalyzer(state1: PixelGrid, state2: PixelGrid, c: Int, d: Int, e: Int) {
    private val current: PixelGrid = state1
    private val previous: PixelGrid = state2

    /**
     * A block whose average differs by more than this counts as motion; an equal difference does
     * not.
     */
    val threshold: Int = e

    val motionDetected: Boolean

    private var blockWidth: Int
    private var blockHeight: Int

    private var blockCountX: Int = c
    private var blockCountY: Int = d
    private val remainderX: Int
    private val remainderY: Int

    private val stride: Int
    private val blockStep: Int

    init {
        // The counts are clamped so a frame narrower or shorter than requested still gets blocks
        // at least one pixel in size.
        if (blockCountX > state1.width) {
            blockCountX = state1.width
        }
        if (blockCountY > state1.height) {
            blockCountY = state1.height
        }

        this.blockWidth = floor(state1.width.toFloat() / blockCountX).toInt()
        if (blockWidth <= 0) {
            blockWidth = 1
        }
        this.blockHeight = floor(state1.height.toFloat() / blockCountY).toInt()
        if (blockHeight <= 0) {
            blockHeight = 1
        }

        // Leftover pixels form an extra, smaller block at the end of each row/column
        this.remainderX = state1.width - (blockWidth * blockCountX)
        // Example: width 105 and 10 blocks give blockWidth 10 and remainderX 5, so there are 11
        // columns, the last 5 pixels wide.
        if (remainderX > 0) {
            blockCountX++
        }
        this.remainderY = state1.height - (blockHeight * blockCountY)
        if (remainderY > 0) {
            blockCountY++
        }

        this.stride = state1.width
        this.blockStep = blockWidth
        // Computed once, from state1's size; differs() compares blocks only when both grids share
        // that size.
        this.motionDetected = differs(state1, state2)
    }

    private fun differs(v1: PixelGrid, v2: PixelGrid): Boolean {
        var any = false

        if (v1.width != v2.width || v1.height != v2.height) {
            any = true
        } else {
            for (j in 0 until blockCountY) {
                for (k in 0 until blockCountX) {
                    val block1 = blockAverage(current.map, k, j)
                    val block2 = blockAverage(previous.map, k, j)

                    val diff = abs(block1 - block2)

                    // There is no early exit: every block is still averaged after the first hit.
                    if (diff > threshold) {
                        any = true
                    }
                }
            }
        }

        return any
    }

    // Average value of the block at column i and row i1
    private fun blockAverage(map: IntArray, i: Int, i1: Int): Int {
        var bH = this.blockHeight
        var bW = this.blockWidth

        var bHNext = bH
        var bWNext = bW

        // When the size does not divide evenly, the last row and column use the remainder instead
        // of the full block size.
        if (i1 == blockCountY - 1 && remainderY > 0) bHNext = remainderY
        if (i == blockCountX - 1 && remainderX > 0) bWNext = remainderX

        val offset1 = ((i1 * bH) * stride) + (i * blockStep)
        var offset2 = 0
        var sum = 0

        for (j in 0 until bHNext) {
            offset2 = stride * j
            for (k in 0 until bWNext) {
                sum += map[offset1 + offset2 + k]
            }
        }
        // Integer division, so the average is truncated.
        sum /= bWNext * bHNext
        return sum
    }
}
