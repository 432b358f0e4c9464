/*
 * A single callback with no arguments; it carries no detail about the motion.
 */
package com.zenvaria.scanner.internal

/**
 * Told by CameraView when the camera moves too much while a document is detected.
 */
interface MotionDetectorCallback {
    fun onFinished()
}
