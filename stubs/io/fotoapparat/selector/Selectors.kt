// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// selectors, each picking one value (or none) from the candidates a camera offers.
package io.fotoapparat.selector

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution
import kotlin.math.abs

typealias ResolutionSelector = Iterable<Resolution>.() -> Resolution?
typealias FocusModeSelector = Iterable<FocusMode>.() -> FocusMode?
typealias FlashSelector = Iterable<Flash>.() -> Flash?
typealias LensPositionSelector = Iterable<LensPosition>.() -> LensPosition?
typealias FpsRangeSelector = Iterable<FpsRange>.() -> FpsRange?

/** The first selector that picks something. */
fun <T> firstAvailable(vararg selectors: Iterable<T>.() -> T?): Iterable<T>.() -> T? = {
    selectors.asSequence().mapNotNull { it(this) }.firstOrNull()
}

private fun <T> single(value: T): Iterable<T>.() -> T? = { firstOrNull { it == value } }

fun highestResolution(): ResolutionSelector = { maxByOrNull { it.area } }

/** Applies [selector] to the resolutions whose width/height is within 1% of [aspectRatio]. */
fun aspectRatio(aspectRatio: Float, selector: ResolutionSelector): ResolutionSelector = {
    filter { abs(it.width.toDouble() / it.height - aspectRatio) <= 0.01 * aspectRatio }.selector()
}

fun wideRatio(selector: ResolutionSelector): ResolutionSelector = aspectRatio(16f / 9f, selector)

fun standardRatio(selector: ResolutionSelector): ResolutionSelector = aspectRatio(4f / 3f, selector)

fun back(): LensPositionSelector = single(LensPosition.Back)

fun continuousFocusPicture(): FocusModeSelector = single(FocusMode.ContinuousFocusPicture)

fun autoFocus(): FocusModeSelector = single(FocusMode.Auto)

fun fixed(): FocusModeSelector = single(FocusMode.Fixed)

fun highestFps(): FpsRangeSelector = { maxWithOrNull(compareBy<FpsRange> { it.max }.thenBy { it.min }) }

fun autoRedEye(): FlashSelector = single(Flash.AutoRedEye)

fun autoFlash(): FlashSelector = single(Flash.Auto)

fun off(): FlashSelector = single(Flash.Off)

fun torch(): FlashSelector = single(Flash.Torch)
