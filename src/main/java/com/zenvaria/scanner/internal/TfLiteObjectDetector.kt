package com.zenvaria.scanner.internal

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Trace
import android.util.Size
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import kotlin.io.use
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.metadata.MetadataExtractor

/**
 * An object detector using a TFLITE model. This class is responsible for performing object
 * detection using the TensorFlow Lite model. This class is also responsible for processing
 * the detection results and returning a [DetectionResult].
 *
 */
class TfLiteObjectDetector : ScannerEngine {

    // Config values.
    private lateinit var intValues: IntArray

    private var inputSize = 0

    // Pre-allocated buffers.
    private lateinit var tfLite: Interpreter
    private val labels: MutableList<String> = ArrayList()
    private lateinit var imgData: ByteBuffer
    private lateinit var outputLocations: Array<Array<FloatArray>>
    private lateinit var outputClasses: Array<FloatArray>
    private lateinit var outputScores: Array<FloatArray>
    private lateinit var numDetections: FloatArray
    private lateinit var croppedBitmap: Bitmap
    private lateinit var rgbBytes: IntArray

    private var isQuantized: Boolean = false // Whether the model is quantized.
    private var imageMean: Float = 127.5f
    private var imageStd: Float = 127.5f
    private var threshold: Float = 0.5f
    private var enabled: Boolean = true
    private var padding: Size = Size(0, 0)

    /**
     * Points are built in detect as corners in inputSize-square pixels, clockwise from top-left.
     */
    data class Recognition(
        /**
         * A unique identifier for what has been recognized. Specific to the class, not the instance of
         * the object.
         */
        val id: String,

        /** Display name for the recognition.  */
        val title: String,

        /**
         * A sortable score for how good the recognition is relative to others. Higher should be better.
         */
        val confidence: Float,
        /** Optional location within the source image for the location of the recognized object.  */
        val location: RectF?,

        val points: List<Point>
    ) {

        /**
         * Transforms points such as be relative to the whole image size not the fed in image size
         * @param transformRotation rotation of the original image
         * @param originalWidth image width
         * @param originalHeight image height
         * @return List of transformed points
         */
        fun transformPoints(
            targetSize: Int,
            transformRotation: Int,
            originalWidth: Int,
            originalHeight: Int
        ): List<Point> {
            // Maps square model coordinates back to the frame, undoing the 90-degree rotation in
            // detect: model y becomes frame x, and x is flipped into frame y. With targetSize 320
            // and a 640x480 frame, (320, 0) maps to (0, 0) and (0, 0) maps to (0, 480).
            val finalPoints: MutableList<Point> = java.util.ArrayList()
            // Any multiple of 90, including 0, swaps the dimensions, so rotWidth is the frame
            // height; other rotations keep them.
            val rotWidth =
                if (transformRotation % 90 == 0) originalHeight.toDouble() else originalWidth.toDouble()
            val rotHeight =
                if (transformRotation % 90 == 0) originalWidth.toDouble() else originalHeight.toDouble()
            for (i in points.indices) {
                val posX =
                    (points[i].y.toDouble() / targetSize.toDouble() * rotHeight).toInt()
                val posY =
                    ((1.toDouble() - points[i].x.toDouble() / targetSize.toDouble()) * rotWidth).toInt()
                finalPoints.add(Point(posX, posY))
            }
            return CornerSorter().orderCorners(finalPoints)
        }

        /**
         * Same function as before, but also takes into account the zoom.
         * @return list of corners
         */
        fun transformPointsScaled(
            targetSize: Int,
            frameWidth: Int,
            frameHeight: Int,
            transformRotation: Int,
            originalWidth: Int,
            originalHeight: Int
        ): MutableList<Point> {
            val finalPoints: MutableList<Point> = java.util.ArrayList()
            val rotWidth =
                if (transformRotation % 90 == 0) originalHeight.toDouble() else originalWidth.toDouble()
            val rotHeight =
                if (transformRotation % 90 == 0) originalWidth.toDouble() else originalHeight.toDouble()
            // Fill scale: the larger ratio makes the frame cover the whole preview and crops the
            // overflowing axis. A 640x480 frame at rotation 90 gives rotWidth 480 and rotHeight
            // 640; in a 1080x1920 preview the ratios are 2.25 and 3, so 3 wins.
            val scaleFactor = (frameWidth / rotWidth).coerceAtLeast(frameHeight / rotHeight)

            // Overflow per side; in the example offsetY is 0 and offsetX is (1440 - 1080) / 2 =
            // 180.
            val offsetY = (rotHeight * scaleFactor - frameHeight) / 2f
            val offsetX = (rotWidth * scaleFactor - frameWidth) / 2f
            for (i in points.indices) {
                // Unlike transformPoints, no rotation is undone here; points scale straight onto
                // the preview frame.
                val posX = (points[i].x.toDouble() / targetSize.toDouble() * frameWidth).toInt()
                val posY = (points[i].y.toDouble() / targetSize.toDouble() * frameHeight).toInt()
                finalPoints.add(Point(posX, posY))
            }
            // Sorting must come before the shift below, because the shift direction is chosen by
            // index.
            val orderedPoints = CornerSorter().orderCorners(finalPoints).toMutableList()

            /* Move each corner outward by half of the offset caused by the preview's zoom. */
            for (i in orderedPoints.indices) {
                val point = orderedPoints[i]
                val posX: Int
                val posY: Int
                // Index 0 moves left and up, 1 right and up, 2 right and down, 3 left and down,
                // each by half the offset (90 px in the example); further points stay put.
                when (i) {
                    0 -> {
                        posX = point.x - (offsetX / 2.0f).toInt()
                        posY = point.y - (offsetY / 2.0f).toInt()
                    }

                    1 -> {
                        posX = point.x + (offsetX / 2.0f).toInt()
                        posY = point.y - (offsetY / 2.0f).toInt()
                    }

                    2 -> {
                        posX = point.x + (offsetX / 2.0f).toInt()
                        posY = point.y + (offsetY / 2.0f).toInt()
                    }

                    3 -> {
                        posX = point.x - (offsetX / 2.0f).toInt()
                        posY = point.y + (offsetY / 2.0f).toInt()
                    }

                    else -> {
                        posX = point.x
                        posY = point.y
                    }
                }
                orderedPoints[i] = Point(posX, posY)
            }
            return orderedPoints
        }
    }

