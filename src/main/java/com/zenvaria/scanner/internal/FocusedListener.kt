/*
 * Focus callback that sets the view's isRecognising flag to true only when the result is Focused.
 * Any other result, or null, leaves it unchanged.
 */
package com.zenvaria.scanner.internal

import com.zenvaria.scanner.view.CameraView

import io.fotoapparat.result.FocusResult
import io.fotoapparat.result.WhenDoneListener

internal class FocusedListener(private val view: CameraView) :
    WhenDoneListener<FocusResult> {
    override fun whenDone(value: FocusResult?) {
        if (value == FocusResult.Focused) {
            view.isRecognising = true
        }
    }
}
