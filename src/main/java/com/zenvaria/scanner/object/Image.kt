/*
 * Holds one scanned image: the path of its working file and of its original, a list of boundary
 * points, the original size and rotation, and a colour mode. It can be passed between Android
 * components as a Parcelable. writeToParcel writes the fields and the private Parcel constructor
 * reads them back in the same order. CREATOR is how Android rebuilds the object.
 */
package com.zenvaria.scanner.`object`

import android.graphics.Point
import android.os.Parcel
import android.os.Parcelable
import java.io.File

class Image : Parcelable {

    lateinit var location: String
    lateinit var originalLocation: String
    lateinit var boundList: List<Point>
    var originalWidth = 0
    var originalHeight = 0
    var originalRotation = 0
    var afterRotation = 0
    lateinit var color: ImageColor
    var isInEdit = false

    constructor(location: String, originalLocation: String, boundList: List<Point>, originalWidth: Int, originalHeight: Int, originalRotation: Int,
                color: ImageColor) {
        this.location = location
        this.originalLocation = originalLocation
        this.boundList = boundList
        this.originalWidth = originalWidth
        this.originalHeight = originalHeight
        this.originalRotation = originalRotation
        this.color = color
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other or every later field is misread.
     */
    private constructor(parcel: Parcel) {
        location = parcel.readString().toString()
        originalLocation = parcel.readString().toString()
        val points = ArrayList<Point>()
        parcel.readList(points, Point::class.java.classLoader)
        boundList = points
        originalWidth = parcel.readInt()
        originalHeight = parcel.readInt()
        originalRotation = parcel.readInt()
        // Colour travels as its enum ordinal, so reordering ImageColor constants changes how
        // parcelled images decode, and an ordinal past the end throws.
        color = ImageColor.values()[parcel.readInt()]
    }

    val file: File get() {
        return File(location)
    }

    val filePath: String get() {
        return "file://" + location
    }
    
    val originalFilePath: String get() {
        return "file://" + originalLocation
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(location)
        dest.writeString(originalLocation)
        dest.writeList(boundList)
        dest.writeInt(originalWidth)
        dest.writeInt(originalHeight)
        dest.writeInt(originalRotation)
        dest.writeInt(color.ordinal)
    }

    companion object {
        @JvmField val CREATOR = ImageCreator()
    }

    class ImageCreator : Parcelable.Creator<Image> {
        override fun createFromParcel(parcel: Parcel) = Image(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Image>(size)
    }
}