    /**
     * Loads object detection model into memory.
     *
     * @param context the context whose assets hold the model.
     * @param modelFilename the model filename.
     * @param labelFilename the model label file.
     * @param inputSize the size of the input image.
     * @param imageMean the mean of the input image.
     * @param imageStd the standard deviation of the input image.
     * @param isQuantized whether the model is quantized or using floating point weights.
     * @param threshold the threshold for confidence.
     * @return an [ScannerEngine] instance.
     */
    @Throws(IOException::class)
    fun load(
        context: Context, modelFilename: String,
        labelFilename: String,
        inputSize: Int,
        imageMean: Float,
        imageStd: Float,
        isQuantized: Boolean,
        threshold: Float
    ): ScannerEngine {
        // Callers pass base names; the extensions are appended here.
        val modelFile = "$modelFilename.tflite"
        val labelFile = "$labelFilename.txt"
        croppedBitmap = Bitmap.createBitmap(inputSize, inputSize, Bitmap.Config.ARGB_8888)
        val assetManager = context.assets
        // The model is memory-mapped from the asset, so it must be stored uncompressed for openFd
        // to succeed.
        val assetFileDescriptor: AssetFileDescriptor = assetManager.openFd(modelFile)
        val fileInputStream = FileInputStream(assetFileDescriptor.fileDescriptor)
        val fileChannel: FileChannel = fileInputStream.channel
        val startOffset: Long = assetFileDescriptor.startOffset
        val declaredLength: Long = assetFileDescriptor.declaredLength
        val buffer: ByteBuffer =
            fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        // The mapping stays valid once the file is closed.
        fileInputStream.close()
        assetFileDescriptor.close()
        val extractor = MetadataExtractor(buffer)
        // Labels come from the file packed in the model's metadata, one class per line, indexed by
        // class id. They are appended to labels, which load never clears.
        BufferedReader(
            InputStreamReader(
                extractor.getAssociatedFile(labelFile), Charset.defaultCharset()
            )
        ).use { reader -> reader.readLines().forEach { labels.add(it) } }
        this.inputSize = inputSize
        // Interpreter failures surface as RuntimeException, not as the declared IOException.
        try {
            val options = Interpreter.Options()
            options.setNumThreads(4)
            options.setUseXNNPACK(true)
            tfLite = Interpreter(buffer, options)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
        this.isQuantized = isQuantized
        // Pre-allocate buffers.
        val numBytesPerChannel: Int = if (isQuantized) {
            1 // Quantized
        } else {
            4 // Floating point
        }
        // One inputSize x inputSize RGB image; with inputSize 320 that is 307,200 bytes quantized
        // or 1,228,800 as floats.
        imgData = ByteBuffer.allocateDirect(1 * this.inputSize * this.inputSize * 3 * numBytesPerChannel)
        // Native order so putFloat writes floats in the layout the interpreter reads.
        imgData.order(ByteOrder.nativeOrder())
        intValues = IntArray(this.inputSize * this.inputSize)
        // Room for at most 10 detections, each a box of 4 values; detect caps its loop at this
        // count.
        outputLocations = Array(1) { Array(10) { FloatArray(4) } }
        outputClasses = Array(1) { FloatArray(10) }
        outputScores = Array(1) { FloatArray(10) }
        numDetections = FloatArray(1)
        this.imageMean = imageMean
        this.imageStd = imageStd
        this.threshold = threshold
        return this
    }

    override fun detect(
        frame: ImageFrame,
        previewWidth: Int,
        previewHeight: Int
    ): DetectionResult {
        val width = frame.width
        val height = frame.height
        // Reallocated each frame, so frames of any size are accepted.
        rgbBytes = IntArray(width * height)
        val matrix = Matrix()
        // Maps the frame onto the square input: center at the origin, rotate 90 degrees, stretch
        // each axis to inputSize, then move to the square's center. With inputSize 320, a 640x480
        // frame becomes 480x640 and is scaled by 320/480 and 320/640, so the aspect ratio is not
        // kept.
        matrix.postTranslate(-width / 2.0f, -height / 2.0f)
        val transformRotation = 90

        matrix.postRotate(transformRotation.toFloat())

        val swapDimensions = Math.abs(transformRotation) % 180 == 90

        val finalWidth = if (swapDimensions) height else width
        val finalHeight = if (swapDimensions) width else height
        if (finalWidth != inputSize || finalHeight != inputSize) {
            val scaleHeight = inputSize / finalHeight.toFloat()
            val scaleWidth = inputSize / finalWidth.toFloat()
            matrix.postScale(scaleWidth, scaleHeight)
        }

        matrix.postTranslate(inputSize / 2.0f, inputSize / 2.0f)
        val convertedBitmap: Bitmap =
            Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)

        // Expects NV21 data of at least width * height * 3 / 2 bytes; a null buffer throws.
        val nv21 = frame.data!!

        // NV21 to ARGB conversion: the Y plane is followed by interleaved V/U pairs.
        val pixelCount = width * height
        var newPixel = 0
        for (i in 0 until height) {
            // The chroma plane starts after the pixelCount luma bytes; one chroma row serves two
            // pixel rows.
            var uvp = pixelCount + (i shr 1) * width
            var u = 0
            var v = 0
            for (j in 0 until width) {
                val y1 = nv21[newPixel].toInt() and 0xff

                // Each V/U pair covers two horizontal pixels, so it is read only on even columns.
                if ((j and 1) == 0) {
                    v = nv21[uvp++].toInt() and 0xff
                    u = nv21[uvp++].toInt() and 0xff
                }

                var y = y1 - 16
                if (y < 0) y = 0

                // Fixed-point BT.601 conversion with coefficients scaled by 1024 (1.164 becomes
                // 1192).
                val scaledY = y * 1192
                var r = scaledY + (v - 128) * 1634
                var g = scaledY - (v - 128) * 833 - (u - 128) * 400
                var b = scaledY + (u - 128) * 2066

                // Clamp to 18 bits, an 8-bit color shifted left by 10, before packing.
                if (r > 262143) r = 262143 else if (r < 0) r = 0
                if (g > 262143) g = 262143 else if (g < 0) g = 0
                if (b > 262143) b = 262143 else if (b < 0) b = 0

                // Takes the top 8 of the 18 bits of each channel into the R, G and B bytes, with
                // alpha fixed at 0xFF.
                rgbBytes[newPixel++] = (-0x1000000 or (r shl 6 and 0xff0000).toInt() or (g shr 2 and 0xff00).toInt() or (b shr 10 and 0xff).toInt())
            }
        }
        convertedBitmap.setPixels(rgbBytes, 0, width, 0, 0, width, convertedBitmap.height)
        val canvas = Canvas(croppedBitmap)
        // The matrix covers the whole square, so each frame overwrites all of croppedBitmap.
        canvas.drawBitmap(convertedBitmap, matrix, null)
        Trace.beginSection("recognizeImage")

        Trace.beginSection("preprocessBitmap")
        croppedBitmap.getPixels(
            intValues, 0, croppedBitmap.width, 0, 0, croppedBitmap.width, croppedBitmap.height
        )
        imgData.rewind()
        // Row-major RGB, 3 values per pixel, matching the buffer size set in load.
        for (i in 0 until inputSize) {
            for (j in 0 until inputSize) {
                val pixelValue = intValues[i * inputSize + j]
                if (isQuantized) {
                    // Quantized model
                    imgData.put((pixelValue shr 16 and 0xFF).toByte())
                    imgData.put((pixelValue shr 8 and 0xFF).toByte())
                    imgData.put((pixelValue and 0xFF).toByte())
                } else { // Float model
                    // With mean and std of 127.5, 0 maps to -1 and 255 to 1.
                    imgData.putFloat(((pixelValue shr 16 and 0xFF) - imageMean) / imageStd)
                    imgData.putFloat(((pixelValue shr 8 and 0xFF) - imageMean) / imageStd)
                    imgData.putFloat(((pixelValue and 0xFF) - imageMean) / imageStd)
                }
            }
        }
        Trace.endSection() // preprocessBitmap

        // Copy the input data into TensorFlow.
        Trace.beginSection("feed")
        // New output arrays each run; their keys in outputMap must match the model's output tensor
        // order.
        outputLocations = Array(1) { Array(10) { FloatArray(4) } }
        outputClasses = Array(1) { FloatArray(10) }
        outputScores = Array(1) { FloatArray(10) }
        numDetections = FloatArray(1)

        val inputArray = arrayOf<Any>(imgData)
        val outputMap: MutableMap<Int, Any> = HashMap()
        outputMap[0] = outputLocations
        outputMap[1] = outputClasses
        outputMap[2] = outputScores
        outputMap[3] = numDetections
        Trace.endSection()

        // Run the inference call.
        Trace.beginSection("run")
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap)
        Trace.endSection()

