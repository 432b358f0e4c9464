// Small working replacement for KotlinPleaseAnimate (not available here): what one view should
// become (its alpha) and what to run when the animation ends.
package com.github.florent37.kotlin.pleaseanimate.core

import com.github.florent37.kotlin.pleaseanimate.PleaseAnim

class Expectations {
    internal var targetAlpha: Float? = null
    internal val endActions = mutableListOf<(PleaseAnim) -> Unit>()

    fun alpha(alpha: Float) {
        targetAlpha = alpha
    }

    fun visible() = alpha(1f)

    fun invisible() = alpha(0f)

    fun withEndAction(action: (PleaseAnim) -> Unit) {
        endActions.add(action)
    }
}
