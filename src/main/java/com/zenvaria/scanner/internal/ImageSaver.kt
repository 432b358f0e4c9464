/*
 * Writes bitmaps as JPEG files and picks unused output paths. saveBitmap can shrink the bitmap to
 * fit a maximum size while keeping its aspect ratio. It encodes the image into memory and then
 * copies the bytes to the target file. buildOutputPath creates the directory, fills the filename
 * placeholders and appends a counter until the path is free.
 */
package com.zenvaria.scanner.internal

import android.graphics.Bitmap

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

internal object ImageSaver {
    val instance = this

    fun saveBitmap(
        bitmap: Bitmap,
        outputPath: String,
        maxWidth: Int,
        maxHeight: Int,
        qualityInt: Int
    ): File {
        val dst = File(outputPath)

        var bitmap = bitmap
        var quality = qualityInt

        // Quality outside 0..100 falls back to 100 rather than being clamped, so -5 becomes 100,
        // not 0.
        if (quality < 0 || quality > 100) {
            quality = 100
        }

        // Passing -1 for either limit skips resizing entirely. A bitmap already within both limits
        // is also kept as is.
        if (maxWidth != -1 && maxHeight != -1) {
            val bWidth = bitmap.width
            val bHeight = bitmap.height

            if (maxWidth < bWidth || maxHeight < bHeight) {
                var imgWidth = bWidth
                var imgHeight = bHeight
                // Width is fitted first, then height, keeping the ratio. For example, 4000x3000
                // into 2000x2000 gives 2000x1500, and 1000x3000 gives 666x2000 through integer
                // division.
                if (imgWidth > maxWidth) {
                    imgHeight = imgHeight * maxWidth / imgWidth
                    if (imgHeight < 1) {
                        imgHeight = 1
                    }
                    imgWidth = maxWidth
                }
                if (imgHeight > maxHeight) {
                    imgWidth = imgWidth * maxHeight / imgHeight
                    if (imgWidth < 1) {
                        imgWidth = 1
                    }
                    imgHeight = maxHeight
                }

                var widthScale = 1.0f
                var heightScale = 1.0f

                // The scale factors only serve to rebuild a side that ended at 0 from the other
                // side's ratio, adding 0.7 before truncation.
                if (imgWidth != 0) {
                    widthScale = bWidth.toFloat() / imgWidth.toFloat()
                    heightScale = if (imgHeight != 0) {
                        bHeight.toFloat() / imgHeight.toFloat()
                    } else {
                        widthScale
                    }
                } else {
                    if (imgHeight != 0) {
                        heightScale = bHeight.toFloat() / imgHeight.toFloat()
                        widthScale = heightScale
                    }
                }
                if (imgWidth == 0) imgWidth = (bWidth / widthScale + 0.7).toInt()
                if (imgHeight == 0) imgHeight = (bHeight / heightScale + 0.7).toInt()

                if (imgWidth != bWidth || imgHeight != bHeight) {
                    val resizedBitmap = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, false)
                    // The caller's bitmap is recycled once a scaled copy is made, so the caller
                    // must not use it after this call.
                    bitmap.recycle()
                    bitmap = resizedBitmap
                }
            }
        }

        val encoded: ByteArrayOutputStream =
            ByteArrayOutputStream()
        // The JPEG is encoded fully into memory first; the file is opened only afterwards.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, encoded)

        val buffer = encoded.toByteArray()
        val inBuffer = ByteArrayInputStream(buffer)

        // Write failures are logged and thrown to the caller; dst is returned only once written.
        try {
            // use closes the file stream on both success and error. The copy runs in 1024-byte
            // chunks.
            FileOutputStream(dst).use { output ->
                val buff = ByteArray(1024)
                var len: Int

                while ((inBuffer.read(buff).also { len = it }) != -1) {
                    output.write(buff, 0, len)
                }

                output.flush()
            }
        } catch (fex: FileNotFoundException) {
            fex.printStackTrace()
            throw fex
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw ex
        } finally {
            try {
                inBuffer.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return dst
    }

    fun buildOutputPath(
        imagePath: String,
        imageFilename: String,
        randomUUID: String,
        dateTime: String,
        suffix: String
    ): String {
        val directory = File(imagePath)
        var formattedFilename = imageFilename

        // Creates imagePath and any missing parent folders before candidate paths are checked.
        directory.mkdirs()
        // Each placeholder is replaced at every occurrence. A filename without placeholders is
        // used unchanged.
        formattedFilename = formattedFilename.replace("%randomUUID%", randomUUID)
        formattedFilename = formattedFilename.replace("%dateTime%", dateTime)

        var i = 0
        var imageOutputPath: String

        // Append a counter until the path does not exist yet
        do {
            // Example: filename "scan" with suffix "_a" gives scan_a.jpg, then scan-1_a.jpg, then
            // scan-2_a.jpg. The counter goes before the suffix.
            imageOutputPath = (
                    imagePath + "/" +
                            formattedFilename +
                            (if (i > 0) "-$i" else "") +
                            suffix + ".jpg"
                    )

            i++
        } while (File(imageOutputPath).exists())

        return imageOutputPath
    }
}
