// Stand-in for the Fotoapparat camera library (not available here; there is no camera): the
// builder. It keeps the frame processor; the camera settings are accepted and not applied, since
// there is no camera to apply them to.
@file:Suppress("UNUSED_PARAMETER")

package io.fotoapparat

import android.content.Context
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.FocusModeSelector
import io.fotoapparat.selector.FpsRangeSelector
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.ResolutionSelector
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

class FotoapparatBuilder internal constructor(context: Context) {
    private var frameProcessor: FrameProcessor? = null

    fun into(view: CameraView) = this

    fun focusView(view: FocusView) = this

    fun previewScaleType(type: ScaleType) = this

    fun previewResolution(selector: ResolutionSelector) = this

    fun photoResolution(selector: ResolutionSelector) = this

    fun lensPosition(selector: LensPositionSelector) = this

    fun focusMode(selector: FocusModeSelector) = this

    fun previewFpsRange(selector: FpsRangeSelector) = this

    fun flash(selector: FlashSelector) = this

    fun frameProcessor(processor: FrameProcessor) = apply { frameProcessor = processor }

    fun build() = Fotoapparat(frameProcessor)
}