        // Show the best detections.
        // after scaling them back to the input size.

        // The number of detections reported by the model is used, capped at 10.
        val recognitions = ArrayList<Recognition>(
            10.coerceAtMost(numDetections[0].toInt())
        )
        // Boxes arrive normalized as top, left, bottom, right and are reordered into RectF's left,
        // top, right, bottom in inputSize pixels.
        for (i in 0 until 10.coerceAtMost(numDetections[0].toInt())) {
            val detection: RectF = RectF(
                outputLocations[0][i][1] * inputSize,
                outputLocations[0][i][0] * inputSize,
                outputLocations[0][i][3] * inputSize,
                outputLocations[0][i][2] * inputSize
            )
            val boundingBoxRect = Rect(
                detection.left.toInt(),
                detection.top.toInt(),
                detection.right.toInt(),
                detection.bottom.toInt()
            )
            // Corners run clockwise from top-left.
            val points: MutableList<Point> = java.util.ArrayList()
            points.add(Point(boundingBoxRect.left, boundingBoxRect.top))
            points.add(Point(boundingBoxRect.right, boundingBoxRect.top))
            points.add(Point(boundingBoxRect.right, boundingBoxRect.bottom))
            points.add(Point(boundingBoxRect.left, boundingBoxRect.bottom))

            // The class id is truncated to an index into labels and must be within its size.
            recognitions.add(
                Recognition(
                    "" + i,
                    labels[outputClasses[0][i].toInt()],
                    outputScores[0][i],
                    detection,
                    points
                )
            )
        }
        Trace.endSection() // "recognizeImage"
        // Sized for all recognitions; slots from counter onward stay null.
        val detectedCorners: Array<Recognition?> = arrayOfNulls(recognitions.size)

