/*
 * Wraps a Fotoapparat back-camera preview in a view inflated from a layout and feeds its preview
 * frames into two paths. Every frame is stored in atomic holders. FrameThread polls them about
 * every half second, turns the luminance into pixels for MotionDetector, and posts onFinished to
 * the callback when motion is reported and a rectangle has been flagged. While capturing or
 * recognising, one frame at a time goes to a single-thread executor for ScannerEngine.detect, and
 * the result reaches the listener on the UI thread, which reopens the gate. restartCamera starts
 * the camera and the polling thread.
 */
package com.zenvaria.scanner.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.zenvaria.scanner.R
import com.zenvaria.scanner.internal.ContinuousFocusListener
import com.zenvaria.scanner.internal.DetectionResult
import com.zenvaria.scanner.internal.FocusedListener
import com.zenvaria.scanner.internal.ImageFrame
import com.zenvaria.scanner.internal.MotionDetector
import com.zenvaria.scanner.internal.MotionDetectorCallback
import com.zenvaria.scanner.internal.ReceiptRecognitionListener
import com.zenvaria.scanner.internal.ScannerEngine
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.selector.aspectRatio
import io.fotoapparat.selector.autoFlash
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.autoRedEye
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.off
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.selector.torch
import io.fotoapparat.selector.wideRatio
import io.fotoapparat.view.FocusView
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class CameraView : FrameLayout {

    /**
     * Built in initCamera, which every constructor calls, so it is set once construction finishes.
     */
    lateinit var fotoapparat: Fotoapparat

    /**
     * When null, recognise gets no result and only reopens the frame gate.
     */
    private var recogniserEngine: ScannerEngine? = null
    fun setRecogniserEngine(engine: ScannerEngine?) { recogniserEngine = engine }
    fun getRecogniserEngine() = recogniserEngine

    private var receiptRecognitionListener: ReceiptRecognitionListener? = null

    /**
     * In this class isCapturing is only read, and isRecognising is cleared by deliverResult once a
     * result is delivered.
     */
    var isCapturing = false
    var isRecognising = false

    private lateinit var detector: MotionDetector
    lateinit var worker: FrameThread
    private var motionDetectorCallback: MotionDetectorCallback? = null
    /**
     * Set from outside through setRectangleDetected; the motion callback fires only while it is
     * true.
     */
    private var isRectangleDetected = false
    /**
     * Written only by FrameThread to space its passes at least 500 ms apart.
     */
    private var lastFrameTime: Long = 0
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * A single thread, so recognition calls run one after another in the order frames were
     * submitted.
     */
    private var executor: Executor = Executors.newSingleThreadExecutor()
    private var isFrameReady = true
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, and
     * FrameThread posts the motion callback there.
     */
    private val handler = Handler()
    /**
     * Overwritten by every preview frame, whether or not it goes to recognition, so FrameThread
     * reads the newest one.
     */
    private val latestFrameData = AtomicReference<ByteArray>()
    private val latestFrameWidth = AtomicInteger()
    private val latestFrameHeight = AtomicInteger()

    constructor(context: Context) : super(context) {
        initCamera(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initCamera(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initCamera(context)
    }

    /**
     * Restarts the camera, registers ContinuousFocusListener once capabilities are known, and
     * swaps in a fresh polling thread. The old thread's running flag is cleared so its loop ends
     * on its next check.
     */
    fun restartCamera() {
        fotoapparat.stop()

        fotoapparat.start()
        fotoapparat.getCapabilities().whenDone(ContinuousFocusListener(this))

        // On the first call no worker exists yet, so the check avoids touching an uninitialised
        // property.
        if (::worker.isInitialized) worker.running.set(false)
        worker = FrameThread()
        worker.start()
    }

    /**
     * Passes the value straight to MotionDetector.threshold; detector exists once initCamera has
     * run.
     */
    fun setLeniency(leniency: Int) {
        detector.threshold = leniency
    }

    /**
     * Only views that are found get cached, so an id missing from the layout is searched again on
     * every call.
     */
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    fun initCamera(context: Context) {
        // Inflates the layout into this view; the camera and focus views looked up next come from
        // it.
        inflate(context, R.layout.receipt_recogniser_view_layout, this)

        val cameraView = findViewCached(R.id.receipt_recogniser_view_camera_view) as io.fotoapparat.view.CameraView
        val focusView = findViewCached(R.id.receipt_recogniser_view_focus_view) as FocusView

        detector = MotionDetector()
        // Each firstAvailable picks the first option the device supports. For example, resolution
        // prefers the highest 4:3 size, then widescreen, then standard.
        fotoapparat = Fotoapparat.with(context)
                .into(cameraView)
                .focusView(focusView)
                .previewScaleType(ScaleType.CenterCrop)
                .previewResolution(firstAvailable(
                    aspectRatio(4/3f, highestResolution()),
                    wideRatio(highestResolution()),
                    standardRatio(highestResolution())
                ))
                .photoResolution(firstAvailable(
                    aspectRatio(4/3f, highestResolution()),
                    wideRatio(highestResolution()),
                    standardRatio(highestResolution())
                ))
                .lensPosition(back())
                .focusMode(firstAvailable(
                        continuousFocusPicture(),
                        autoFocus(),
                        fixed()
                ))
                .previewFpsRange(highestFps())
                .flash(firstAvailable(
                        autoRedEye(),
                        autoFlash(),
                        off()
                ))
                .frameProcessor(object : FrameProcessor {
                    override fun process(frame: Frame) {
                        latestFrameData.set(frame.image)
                        latestFrameWidth.set(frame.size.width)
                        latestFrameHeight.set(frame.size.height)
                        if (!isFrameReady) {
                            return
                        }

                        // isFrameReady lets only a single frame into recognition at a time.
                        // deliverResult (or recognise, when there is no result) sets it back to
                        // true on the UI thread.
                        isFrameReady = false
                        // Outside capture and recognition a frame only triggers a focus request,
                        // whose completion goes to FocusedListener, and the gate reopens at once.
                        if (!isCapturing && !isRecognising) {
                            fotoapparat.focus().whenDone(FocusedListener(this@CameraView))
                            isFrameReady = true
                            return
                        }

                        submitFrame(frame.image, frame.size.width, frame.size.height, frame.rotation)
                    }
                })
                .build()
    }

    /**
     * Queues the frame on the single-thread executor so detection runs off the thread that
     * delivered it.
     */
    fun submitFrame(image: ByteArray, width: Int, height: Int, rotation: Int) {
        executor.execute { recognise(image, width, height, rotation, this@CameraView) }
    }

    inner class FrameThread : Thread() {

        /**
         * Cleared by restartCamera to end this thread's loop.
         */
        val running = AtomicBoolean(true)

        override fun run() {
            while (running.get()) {
                val now = System.currentTimeMillis()
                // The clock is checked on every pass; after work at t=0 the next work happens only
                // at t=501 ms or later.
                if (now - lastFrameTime > 500) {
                    lastFrameTime = now

                    if (latestFrameData.get() != null) {
                        val dataBuffer = latestFrameData.get()
                        val width = latestFrameWidth.get()
                        val height = latestFrameHeight.get()
                        // Luminance values shifted down by 16 and clamped at zero
                        val pixels = IntArray(width * height)
                        // Input and output share one index, so only the first width*height bytes
                        // are read, one per pixel, row by row.
                        var inputOffset = 0
                        for (y in 0 until height) {
                            for (x in 0 until width) {
                                // Masking with 0xff turns the signed byte into 0–255; a byte of
                                // -16 becomes 240, then 224 after the shift.
                                val grey = dataBuffer[inputOffset].toInt() and 0xff
                                val greyAdjust = ((grey - 16).coerceAtLeast(0))
                                pixels[inputOffset] = greyAdjust
                                inputOffset++
                            }
                        }
                        if (detector.detectMotion(pixels, latestFrameWidth.get(), latestFrameHeight.get())) {
                            if (motionDetectorCallback != null && isRectangleDetected) {
                                // The callback runs on the handler's thread, not on this polling
                                // thread.
                                handler.post { motionDetectorCallback!!.onFinished() }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setResultOnUiThread(result: DetectionResult) {
        // Hops to the UI thread through the view's message queue so the listener and flag updates
        // run there.
        post { deliverResult(result, this@CameraView) }
    }

    fun getFotoApparat(): Fotoapparat {
        return fotoapparat
    }

    /**
     * Torch keeps the light on; otherwise flash falls back to the same chain as initCamera. An
     * IllegalStateException from the update is swallowed, and the flash setting is left unchanged.
     */
    fun setFlashMode(flashOn: Boolean) {
        try {
            val configuration = UpdateConfiguration
                    .builder()
                    .flash(if (flashOn) torch() else firstAvailable(autoRedEye(), autoFlash(), off()))
                    .build()
            fotoapparat.updateConfiguration(configuration)
        } catch (exception: IllegalStateException) {
            // ignored
        }
    }

    fun setMotionDetectorCallback(motionDetectorCallback: MotionDetectorCallback) {
        this.motionDetectorCallback = motionDetectorCallback
    }

    fun setOnReceiptRecognitionEndedListener(onReceiptRecognitionEndedListener: ReceiptRecognitionListener?) {
        receiptRecognitionListener = onReceiptRecognitionEndedListener
    }

    fun setRectangleDetected(isRectangleDetected: Boolean) {
        this.isRectangleDetected = isRectangleDetected
    }

    companion object {
        /**
         * Runs on the UI thread. It notifies the listener first, then reopens the gate and clears
         * isRecognising so the frame processor can submit again.
         */
        private fun deliverResult(result: DetectionResult, instance: CameraView) {
            instance.receiptRecognitionListener?.onReceiptRecognitionEnded(result)
            instance.isFrameReady = true
            instance.isRecognising = false
        }

        /**
         * Runs on the executor thread. It wraps the bytes in an ImageFrame and calls detect with
         * the view's current pixel size. On a null result the gate is reopened on the UI thread,
         * with no listener call and isRecognising left as it was.
         */
        private fun recognise(image: ByteArray, width: Int, height: Int, rotation: Int, instance: CameraView) {
            val frame = ImageFrame(image, width, height, rotation)
            val result = instance.recogniserEngine?.detect(frame, instance.width, instance.height)
            if (result != null) {
                instance.setResultOnUiThread(result)
            } else {
                instance.post { instance.isFrameReady = true }
            }
        }
    }
}
