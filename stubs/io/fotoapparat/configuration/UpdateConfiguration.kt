// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// a change of settings for a running camera (only the flash is used).
package io.fotoapparat.configuration

import io.fotoapparat.selector.FlashSelector

class UpdateConfiguration private constructor(val flashMode: FlashSelector?) {

    /**
     * Only flash; the library's builder also sets focus and fps.
     */
    class Builder {
        private var flashMode: FlashSelector? = null

        fun flash(selector: FlashSelector): Builder {
            flashMode = selector
            return this
        }

        fun build() = UpdateConfiguration(flashMode)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
