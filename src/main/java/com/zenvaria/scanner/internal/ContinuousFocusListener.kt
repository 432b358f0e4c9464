/*
 * Callback for the camera's capability query. If the reported focus modes include
 * ContinuousFocusPicture, it sets the view's isCapturing to true. A null result, or no such mode,
 * leaves the flag unchanged.
 */
package com.zenvaria.scanner.internal

import com.zenvaria.scanner.view.CameraView

import io.fotoapparat.capability.Capabilities
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.result.WhenDoneListener

internal class ContinuousFocusListener(private val view: CameraView) :
    WhenDoneListener<Capabilities> {
    override fun whenDone(capabilities: Capabilities?) {
        if (capabilities != null) {
            for (mode in capabilities.focusModes) {
                if (mode == FocusMode.ContinuousFocusPicture) {
                    view.isCapturing = true
                    break
                }
            }
        }
    }
}
