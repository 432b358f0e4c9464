package com.zenvaria.scanner.internal

import android.graphics.Point
import com.zenvaria.scanner.`object`.ImageColor
import io.fotoapparat.result.BitmapPhoto
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The scan processor is used for cropping, rotating, filtering and saving image
 * Basically all the advanced image operations are handled here
 *
 * The only thing it does not do, is creating the original bitmap
 */
class ScanProcessor {
    /**
     * Crop, Save and Emit a BitmapPhoto
     *
     * @param bitmapPhoto The bitmapPhoto to process
     * @param bounds The corners of the crop area
     * @param previewWidth The width of the scanner preview
     * @param imagePath The path to where the image should be saved
     * @param imageColor The crop color
     * @param outputWidth The max output width
     * @param outputHeight The max output height
     * @param imageQuality The output image quality
     */
    private fun processAndEmit(bitmapPhoto: BitmapPhoto, bounds: List<Point>, previewWidth: Double, imagePath: String, imageFileName: String, imageColor: ImageColor, outputWidth: Int, outputHeight: Int, imageQuality: Int, emitter: SingleEmitter<ScanOutput>) {
        // Each call constructs a new cropper, which runs its library load again.
        val cropper = PerspectiveCropper()
        // Zero means only the document rotation from the photo is applied.
        val requestedRotation = 0

        // Get input bitmap
        val originalBitmap = bitmapPhoto.bitmap
        val originalWidth = originalBitmap.width
        val originalHeight = originalBitmap.height

        // Rotation of the document in the photo
        val documentRotation = bitmapPhoto.rotationDegrees

        // Correct resolution to the bitmap
        val correctedBounds = bounds.toMutableList()
        // Bounds arrive in preview pixels. A single width-based ratio serves both axes, which
        // requires the preview and the bitmap to share an aspect ratio. A 3000-wide bitmap and a
        // 1000-wide preview give 3.0, mapping (120,50) to (360,150).
        val bitmapPreviewRatio = originalWidth / previewWidth

        for (i in bounds.indices) {
            val point = bounds[i]
            correctedBounds[i] = Point((point.x.toDouble() * bitmapPreviewRatio).toInt(), (point.y.toDouble() * bitmapPreviewRatio).toInt())
        }

        // Generate filenames
        val currentDate: String = SimpleDateFormat(SAFE_FILE_FORMAT, Locale.getDefault()).format(Date())
        // The date has one-second resolution, so the UUID keeps names from colliding.
        val uuid = UUID.randomUUID().toString()

        // Get the corrected bitmap
        val originalLocation: String = ImageSaver.instance.buildOutputPath(imagePath, imageFileName, uuid, currentDate, "-original")
        // Both files share the UUID and date; only the suffix tells them apart.
        val imageLocation: String = ImageSaver.instance.buildOutputPath(imagePath, imageFileName, uuid, currentDate, "")


        val croppedBitmap = cropper.cropAndRotate(originalBitmap, documentRotation, correctedBounds, imageColor, requestedRotation)
        ImageSaver.instance.saveBitmap(croppedBitmap, imageLocation, outputWidth, outputHeight, imageQuality)

        // Save the original image
        val noFilterColor = ImageColor.Original
        // Full-frame bounds make the perspective warp a plain copy, so this output is only rotated
        // and colour-converted.
        val originalBounds = mutableListOf(
                Point(0, 0),
                Point(originalWidth, 0),
                Point(originalWidth, originalHeight),
                Point(0, originalHeight)
        )
        val originalCroppedBitmap = cropper.cropAndRotate(originalBitmap, documentRotation, originalBounds, noFilterColor, requestedRotation)
        ImageSaver.instance.saveBitmap(originalCroppedBitmap, originalLocation, -1, -1, -1)

        // Memory cleanup
        originalCroppedBitmap.recycle()
        croppedBitmap.recycle()
        // The caller's bitmapPhoto.bitmap is unusable after this.
        originalBitmap.recycle()

        // Scan complete
        emitter.onSuccess(ScanOutput(imageLocation, originalLocation, correctedBounds, originalWidth, originalHeight, documentRotation, imageColor))
    }

    companion object {
        /**
         * Shared instance; the class holds no state, so concurrent calls do not interfere.
         */
        val instance: ScanProcessor = ScanProcessor()

        // This is the time format used in filenames; it holds no colons, which FAT storage refuses
        const val SAFE_FILE_FORMAT = "dd-MM-yyyy-HH-mm-ss"
    }

    /**
     * Work runs on a fresh thread and the result arrives on the main thread. The returned observer
     * can be disposed to drop the result.
     */
    fun process(bounds: List<Point>, previewWidth: Double, bitmapPhoto: BitmapPhoto, imagePath: String, imageFilename: String, color: ImageColor, outputWidth: Int, outputHeight: Int, imageQuality: Int, observer: DisposableSingleObserver<ScanOutput>): DisposableSingleObserver<*> {
        // RxJava routes any exception thrown inside create to the observer's onError.
        return Single.create<ScanOutput> { emitter ->
            processAndEmit(bitmapPhoto, bounds, previewWidth, imagePath, imageFilename, color, outputWidth, outputHeight, imageQuality, emitter)
        }.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer)
    }
}
