/*
 * Writes an Image into a Parcel, rewinds the parcel and reads it back through Image.CREATOR. It
 * then checks every field, including the order of the bounds and the colour restored from its
 * ordinal.
 */
package com.zenvaria.scanner

import android.graphics.Point
import android.os.Parcel
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.`object`.ImageColor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageParcelTest {
    @Test
    fun everyParcelledFieldSurvivesARoundTrip() {
        val bounds = listOf(Point(1, 2), Point(30, 4), Point(35, 60), Point(5, 70))
        val parcel = Parcel.obtain()
        Image("/a/page.jpg", "/a/page-original.jpg", bounds, 400, 300, 90, ImageColor.BlackWhite).writeToParcel(parcel, 0)
        // Without rewinding to position 0, the read would start after the written data instead of
        // at its first value.
        parcel.setDataPosition(0)
        val copy = Image.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        assertEquals("/a/page.jpg", copy.location)
        assertEquals("/a/page-original.jpg", copy.originalLocation)
        assertEquals(bounds, copy.boundList)
        assertEquals(listOf(400, 300, 90), listOf(copy.originalWidth, copy.originalHeight, copy.originalRotation))
        assertEquals(ImageColor.BlackWhite, copy.color)
    }
}