        var counter = 0
        // Model order is kept, so the first detection at or above threshold is the one used below.
        for ((id, title, confidence, location, points) in recognitions) {
            if (confidence >= threshold) {
                detectedCorners[counter++] = Recognition(
                    id, title, confidence, location, points
                )
            }
        }
        // Falls back to the full input square when nothing passes the threshold or detecting is
        // off.
        return if (counter == 0 || !enabled) {
            val points: MutableList<Point> = java.util.ArrayList()
            points.add(Point(0, 0))
            points.add(Point(inputSize, 0))
            points.add(Point(inputSize, inputSize))
            points.add(Point(0, inputSize))
            val recognition = Recognition("-1", "Fallback", confidence = 0.0f, location = null, points = points)
            DocumentResult(
                recognition.transformPoints(
                    inputSize,
                    frame.rotation,
                    frame.width,
                    frame.height
                ), recognition.transformPointsScaled(
                    inputSize,
                    previewWidth,
                    previewHeight,
                    frame.rotation,
                    frame.width,
                    frame.height
                ), frame
            )
        } else {
            // Non-null because counter is above zero.
            val transformedPoints = detectedCorners.first()!!.transformPoints(
                inputSize,
                frame.rotation,
                frame.width,
                frame.height
            )
            val transformedPointsScaled = detectedCorners.first()!!.transformPointsScaled(
                inputSize,
                previewWidth,
                previewHeight,
                frame.rotation,
                frame.width,
                frame.height
            )

            // Ratio of the document size to the preview size; the result counts as wide
            // when the larger of both ratios exceeds 0.65.
            val documentWidth = transformedPointsScaled[1].x - transformedPointsScaled[0].x
            val documentHeight = transformedPointsScaled[3].y - transformedPointsScaled[0].y
            // A document 800 px wide in a 1080 px preview gives 0.74, so it counts as wide.
            val isWide =
                org.opencv.core.Size(documentWidth / previewWidth.toDouble(), documentHeight / previewHeight.toDouble()).run {
                    width.coerceAtLeast(height)
                } > 0.65
            // Padding from setPreviewSize applies only to the frame-space points.
            QuadResult(
                CropBoundsCalculator.padBounds(transformedPoints, padding),
                transformedPointsScaled,
                frame,
                isWide
            )
        }
    }

    override fun setPreviewSize(padding: Size) {
        this.padding = padding
    }

    override fun setDetecting(detecting: Boolean) {
        this.enabled = detecting
    }
}
