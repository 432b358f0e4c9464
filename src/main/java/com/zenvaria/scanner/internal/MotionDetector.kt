package com.zenvaria.scanner.internal

internal class MotionDetector {
    companion object {
        /**
         * Kept in the companion, so every MotionDetector instance shares one previous frame.
         */
        private var previousData: IntArray? = null
        private var previousWidth: Int = 0
        private var previousHeight: Int = 0
        private var previousState: PixelGrid? = null
    }

    var threshold: Int = 20

    // Returns true when the frame size changed or its blocks differ from the previous frame.
    fun detectMotion(data: IntArray, width: Int, height: Int): Boolean {
        var motion = false

        // Cloned so that later changes the caller makes to data cannot alter the stored frame.
        val clonedData = data.clone()
        if (previousData == null) {
            previousData = clonedData
            previousWidth = width
            previousHeight = height
        }
        val previous = previousData

        if (previous != null) {
            when {
                data.size != previous.size
                        || previousWidth != width
                        || previousHeight != height -> {
                    // A changed frame size counts as motion without any block comparison, and the
                    // grid of the old size is dropped, so the next frames start a new baseline.
                    motion = true
                    previousState = null
                }

                else -> {
                    // The first same-size frame only builds the baseline grid and reports no
                    // motion.
                    if (previousState == null) {
                        previousState = PixelGrid(previous, previousWidth, previousHeight)
                    } else {
                        val state = PixelGrid(data, width, height)
                        // 10x10 blocks; a block whose average differs by more than threshold, 20,
                        // counts as motion.
                        val analyzer = BlockMotionAnalyzer(
                            state,
                            previousState!!, 10, 10, threshold)
                        motion = analyzer.motionDetected

                        previousState = state
                    }
                }
            }
        }

        previousData = clonedData
        previousWidth = width
        previousHeight = height

        return motion
    }
}
