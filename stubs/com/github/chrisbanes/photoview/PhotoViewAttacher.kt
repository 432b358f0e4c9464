// Small working replacement for the PhotoView library (not available here): displayRect is the
// drawable's rectangle mapped through the ImageView's image matrix and shifted by its padding,
// i.e. where the image is drawn inside the view (an empty RectF when there is no drawable).
// The drawable's bounds are used: ImageView sets them to the intrinsic size, or to the view's
// size when it stretches the drawable without a matrix (FIT_XY, no intrinsic size).
package com.github.chrisbanes.photoview

import android.graphics.RectF
import android.widget.ImageView

class PhotoViewAttacher(private val imageView: ImageView) {
    val displayRect: RectF
        get() {
            val drawable = imageView.drawable ?: return RectF()
            val rect = RectF(drawable.bounds)
            imageView.imageMatrix.mapRect(rect)
            rect.offset(imageView.paddingLeft.toFloat(), imageView.paddingTop.toFloat())
            return rect
        }
}
