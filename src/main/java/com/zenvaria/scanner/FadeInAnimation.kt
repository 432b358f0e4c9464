/*
 * Expectation block that animates a view to full opacity and sets the passed PleaseAnim's duration
 * to 200.
 */
package com.zenvaria.scanner

import com.github.florent37.kotlin.pleaseanimate.PleaseAnim
import com.github.florent37.kotlin.pleaseanimate.core.Expectations

internal class FadeInAnimation(private val anim: PleaseAnim) : (Expectations) -> Unit {
    override fun invoke(expectations: Expectations) {
        expectations
            .alpha(1f)
        anim.duration = 200
    }
}
