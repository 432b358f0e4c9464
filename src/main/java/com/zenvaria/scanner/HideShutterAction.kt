/*
 * Runs after a PleaseAnim finishes. It looks up the LinearLayout with id shutter on the scanner
 * and sets it to View.INVISIBLE, which keeps its layout space.
 */
package com.zenvaria.scanner

import android.view.View
import android.widget.LinearLayout

import com.github.florent37.kotlin.pleaseanimate.PleaseAnim

internal class HideShutterAction(private val scanner: ZenvariaScanner) : (PleaseAnim) -> Unit {
    override fun invoke(anim: PleaseAnim) {
        val shutter = scanner.findViewById<LinearLayout>(R.id.shutter)
        shutter.visibility = View.INVISIBLE
    }
}
