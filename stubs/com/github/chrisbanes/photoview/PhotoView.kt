// Small working replacement for the PhotoView library (not available here): an ImageView with a
// zoomable flag (no gesture zoom is done) and an attacher that reports where the image is drawn.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView : AppCompatImageView {
    val attacher = PhotoViewAttacher(this)

    var isZoomable: Boolean = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
