/*
 * Animation step that finds the photoCount TextView on the scanner and fades it in with
 * FadeInAnimation, reusing the same PleaseAnim, whose duration becomes 200.
 */
package com.zenvaria.scanner

import android.widget.TextView

import com.github.florent37.kotlin.pleaseanimate.PleaseAnim

internal class PhotoCountAnimation(private val scanner: ZenvariaScanner) : (PleaseAnim) -> Unit {
    override fun invoke(anim: PleaseAnim) {
        val photoCount = scanner.findViewById<TextView>(R.id.photoCount)
        anim.animate(photoCount)
            .toBe(FadeInAnimation(anim))
    }
}
