/*
 * Expectation block that makes a view invisible, sets the held PleaseAnim's duration to 200 and,
 * once the animation ends, hides the scanner's shutter through HideShutterAction.
 */
package com.zenvaria.scanner

import com.github.florent37.kotlin.pleaseanimate.PleaseAnim
import com.github.florent37.kotlin.pleaseanimate.core.Expectations

internal class FadeOutAction(private val anim: PleaseAnim, private val scanner: ZenvariaScanner) : (Expectations) -> Unit {
    override fun invoke(expectations: Expectations) {
        expectations
            .invisible()
        anim.duration = 200
        expectations
            .withEndAction(HideShutterAction(scanner))
    }
}
