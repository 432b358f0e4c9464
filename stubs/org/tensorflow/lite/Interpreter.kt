// Stand-in for the TensorFlow Lite Interpreter (no JVM build of TFLite exists): it runs no model.
// A run reports no detections and leaves the outputs as they are, unless a caller has handed the
// outputs of the next run through Interpreter.setOutputsForNextRun; those are then copied into the
// output arrays (keys 0..3: locations, classes, scores, count).
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

/**
 * Any buffer is accepted here; TFLite rejects a buffer that holds no valid model.
 */
class Interpreter(@Suppress("UNUSED_PARAMETER") model: ByteBuffer, @Suppress("UNUSED_PARAMETER") options: Options) {

    class Options {
        /**
         * Ignored here; TFLite's Options passes the thread count to the interpreter.
         */
        fun setNumThreads(@Suppress("UNUSED_PARAMETER") numThreads: Int): Options = this

        fun setUseXNNPACK(@Suppress("UNUSED_PARAMETER") useXNNPACK: Boolean): Options = this
    }

    /**
     * Inputs are never read or checked here, unlike TFLite, which rejects an empty array.
     */
    fun runForMultipleInputsOutputs(@Suppress("UNUSED_PARAMETER") inputs: Array<Any>, outputs: MutableMap<Int, Any>) {
        val handed = nextOutputs.getAndSet(null) ?: return
        handed.forEachIndexed { index, value ->
            val target = outputs[index] ?: throw IllegalArgumentException("No output array for index $index")
            copyOutput(value, target)
        }
    }

    companion object {
        private val nextOutputs = AtomicReference<List<Any>?>(null)

        /** Hands the outputs that the next runForMultipleInputsOutputs (of any Interpreter) copies out. */
        @JvmStatic
        fun setOutputsForNextRun(
            locations: Array<Array<FloatArray>>,
            classes: Array<FloatArray>,
            scores: Array<FloatArray>,
            count: FloatArray
        ) {
            nextOutputs.set(listOf(locations, classes, scores, count))
        }

        /** Copies [source] into the same-shaped [target]; [source] may be shorter along any axis. */
        private fun copyOutput(source: Any, target: Any) {
            when {
                source is FloatArray && target is FloatArray -> {
                    require(source.size <= target.size) { "Output of ${source.size} values exceeds ${target.size}" }
                    source.copyInto(target)
                }
                source is Array<*> && target is Array<*> -> {
                    require(source.size <= target.size) { "Output of ${source.size} entries exceeds ${target.size}" }
                    source.forEachIndexed { i, s -> copyOutput(s!!, target[i]!!) }
                }
                else -> throw IllegalArgumentException("Output shape does not match")
            }
        }
    }
}
