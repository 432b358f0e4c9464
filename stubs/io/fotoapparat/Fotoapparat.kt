// Stand-in for the Fotoapparat camera library (not available here; there is no camera): it keeps
// the configuration it is given and delivers only what a caller hands it, synchronously on the
// caller's thread: preview frames through deliverPreviewFrame (passed to the frame processor while
// started) and a picture through setNextPicture (what the next takePicture gives; null if none).
// It reports no focus modes, and focus() answers UnableToFocus (there is no lens).
package io.fotoapparat

import android.content.Context
import io.fotoapparat.capability.Capabilities
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.FocusResult
import io.fotoapparat.result.PendingResult
import io.fotoapparat.result.PhotoResult

class Fotoapparat internal constructor(private val frameProcessor: FrameProcessor?) {
    @Volatile
    private var started = false

    @Volatile
    private var nextPicture: BitmapPhoto? = null

    /** The last configuration given; kept only, there is no camera to apply it to. */
    var configuration: UpdateConfiguration? = null
        private set

    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    fun getCapabilities(): PendingResult<Capabilities> = PendingResult(Capabilities(emptySet()))

    fun focus(): PendingResult<FocusResult> = PendingResult(FocusResult.UnableToFocus)

    fun takePicture(): PhotoResult {
        val photo = nextPicture
        nextPicture = null
        return PhotoResult(photo)
    }

    fun updateConfiguration(configuration: UpdateConfiguration) {
        this.configuration = configuration
    }

    /** Hands a preview frame to the frame processor; ignored while the camera is stopped. */
    fun deliverPreviewFrame(frame: Frame) {
        if (started) frameProcessor?.process(frame)
    }

    /** Hands the picture that the next takePicture() gives. */
    fun setNextPicture(photo: BitmapPhoto?) {
        nextPicture = photo
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = FotoapparatBuilder(context)
    }
}
