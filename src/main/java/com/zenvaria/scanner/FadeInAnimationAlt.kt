/*
 * Expectation block that brings a view to alpha 1 and sets the duration of the PleaseAnim it holds
 * to 200.
 */
package com.zenvaria.scanner

import com.github.florent37.kotlin.pleaseanimate.PleaseAnim
import com.github.florent37.kotlin.pleaseanimate.core.Expectations

internal class FadeInAnimationAlt(private val anim: PleaseAnim) : (Expectations) -> Unit {
    override fun invoke(expectations: Expectations) {
        expectations
            .alpha(1f)
        anim.duration = 200
    }
}
