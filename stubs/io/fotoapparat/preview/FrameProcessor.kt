// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// receives the preview frames.
package io.fotoapparat.preview

interface FrameProcessor {
    fun process(frame: Frame)
}
