// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// a plain layout placeholder for the focus marker; it draws nothing.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class FocusView : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
