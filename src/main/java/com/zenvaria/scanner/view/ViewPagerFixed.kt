/*
 * Overrides both touch entry points: while lockSwipe is true, neither intercepts nor consumes
 * touches, and both return false so child views get the events. Otherwise the ViewPager pages as
 * usual.
 */
package com.zenvaria.scanner.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that does not swipe while lockSwipe is set (the review screen's crop mode).
 */
class ViewPagerFixed : ViewPager {
    var lockSwipe = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return !lockSwipe && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return !lockSwipe && super.onInterceptTouchEvent(event)
    }
}
