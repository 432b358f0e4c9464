/*
 * Runs a camera screen that finds a receipt or document outline in each preview frame, lets the
 * user capture it with the shutter button or an automatic countdown, and hands the captured images
 * back to the caller. onCreate must call setupScanner before setupCustomization: the first merges
 * intent extras into the companion-object settings, and the second applies those settings to views
 * and to the detection engine. Recognition results arrive in onReceiptRecognitionEnded, which
 * updates the outline overlay, drives the countdown and calls takePhoto, where ScanProcessor works
 * on the bitmap asynchronously. The capturedImages list feeds the thumbnail, is replaced by
 * whatever PreviewActivity returns, and is sent back by finishScanner, which can also copy each
 * image to the gallery. Flags such as takingPhoto, scanNextResult and the popup flags tie the
 * asynchronous callbacks, timers and UI together.
 */
package com.zenvaria.scanner

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.github.florent37.kotlin.pleaseanimate.PleaseAnim
import com.github.florent37.kotlin.pleaseanimate.please
import com.zenvaria.scanner.internal.DetectionResult
import com.zenvaria.scanner.internal.LicenseVerifier
import com.zenvaria.scanner.internal.MotionDetectorCallback
import com.zenvaria.scanner.internal.OpenCvDetector
import com.zenvaria.scanner.internal.ReceiptRecognitionListener
import com.zenvaria.scanner.internal.ScanProcessor
import com.zenvaria.scanner.internal.ScannerEngine
import com.zenvaria.scanner.internal.ScannerException
import com.zenvaria.scanner.internal.TfLiteObjectDetector
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.`object`.ImageColor
import com.zenvaria.scanner.view.CameraView
import com.zenvaria.scanner.view.ReceiptBoundsView
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Locale

class ZenvariaScanner : AppCompatActivity(), ReceiptRecognitionListener {
    /**
     * Request code passed with the camera and storage permission request; it only identifies that
     * request.
     */
    private val cameraPermissionRequestCode = 485
    /**
     * Set when the DEFAULT_COLOR extra used a lowercase name, so finishScanner returns the color
     * name lowercased again and the caller gets back the spelling it sent.
     */
    private var defaultColorLegacy: Boolean = false
    /**
     * Copied from colors.defaultColor in setupCustomization; its ImageColor goes to ScanProcessor
     * for every capture and is returned under COLOR.
     */
    private var defaultColor: DefaultColor = DefaultColor.ORIGINAL
    /**
     * Also decides whether the engine detects at all (setDetecting) and whether the bounds helpers
     * are shown; returned under CROP.
     */
    private var isCropEnabled: Boolean = true
    /**
     * Forced to false when allowMultipleDocumentMode is false; returned under
     * CREATE_MULTIPLE_RECEIPTS.
     */
    private var isMultipleDocumentModeEnabled: Boolean = false
    private var allowMultipleDocumentMode: Boolean = false
    /**
     * While true, every recognition result also goes through canTakeScreenshot, which runs the
     * automatic countdown.
     */
    private var isTimerEnabled: Boolean = false
    private var allowTimer: Boolean = true
    /**
     * Applied again in startCamera because restarting the camera needs the flash mode set once
     * more.
     */
    private var isFlashEnabled: Boolean = false
    /**
     * This flag, isMovingTooMuch and isImageLimitReached are read by isShowingPopup; while any of
     * them is true, other popups are suppressed and the countdown is paused.
     */
    private var isZoomMessageVisible: Boolean = false
    private var isMovingTooMuch: Boolean = false
    private var isImageLimitReached: Boolean = false
    /**
     * Holds the images in capture order, newest last; PreviewActivity's result replaces the whole
     * list.
     */
    private var capturedImages = ArrayList<Image>()
    private var outputDirectory: String = ""
    private var outputFileName: String = ""
    /**
     * Holds the ScanProcessor subscriptions. It is disposed in onStop and onDestroy and recreated
     * in startCamera, because an RxJava CompositeDisposable that is already disposed disposes
     * anything added to it at once.
     */
    private var compositeDisposable = CompositeDisposable()

    /**
     * setupCustomization overwrites this with durations.timerDuration converted to milliseconds,
     * e.g. 3.0 s becomes 3000.0; canTakeScreenshot compares timeElapsed against it.
     */
    private var timerDurationInMs: Double = 3.0
    /**
     * Non-null only while a countdown runs; startTimer and pauseTimer use the null check as the
     * running state.
     */
    private var timerHandler: Handler? = null
    /**
     * Milliseconds since startTime, refreshed every 100 ms by timerRunnable and reset to 0 by
     * pauseTimer.
     */
    private var timeElapsed = 0
    private var startTime = 0
    private var totalElapsed = 0

    /**
     * Kept so showShutterEffect can reset the previous fade before it starts a new one.
     */
    private var animation: PleaseAnim? = null

    // Set by the shutter button so the next recognition result is captured
    private var scanNextResult = false
    /**
     * Set by takePhoto to block overlapping captures. onPhotoTaken, startCamera and pauseCamera
     * clear it, and onPhotoThumbnailClicked ignores taps while it is set.
     */
    private var takingPhoto = false

    /**
     * Intent extra keys and process-wide settings objects. setupScanner uses the current values as
     * defaults for absent extras and writes the merged result back, so settings from one launch
     * stay the defaults for the next launch in the same process.
     */
    companion object Setup {
        const val LICENSE = "license"
        const val RESOLUTION_MAX_WIDTH = "resolutionMaxWidth"
        const val RESOLUTION_MAX_HEIGHT = "resolutionMaxHeight"
        const val OUTPUT_DIRECTORY = "outputDirectory"
        const val OUTPUT_FILENAME = "outputFilename"
        const val OUTPUT_QUALITY = "outputQuality"
        const val IMAGE_LIMIT = "imageLimit"
        const val CROP_PADDING_WIDTH = "cropPaddingWidth"
        const val CROP_PADDING_HEIGHT = "cropPaddingHeight"
        const val IMAGE_MOVING_SENSITIVITY = "imageMovingSensitivity"
        const val MOVE_CLOSER_MESSAGE = "moveCloserMessage"
        const val IMAGE_LIMIT_REACHED_MESSAGE = "imageLimitReachedMessage"
        const val SUCCESS_MESSAGE = "successMessage"
        const val IMAGE_MOVING_MESSAGE = "imageMovingMessage"
        const val PRIMARY_COLOR = "primaryColor"
        const val ACCENT_COLOR = "accentColor"
        const val DEFAULT_COLOR = "defaultColor"
        const val PRIMARY_DARK_COLOR = "primaryDarkColor"
        const val OVERLAY_COLOR = "overlayColor"
        const val WARNING_COLOR = "warningColor"
        const val TIMER_DURATION = "timerDuration"
        const val SUCCESS_PREVIEW_DURATION = "successPreviewDuration"
        const val PREVIEW_DURATION = "previewDuration"
        const val DEFAULT_CROP = "defaultCrop"
        const val ALLOW_CREATE_MULTIPLE_RECEIPTS = "allowCreateMultipleReceipts"
        const val DEFAULT_CREATE_MULTIPLE_RECEIPTS = "defaultCreateMultipleReceipts"
        const val CREATE_MULTIPLE_RECEIPTS = "createMultipleReceipts"
        const val ALLOW_TIMER = "allowTimer"
        const val TIMER_ENABLED = "timerEnabled"
        const val USER_CAN_ROTATE_IMAGE = "userCanRotateImage"
        const val USER_CAN_CROP_MANUALLY = "userCanCropManually"
        const val USER_CAN_CHANGE_COLOR_SETTING = "userCanChangeColorSetting"
        const val SHOULD_GO_TO_REVIEW_SCREEN_WHEN_IMAGE_LIMIT_REACHED = "shouldGoToReviewScreenWhenImageLimitReached"
        const val MODEL_NAME = "modelName"
        const val MODEL_LABELS_NAME = "modelLabelsName"
        const val MINIMUM_CONFIDENCE = "minimumConfidence"
        const val INPUT_SIZE = "inputSize"
        const val IMAGE_MEAN = "imageMean"
        const val IMAGE_STD = "imageStd"
        const val IS_QUANTIZED = "isQuantized"
        const val CROP = "crop"
        const val COLOR = "color"
        const val IMAGES = "images"
        const val ERROR = "error"
        const val REVIEW_ICON = "reviewIcon"
        const val SHOULD_FINISH_SCANNER = "shouldFinishScanner"
        const val ALLOW_SHUTTER_BUTTON = "allowShutterButton"
        const val HIDE_SHUTTER_BUTTON = "hideShutterButton"
        const val ICON_DISABLED_COLOR = "iconDisabledColor"
        const val ICON_ENABLED_COLOR = "iconEnabledColor"
        const val STORE_IMAGES_TO_GALLERY = "storeImagesToGallery"

        /**
         * Set to true in setupCustomization when both a model file and a labels file are named.
         */
        var runWithModel : Boolean = false
        /**
         * Checked by LicenseVerifier at the start of setupCustomization; an extra under LICENSE
         * replaces it.
         */
        var license = ""
        var messages = Messages()
        var colors = Colors()
        var menu = Menu()
        var model = Model()
        var images = Images()
        var durations = Durations()
        var shutterButton = ShutterButton()
        /**
         * When true, finishScanner copies every returned image into the gallery, and storage write
         * permission is requested along with the camera.
         */
        var storeImagesToGallery: Boolean = true
    }

    /**
     * Its constant names are what the DEFAULT_COLOR extra is matched against through valueOf; each
     * wraps the ImageColor passed to processing.
     */
    enum class DefaultColor(var color: ImageColor) {
        ORIGINAL(ImageColor.Original),
        GRAYSCALE(ImageColor.Grayscale)
    }

    /**
     * Registers this activity as the camera view's recognition listener only after configuration,
     * so the first results already use the chosen engine. If the license check fails,
     * setupCustomization calls finish, but onCreate still runs the remaining steps.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        setupScanner()
        setupCustomization() // do this after setting scanner properties
        requestCameraPermissionIfRequired()

        findViewById<CameraView>(R.id.receipt_recogniser_view)
            .setOnReceiptRecognitionEndedListener(this)
        setupOnClickListeners()
        // Applies the configured shutter state; checkImageLimit can later disable the button and
        // restore it.
        configureShutterButton(shutterButton.allowShutterButton, shutterButton.hideShutterButton)
    }

    /**
     * Called for each analysed frame. A null result is ignored. isReady decides whether an outline
     * is drawn, and a ready but invalid result prompts the user to move closer. The countdown
     * check and a pending shutter-button capture can both act on the same result.
     */
    override fun onReceiptRecognitionEnded(recognitionResult: DetectionResult?) {
        if (recognitionResult == null) {
            return
        }

        val receiptFound = recognitionResult.isReady()
        findViewById<CameraView>(R.id.receipt_recogniser_view)
            .setRectangleDetected(receiptFound)

        if (receiptFound) {
            // A result that is ready but not valid means the document was found but should be
            // framed closer.
            val shouldShowZoomMessage = !recognitionResult.isValid()

            val bounds = recognitionResult.getCorners()
            findViewById<ReceiptBoundsView>(R.id.receipt_bounds_view).setPoints(bounds, false)

            if (shouldShowZoomMessage) {
                showZoomMessage()
            }
        } else {
            // Passing null clears any outline left from an earlier frame.
            findViewById<ReceiptBoundsView>(R.id.receipt_bounds_view).setPoints(null, false)
        }

        if (isTimerEnabled) {
            canTakeScreenshot(recognitionResult)
        }
        // The shutter button only arms this flag, so the capture uses the next frame's result,
        // which supplies the outline and frame that takePhoto needs.
        if (scanNextResult) {
            // Make sure we only save once per button click
            scanNextResult = false
            takePhoto(recognitionResult)
        }
    }

    override fun onResume() {
        super.onResume()
        // for resuming operation when resuming app
        startCamera()
    }

    /**
     * Stopping the camera also clears a pending shutter tap. Pausing the timer resets it, so a
     * countdown starts from zero after the activity resumes.
     */
    override fun onPause() {
        super.onPause()
        pauseCamera()
        pauseTimer()
    }

    override fun onDestroy() {
        // Cancels any ScanProcessor work still in flight; the isDisposed check skips a second
        // disposal after onStop.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onDestroy()
    }

    override fun onStop() {
        // startCamera builds a new container on the next resume, so captures after returning can
        // still be tracked.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onStop()
    }

    /**
     * Refreshes the thumbnail, the counter and the next button after the image list changes. It
     * runs after the preview or success overlay ends and after PreviewActivity returns. An empty
     * list hides everything and shows a count of 0, but still runs checkImageLimit, which turns
     * the shutter back on. Both paths finish by checking the limit.
     */
    private fun onImagesChanges() {
        if (capturedImages.isEmpty()) {
            findViewById<TextView>(R.id.photoCount).text = "0"
            findViewById<View>(R.id.preview).visibility = View.INVISIBLE
            findViewById<View>(R.id.nextButton).visibility = View.INVISIBLE
            findViewById<View>(R.id.nextButton).alpha = 0.0f
            checkImageLimit()
            return
        }
        // The thumbnail always shows the most recently added image.
        val currentImage = capturedImages[capturedImages.size - 1]

        val cropImageFilePath = currentImage.filePath
        val builder = Picasso.Builder(this)
        // Picasso load failures are only printed; the empty onError below leaves the preview as it
        // was.
        builder.listener { _, _, exception ->
            exception.printStackTrace()
        }

        // Both memory cache policies are turned off, so Picasso reads the thumbnail from the file
        // each time instead of reusing a cached bitmap for that path.
        builder.build().load(cropImageFilePath)
            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .fit().noPlaceholder()
            .into(findViewById<CircleImageView>(R.id.photoPreview), object : Callback {
                override fun onSuccess() {
                    findViewById<View>(R.id.preview).visibility = View.VISIBLE
                    // The count changes only after the thumbnail has loaded, so a failed load
                    // leaves the old number.
                    findViewById<TextView>(R.id.photoCount).text = capturedImages.size.toString()

                    please {
                        animate(findViewById<View>(R.id.photoPreview)).toBe {
                            visible()
                        }
                    }.start()
                }

                override fun onError(ex: Exception) {
                }
            })

        findViewById<View>(R.id.nextButton).visibility = View.VISIBLE

        // The alpha is 0 only initially or after the empty branch, so the fade-in runs once each
        // time the list goes from empty to non-empty.
        if (findViewById<View>(R.id.nextButton).alpha == 0f) {
            please {
                animate(findViewById<View>(R.id.nextButton)).toBe {
                    visible()
                }
            }.start()
        }

        checkImageLimit()
        // The photo callback in takePhoto paused the camera, so scanning starts again here once
        // the result has been shown.
        startCamera()
    }

    /**
     * Verifies the license first; on a ScannerException, finishScanner returns RESULT_CANCELED
     * with the message and the return skips all view setup. It then copies the menu flags,
     * resolves colors, picks the detection engine, tints icons, sets texts and works out the
     * output location.
     */
    private fun setupCustomization() {
        try {
            LicenseVerifier().verifyLicense(license, this)
        } catch (exception: ScannerException) {
            finishScanner(exception.message, null)
            return
        }
        isCropEnabled = menu.isCropEnabled
        isMultipleDocumentModeEnabled = menu.isMultiDocumentsModeEnabled
        isTimerEnabled = menu.isTimerEnabled

        // Each color setting may be a color resource id or a raw ARGB value. getColor throws
        // NotFoundException for anything that is not a resource, and the value is then used as it
        // is. For example, the default resource id resolves normally, while a caller passing
        // 0xFFFF0000 as an Int gets that red directly.
        val primaryColorDark = try {
            ContextCompat.getColor(this, colors.primaryColorDark)
        } catch (exception: Resources.NotFoundException) {
            colors.primaryColorDark
        }

        val accentColor = try {
            ContextCompat.getColor(this, colors.accentColor)
        } catch (exception: Resources.NotFoundException) {
            colors.accentColor
        }

        val overlayColor = try {
            ContextCompat.getColor(this, colors.overlayColor)
        } catch (exception: Resources.NotFoundException) {
            colors.overlayColor
        }

        val warningColor = try {
            ContextCompat.getColor(this, colors.warningColor)
        } catch (exception: Resources.NotFoundException) {
            colors.warningColor
        }

        val iconEnabledColor = try {
            ContextCompat.getColor(this, colors.iconEnabledColor)
        } catch (exception: Resources.NotFoundException) {
            colors.iconEnabledColor
        }

        val iconDisabledColor = try {
            ContextCompat.getColor(this, colors.iconDisabledColor)
        } catch (exception: Resources.NotFoundException) {
            colors.iconDisabledColor
        }

        // Seconds to milliseconds: a timerDuration of 2.5 becomes 2500.0, which later sets the
        // progress bar's max.
        timerDurationInMs = durations.timerDuration * 1000

        // A TensorFlow Lite detector is used only when both the model and labels names are
        // non-empty; otherwise the OpenCV detector is used. On an IOException, finishScanner is
        // called, detector is still null, and setRecogniserEngine still receives it.
        if (model.modelName != "" && model.modelLabels != "") {
            runWithModel = true
            var detector: ScannerEngine? = null
            try {
                detector = TfLiteObjectDetector().load(this,
                    model.modelName,
                    model.modelLabels,
                    model.inputSize,
                    model.imageMean,
                    model.imageStd,
                    model.isQuantized,
                    model.threshold
                )
            } catch (e: IOException) {
                finishScanner(e.message, null)
            }
            findViewById<CameraView>(R.id.receipt_recogniser_view).setRecogniserEngine(detector)
        } else {
            findViewById<CameraView>(R.id.receipt_recogniser_view).setRecogniserEngine(OpenCvDetector())
        }

        window.statusBarColor = primaryColorDark

        // The MULTIPLY filters below take each tint from its toggle's current state, using the
        // resolved enabled or disabled icon color.
        val cropIconTint = if (isCropEnabled) {
            iconEnabledColor
        } else {
            iconDisabledColor
        }

        val timerIconTint = if (isTimerEnabled) {
            iconEnabledColor
        } else {
            iconDisabledColor
        }

        val flashIconTint = if (isFlashEnabled) {
            iconEnabledColor
        } else {
            iconDisabledColor
        }

        val createMultipleReceiptIconTint = if (isMultipleDocumentModeEnabled) {
            iconEnabledColor
        } else {
            iconDisabledColor
        }

        // Icons tinting
        findViewById<ImageView>(R.id.toggleCrop).setColorFilter(cropIconTint, PorterDuff.Mode.MULTIPLY)
        findViewById<ImageView>(R.id.toggleTimer).setColorFilter(timerIconTint, PorterDuff.Mode.MULTIPLY)
        findViewById<ImageView>(R.id.toggleFlash).setColorFilter(flashIconTint, PorterDuff.Mode.MULTIPLY)
        findViewById<ImageView>(R.id.toggleDocumentMode).setColorFilter(createMultipleReceiptIconTint, PorterDuff.Mode.MULTIPLY)
        // The outline overlay uses the overlay color until showZoomMessage switches it to the
        // warning color for a moment.
        findViewById<ReceiptBoundsView>(R.id.receipt_bounds_view).setColor(overlayColor)
        (findViewById<LinearLayout>(R.id.photoCountBackground).background as GradientDrawable).setColor(accentColor)
        findViewById<CircleImageView>(R.id.capture).setBorderColor(accentColor)
        (findViewById<LinearLayout>(R.id.nextButtonBackground).background as GradientDrawable).setColor(accentColor)
        (findViewById<TextView>(R.id.zoom_message).background as GradientDrawable).setColor(warningColor)

        // Texts customization
        // Only replace the layout's default text when a message is set
        if (messages.moveCloserMessage != "") {
            findViewById<TextView>(R.id.zoom_message).text = messages.moveCloserMessage
        }

        // These two texts are always replaced. If the moving message is empty,
        // showMovingTooMuchMessage sets its flag without showing the view.
        findViewById<TextView>(R.id.success_message).text = messages.successMessage
        findViewById<TextView>(R.id.moving_too_much_message).text = messages.imageMovingMessage

        (findViewById<TextView>(R.id.moving_too_much_message).background as GradientDrawable).setColor(warningColor)
        (findViewById<TextView>(R.id.image_limit_reached_message).background as GradientDrawable).setColor(warningColor)

        // Only replace the layout's default text when a message is set
        if (messages.imageLimitReached != "") {
            findViewById<TextView>(R.id.image_limit_reached_message).text = messages.imageLimitReached
        }

        // The configured crop padding is handed to the engine through setPreviewSize.
        findViewById<CameraView>(R.id.receipt_recogniser_view).getRecogniserEngine()?.setPreviewSize(images.cropPadding)

        // Crop
        findViewById<ImageView>(R.id.toggleCrop).isSelected = isCropEnabled
        // With crop off, the engine is told to stop detecting, so no outlines are reported.
        findViewById<CameraView>(R.id.receipt_recogniser_view).getRecogniserEngine()?.setDetecting(isCropEnabled)

        // The helper views are only made visible here; with crop off they keep the visibility from
        // the layout until toggleCrop changes it.
        if (isCropEnabled) {
            findViewById<View>(R.id.receipts_bounds_helper).visibility = View.VISIBLE
            findViewById<View>(R.id.receipts_bounds_helper_bg).visibility = View.VISIBLE
        }

        // Create multiple receipts
        isMultipleDocumentModeEnabled = menu.isMultiDocumentsModeEnabled
        // When the mode is not allowed, its button is removed and the mode is forced off whatever
        // default was requested.
        allowMultipleDocumentMode = menu.allowMultiDocumentsMode
        if (!allowMultipleDocumentMode) {
            findViewById<View>(R.id.documentButton).visibility = View.GONE
            isMultipleDocumentModeEnabled = false
        }
        findViewById<ImageView>(R.id.toggleDocumentMode).isSelected = isMultipleDocumentModeEnabled

        // Timer
        allowTimer = menu.allowTimer
        // When the timer is not allowed, its button is removed and the countdown cannot be
        // switched on.
        if (!allowTimer) {
            findViewById<View>(R.id.timerButton).visibility = View.GONE
            isTimerEnabled = false
        }
        findViewById<ImageView>(R.id.toggleTimer).isSelected = isTimerEnabled

        defaultColor = colors.defaultColor

        // Output directory
        val cacheDir = getExternalFilesDir(Environment.DIRECTORY_DCIM)?.absolutePath
        // An explicit directory wins. Otherwise the app's external DCIM files directory is used,
        // or an empty path if external storage is unavailable.
        outputDirectory = if (images.outputDirectory != "") {
            images.outputDirectory
        } else {
            // Fall back to the app's external DCIM directory
            cacheDir ?: ""
        }

        // An empty name is replaced by the token %randomUUID%, which goes on to ScanProcessor as
        // the file name.
        outputFileName = images.outputFileName
        if (images.outputFileName == "") {
            outputFileName = "%randomUUID%"
        }

        // The camera view reports movement through this callback, which shows the moving message.
        findViewById<CameraView>(R.id.receipt_recogniser_view).setMotionDetectorCallback(object : MotionDetectorCallback {
            override fun onFinished() {
                showMovingTooMuchMessage()
            }
        })

        // The moving sensitivity from the settings is passed to the camera view as its leniency.
        findViewById<CameraView>(R.id.receipt_recogniser_view).setLeniency(images.imageMovingSensitivity)
    }

    /**
     * Does nothing while another popup is showing. Otherwise it turns the outline to the warning
     * color, shows the text for 2000 ms, and then restores the overlay color. The flag makes
     * isShowingPopup true for those 2 seconds, which pauses the countdown.
     */
    private fun showZoomMessage() {
        if (isShowingPopup()) {
            return
        }

        isZoomMessageVisible = true
        findViewById<ReceiptBoundsView>(R.id.receipt_bounds_view).setColor(
            try {
                ContextCompat.getColor(this, colors.warningColor)
            } catch (exception: Resources.NotFoundException) {
                colors.warningColor
            }
        )
        findViewById<TextView>(R.id.zoom_message).visibility = View.VISIBLE
        Handler(Looper.getMainLooper()).postDelayed({
            isZoomMessageVisible = false
            findViewById<ReceiptBoundsView>(R.id.receipt_bounds_view).setColor(
                try {
                    ContextCompat.getColor(this, colors.overlayColor)
                } catch (exception: Resources.NotFoundException) {
                    colors.overlayColor
                }
            )
            findViewById<TextView>(R.id.zoom_message).visibility = View.INVISIBLE
        }, 2000)
    }

    /**
     * Flips crop and keeps three things in step: the icon tint, whether the engine detects, and
     * the bounds helpers. Here the helpers are hidden with INVISIBLE, so they keep their space in
     * the layout.
     */
    private fun toggleCrop() {
        isCropEnabled = !isCropEnabled

        findViewById<ImageView>(R.id.toggleCrop).setColorFilter(if (isCropEnabled) {
            try {
                ContextCompat.getColor(this, colors.iconEnabledColor)
            } catch (exception: Resources.NotFoundException) {
                colors.iconEnabledColor
            }
        } else {
            try {
                ContextCompat.getColor(this, colors.iconDisabledColor)
            } catch (exception: Resources.NotFoundException) {
                colors.iconDisabledColor
            }
        }, PorterDuff.Mode.MULTIPLY)

        // A null engine, as after a failed model load, makes this a no-op.
        findViewById<CameraView>(R.id.receipt_recogniser_view).getRecogniserEngine()?.setDetecting(isCropEnabled)

        val visibility = if (!isCropEnabled) View.INVISIBLE else View.VISIBLE
        findViewById<View>(R.id.receipts_bounds_helper).visibility = visibility
        findViewById<View>(R.id.receipts_bounds_helper_bg).visibility = visibility
    }

    /**
     * Changes only the state and its tint; the value matters only when finishScanner reports it.
     */
    private fun toggleDocumentMode() {
        isMultipleDocumentModeEnabled = !isMultipleDocumentModeEnabled

        findViewById<ImageView>(R.id.toggleDocumentMode).setColorFilter(if (isMultipleDocumentModeEnabled) {
            try {
                ContextCompat.getColor(this, colors.iconEnabledColor)
            } catch (exception: Resources.NotFoundException) {
                colors.iconEnabledColor
            }
        } else {
            try {
                ContextCompat.getColor(this, colors.iconDisabledColor)
            } catch (exception: Resources.NotFoundException) {
                colors.iconDisabledColor
            }
        }, PorterDuff.Mode.MULTIPLY)
    }

    /**
     * Switches the flash at once; startCamera applies the same value again after every restart.
     */
    private fun toggleFlash() {
        isFlashEnabled = !isFlashEnabled

        findViewById<ImageView>(R.id.toggleFlash).setColorFilter(if (isFlashEnabled) {
            try {
                ContextCompat.getColor(this, colors.iconEnabledColor)
            } catch (exception: Resources.NotFoundException) {
                colors.iconEnabledColor
            }
        } else {
            try {
                ContextCompat.getColor(this, colors.iconDisabledColor)
            } catch (exception: Resources.NotFoundException) {
                colors.iconDisabledColor
            }
        }, PorterDuff.Mode.MULTIPLY)

        findViewById<CameraView>(R.id.receipt_recogniser_view).setFlashMode(isFlashEnabled)
    }

    /**
     * Flips the countdown mode. Turning it on also turns crop on through toggleCrop, and turning
     * it off cancels a running countdown.
     */
    private fun toggleTimer() {
        isTimerEnabled = !isTimerEnabled

        findViewById<ImageView>(R.id.toggleTimer).setColorFilter(if (isTimerEnabled) {
            try {
                ContextCompat.getColor(this, colors.iconEnabledColor)
            } catch (exception: Resources.NotFoundException) {
                colors.iconEnabledColor
            }
        } else {
            try {
                ContextCompat.getColor(this, colors.iconDisabledColor)
            } catch (exception: Resources.NotFoundException) {
                colors.iconDisabledColor
            }
        }, PorterDuff.Mode.MULTIPLY)

        // Enabling the timer also enables crop
        if (isTimerEnabled && !isCropEnabled) {
            toggleCrop()
        }

        // Cancels a running countdown and hides its progress bar, so capture cannot fire after the
        // timer is switched off.
        if (!isTimerEnabled) {
            pauseTimer()
        }
    }

    /**
     * A limit of 0 or less means no limit. For example, with a limit of 5, four images leave the
     * shutter as configured, while a fifth shows the message, disables the shutter and can open
     * the review screen.
     */
    private fun checkImageLimit() {
        val imageLimit = images.imageLimit
        // if imageLimit is disabled or there's less than limit captured images then we can capture more images
        if (imageLimit <= 0 || capturedImages.size < imageLimit) {
            // Reset state
            isImageLimitReached = false
            findViewById<TextView>(R.id.image_limit_reached_message).visibility = View.INVISIBLE
            // Restores the configured shutter state, which takePhoto or an earlier limit may have
            // disabled.
            configureShutterButton(shutterButton.allowShutterButton, shutterButton.hideShutterButton)
            return
        }

        // If limit is reached then capturing more images is disabled
        showImageLimitReachedMessage()
        configureShutterButton(false, shutterButton.hideShutterButton)

        // Opens PreviewActivity as if the thumbnail had been tapped; that call returns early while
        // takingPhoto is set.
        if (menu.shouldGoToReviewScreenWhenImageLimitReached) {
            onPhotoThumbnailClicked()
        }
    }

    /**
     * Internal, so it can be called from outside this class with the processing result. The image
     * is stored only when the output path, the original path and the bounds are all non-null, but
     * the success or preview overlay is shown either way.
     */
    internal fun onPhotoTaken(outputLocation: String?, originalOutputLocation: String?, boundList: List<Point>?, originalWidth: Int, originalHeight: Int, originalRotation: Int, color: ImageColor) {
        if (outputLocation != null && originalOutputLocation != null && boundList != null) {
            capturedImages.add(
                Image(outputLocation, originalOutputLocation, boundList, originalWidth, originalHeight, originalRotation, color)
            )
        }

        val successPreviewDuration = durations.successPreviewDuration
        val previewDuration = durations.previewDuration

        // A positive success duration shows the check mark; otherwise the captured image is
        // previewed. With the default durations, 0.0 and 1.0, the preview shows for one second.
        if (successPreviewDuration > 0) {
            indicateSuccess(successPreviewDuration)
        } else {
            showPreview(previewDuration)
        }

        takingPhoto = false
    }

    /**
     * Taps during a capture are ignored. The camera is paused before PreviewActivity opens, so
     * frames stop triggering captures; onImagesChanges or onResume starts it again.
     */
    private fun onPhotoThumbnailClicked() {
        if (takingPhoto) {
            return
        }

        val previewIntent = Intent(this, PreviewActivity::class.java)
        previewIntent.putParcelableArrayListExtra(IMAGES, capturedImages)

        pauseCamera()

        resultLauncher.launch(previewIntent)
    }

    /**
     * Registered in a property initializer, so registration happens before the activity is
     * started, as the Activity Result API requires. Only RESULT_OK with an image list changes
     * anything; otherwise the list is kept and onResume restarts the camera.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            // Without an IMAGES extra, the lambda returns and the current list stays as it is.
            val images = result.data?.getParcelableArrayListExtra<Image>(IMAGES) ?: return@registerForActivityResult

            capturedImages = images
            onImagesChanges()

            // PreviewActivity can ask for the scanner to close at once, returning the edited list
            // as the result.
            if (result.data?.getBooleanExtra(SHOULD_FINISH_SCANNER, false) == true) {
                finishScanner(null, capturedImages)
            }
        }
    }

    // Enable or disable and show or hide the shutter button
    private fun configureShutterButton(allowShutterButton: Boolean, hideShutterButton: Boolean) {
        // Disabling stops click events; hiding uses GONE, so the button also gives up its layout
        // space.
        findViewById<CircleImageView>(R.id.capture).isEnabled = allowShutterButton
        findViewById<CircleImageView>(R.id.capture).visibility = if (hideShutterButton) View.GONE else View.VISIBLE

        // The same framework color resource is used as the MULTIPLY filter and as the circle
        // background: white when enabled, darker gray when disabled.
        val color = if (allowShutterButton) {
            android.R.color.white
        } else {
            android.R.color.darker_gray
        }

        findViewById<CircleImageView>(R.id.capture).setColorFilter(
            try {
                ContextCompat.getColor(this, color)
            } catch (exception: Resources.NotFoundException) {
                color
            },
            PorterDuff.Mode.MULTIPLY
        )

        findViewById<CircleImageView>(R.id.capture).setCircleBackgroundColor(
            ContextCompat.getColor(this, color)
        )
    }

    /**
     * Shows the elapsed countdown time on the progress bar and posts itself again every 100 ms
     * until pauseTimer removes it. Times are milliseconds cut to Int. With a max of 3000, progress
     * reaches 1500 after about 1.5 s. Capture is decided in canTakeScreenshot, not here.
     */
    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            timeElapsed = System.currentTimeMillis().toInt() - startTime + totalElapsed
            findViewById<ProgressBar>(R.id.progressBar).progress = timeElapsed

            // Schedule the next update in 100 ms
            timerHandler?.postDelayed(this, 100)
        }
    }

    // Timer stuff
    private fun startTimer() {
        // Does nothing while a countdown is already running, so calling it on every frame keeps
        // one countdown going.
        if (timerHandler == null) {
            // The max is in milliseconds to match timeElapsed, e.g. 3000 for a three-second timer.
            findViewById<ProgressBar>(R.id.progressBar).max = timerDurationInMs.toInt()
            startTime = System.currentTimeMillis().toInt()
            timerHandler = Handler(Looper.getMainLooper())
            timerHandler?.postDelayed(timerRunnable, 0)
            if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.INVISIBLE) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Resets the countdown instead of suspending it, so the next startTimer counts from zero.
     */
    private fun pauseTimer() {
        if (timerHandler != null) {
            timeElapsed = 0
            totalElapsed = 0
            timerHandler?.removeCallbacks(timerRunnable)
            timerHandler = null
            findViewById<ProgressBar>(R.id.progressBar).progress = 0
            // Hide the timer's progress bar
            if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            }
        }
    }

    // Run the timer while all corners lie inside the bounds view and take a photo once it has elapsed
    private fun canTakeScreenshot(recognitionResult: DetectionResult) {
        // Any popup stops the countdown. Each corner is compared with the bounds view's on-screen
        // rectangle, and one corner outside also stops it. For example, with the view at (0, 200)
        // and a size of 1080x1200, y must lie in 200..1400, so a corner at y 1450 resets the
        // countdown.
        if (isShowingPopup()) {
            pauseTimer()
            return
        }

        for (point in recognitionResult.getCorners()) {
            // Check if all points are within the bounds of the bounds_view

            val x = point.x
            val y = point.y

            var clear = false
            val location = IntArray(2)
            val view = findViewById<ReceiptBoundsView>(R.id.receipt_bounds_view)
            view.getLocationOnScreen(location)

            val viewX = location[0]
            val viewY = location[1]
            val viewWidth = view.width
            val viewHeight = view.height

            if (x >= viewX && x <= viewX + viewWidth && y >= viewY && y <= viewY + viewHeight) {
                clear = true
            }

            if (!clear) {
                pauseTimer()
                return
            }
        }

        // Start timer if countdown isn't active
        if (timerHandler == null) {
            startTimer()
        }

        // timeElapsed is refreshed by timerRunnable, so the capture happens on the first frame
        // after the duration has passed, and only if no capture is already running.
        if (timeElapsed.toDouble() >= timerDurationInMs && !takingPhoto) {
            pauseTimer()
            takePhoto(recognitionResult)
        }
    }

    /**
     * Hides the capture spinner, shows the newest image's file in an overlay for the given number
     * of seconds, then hides it and refreshes the thumbnail. The CountDownTimer's ticks are
     * unused; only onFinish matters. For example, 1.0 s gives 1000 ms.
     */
    private fun showPreview(duration: Double) {
        removeIndicator()
        val currentImage = capturedImages[capturedImages.size - 1]
        val picture = currentImage.file
        findViewById<LinearLayout>(R.id.previewView).visibility = View.VISIBLE
        // A missing file leaves whatever bitmap the preview image view already had.
        if (picture.exists()) {
            val photo = BitmapFactory.decodeFile(picture.absolutePath)
            findViewById<ImageView>(R.id.previewViewImage).setImageBitmap(photo)
        }
        object : CountDownTimer((duration * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                findViewById<LinearLayout>(R.id.previewView).visibility = View.GONE
                this@ZenvariaScanner.onImagesChanges()
            }
        }.start()
    }

    /**
     * Swaps the capture spinner for the success view. Because success_indicator stays visible,
     * isShowingPopup stays true and the countdown stays paused until removeIndicator runs after
     * the given seconds.
     */
    private fun indicateSuccess(duration: Double) {
        findViewById<LinearLayout>(R.id.success_indicator).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.indicate_progress).visibility = View.GONE
        findViewById<LinearLayout>(R.id.indicate_success).visibility = View.VISIBLE

        object : CountDownTimer((duration * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                this@ZenvariaScanner.removeIndicator()
                this@ZenvariaScanner.onImagesChanges()
            }
        }.start()
    }

    /**
     * Shows the spinner only when the indicator is hidden, so a second call during a capture has
     * no effect. A visible indicator also counts as a popup.
     */
    private fun startIndicating() {
        if (findViewById<LinearLayout>(R.id.success_indicator).visibility == View.GONE) {
            findViewById<LinearLayout>(R.id.success_indicator).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.indicate_progress).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.indicate_success).visibility = View.GONE
        }
    }

    /**
     * The spinner is hidden only when the success view is visible, and that check has to come
     * before the success view is hidden below; a spinner on its own is left inside the now hidden
     * container.
     */
    private fun removeIndicator() {
        if (findViewById<LinearLayout>(R.id.success_indicator).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.success_indicator).visibility = View.GONE
        }

        if (findViewById<LinearLayout>(R.id.indicate_success).visibility == View.VISIBLE) {
            findViewById<ProgressBar>(R.id.indicate_progress).visibility = View.GONE
        }

        if (findViewById<LinearLayout>(R.id.indicate_success).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.indicate_success).visibility = View.GONE
        }
    }

    /**
     * The flag is set for 2000 ms even if the message text is empty, so the countdown still
     * pauses; only the view depends on the text.
     */
    private fun showMovingTooMuchMessage() {
        if (isShowingPopup()) {
            return
        }

        isMovingTooMuch = true
        val ignoreMessage = findViewById<TextView>(R.id.moving_too_much_message).text.equals("")
        if (!ignoreMessage) {
            findViewById<TextView>(R.id.moving_too_much_message).visibility = View.VISIBLE
        }

        Handler(Looper.getMainLooper()).postDelayed({
            isMovingTooMuch = false
            if (!ignoreMessage) {
                findViewById<TextView>(R.id.moving_too_much_message).visibility = View.INVISIBLE
            }
        }, 2000)
    }

    /**
     * Unlike the other popups, this one has no timeout; the flag stays set until checkImageLimit
     * finds room again.
     */
    private fun showImageLimitReachedMessage() {
        if (isShowingPopup()) {
            return
        }
        isImageLimitReached = true
        findViewById<TextView>(R.id.image_limit_reached_message).visibility = View.VISIBLE
    }

    /**
     * Any timed warning, the limit message, or a visible capture or success indicator counts as a
     * popup.
     */
    private fun isShowingPopup(): Boolean {
        return isZoomMessageVisible || isMovingTooMuch || isImageLimitReached || findViewById<LinearLayout>(R.id.success_indicator).visibility == View.VISIBLE
    }

    /**
     * Disables the shutter and shows the spinner on every call, but starts a capture only if none
     * is running. The shutter is enabled again later by checkImageLimit through onImagesChanges.
     */
    private fun takePhoto(recognitionResult: DetectionResult) {
        configureShutterButton(false, shutterButton.hideShutterButton)
        startIndicating()

        if (!takingPhoto) {
            takingPhoto = true
            try {
                findViewById<CameraView>(R.id.receipt_recogniser_view).getFotoApparat()
                    .takePicture()
                    .toBitmap()
                    .whenAvailable { photo ->
                        // The photo arrives later, outside the try block below, so its failures
                        // are caught here.
                        try {
                            // Pausing here also clears takingPhoto and scanNextResult, and camera
                            // frames stop while the photo is processed.
                            pauseCamera()
                            // The photo is dropped, and only logged, when the result had no
                            // receipt, no frame or no bitmap.
                            if (!recognitionResult.isReceiptFound()) {
                                throw Exception()
                            }

                            val frame = recognitionResult.getFrame() ?: throw Exception()
                            val photoReceived = photo ?: throw Exception()

                            val contourPoints = recognitionResult.getOutlinePoints()

                            // Sends the outline points and the preview frame's width together with
                            // the full photo. The output settings come from the companion
                            // settings, and the observer gets this activity and the result.
                            val processing = ScanProcessor.instance.process(
                                contourPoints,
                                frame.width.toDouble(),
                                photoReceived,
                                outputDirectory,
                                outputFileName,
                                defaultColor.color,
                                Setup.images.resolutionMaxWidth,
                                Setup.images.resolutionMaxHeight,
                                Setup.images.outputQuality,
                                ImageSaveObserver(this, recognitionResult)
                            )

                            // Tracked so that onStop or onDestroy cancels processing that is still
                            // running.
                            compositeDisposable.add(processing)
                        } catch (exception: Exception) {
                            Log.e("tag", exception.toString())
                        }
                    }
            } catch (exception: Exception) {
                Log.e("KLIPPASCANNER", exception.toString())
            }
            // The shutter flash runs as soon as the picture is requested, before the bitmap
            // arrives.
            showShutterEffect()
        }
    }

    /**
     * Resets the previous fade with zero duration and delay so that fast captures restart the
     * effect, shows the overlay, and then fades it out with FadeOutAction.
     */
    private fun showShutterEffect() {
        animation?.setDuration(0)?.setStartDelay(0)?.reset()
        findViewById<LinearLayout>(R.id.shutter).visibility = View.VISIBLE
        animation = please {
            animate(findViewById<LinearLayout>(R.id.shutter)).toBe(FadeOutAction(this, this@ZenvariaScanner))
        }.start()
    }

    private fun hasPermission(permission: String): Boolean {
        return PermissionChecker.checkSelfPermission(this, permission) == PermissionChecker.PERMISSION_GRANTED
    }

    /**
     * Copying to the gallery also needs storage write permission; without it, only the camera
     * permission is required.
     */
    private fun hasRequiredPermissions(): Boolean {
        return if (storeImagesToGallery) {
            hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            hasPermission(Manifest.permission.CAMERA)
        }
    }

    /**
     * Restarts the camera only when permissions are granted; failures are logged. The remaining
     * steps always run: clearing takingPhoto, reapplying the flash and replacing a disposed
     * subscription container.
     */
    private fun startCamera() {
        if (hasRequiredPermissions()) {
            try {
                findViewById<CameraView>(R.id.receipt_recogniser_view).restartCamera()
            } catch (e: Exception) {
                Log.e("tag", e.toString())
            }
        }

        takingPhoto = false

        findViewById<CameraView>(R.id.receipt_recogniser_view).setFlashMode(isFlashEnabled)

        if (compositeDisposable.isDisposed) {
            compositeDisposable = CompositeDisposable()
        }
    }

    /**
     * Clears a pending shutter tap first, so it cannot fire when scanning resumes. It then stops
     * the camera and sets the view's worker running flag to false.
     */
    private fun pauseCamera() {
        scanNextResult = false
        takingPhoto = false

        if (hasRequiredPermissions()) {
            try {
                findViewById<CameraView>(R.id.receipt_recogniser_view).fotoapparat.stop()
                findViewById<CameraView>(R.id.receipt_recogniser_view).worker.running.set(false)
            } catch (exception: Exception) {
                Log.e("tag", exception.toString())
            }
        }
    }

    /**
     * Asks only when a required permission is missing; storage write is added only when gallery
     * copies are enabled.
     */
    private fun requestCameraPermissionIfRequired() {
        val permissions = mutableListOf(Manifest.permission.CAMERA)
        if (storeImagesToGallery) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (!hasRequiredPermissions()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), cameraPermissionRequestCode)
        }
    }

    /**
     * The touch listener swaps the shutter image between pressed and released grays and then
     * passes the event to the view's own onTouchEvent, so the click listener below still fires.
     */
    private fun setupOnClickListeners() {
        findViewById<CircleImageView>(R.id.capture).setOnTouchListener { view, event ->
            when(event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<CircleImageView>(R.id.capture).setImageResource(R.color.medium_gray)
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<CircleImageView>(R.id.capture).setImageResource(R.color.light_gray)
                }
            }

            view?.onTouchEvent(event) ?: true
        }

        // A tap only arms the flag; the actual capture waits for the next recognition result.
        findViewById<CircleImageView>(R.id.capture).setOnClickListener {
            scanNextResult = true
        }

        findViewById<CircleImageView>(R.id.photoPreview).setOnClickListener {
            onPhotoThumbnailClicked()
        }

        findViewById<ImageView>(R.id.toggleCrop).setOnClickListener {
            toggleCrop()
        }

        findViewById<ImageView>(R.id.toggleDocumentMode).setOnClickListener {
            toggleDocumentMode()
        }

        findViewById<ImageView>(R.id.toggleFlash).setOnClickListener {
            toggleFlash()
        }

        findViewById<ImageView>(R.id.toggleTimer).setOnClickListener {
            toggleTimer()
        }

        // Returns the current list as the successful result.
        findViewById<RelativeLayout>(R.id.nextButton).setOnClickListener {
            finishScanner(null, capturedImages)
        }
    }

    /**
     * Reads each extra, using the current companion value when the extra is absent, and stores new
     * settings objects back into the companion. setupCustomization relies on those stored values.
     */
    private fun setupScanner() {
        license = intent.getStringExtra(LICENSE) ?: license

        val resolutionMaxWidth = intent.getIntExtra(RESOLUTION_MAX_WIDTH, images.resolutionMaxWidth)
        val resolutionMaxHeight = intent.getIntExtra(RESOLUTION_MAX_HEIGHT, images.resolutionMaxHeight)
        val outputQuality = intent.getIntExtra(OUTPUT_QUALITY, images.outputQuality)
        val outputDirectory = intent.getStringExtra(OUTPUT_DIRECTORY) ?: images.outputDirectory
        val outputFileName = intent.getStringExtra(OUTPUT_FILENAME) ?: images.outputFileName
        val imageLimit = intent.getIntExtra(IMAGE_LIMIT, images.imageLimit)
        val cropPaddingWidth = intent.getIntExtra(CROP_PADDING_WIDTH, images.cropPadding.width)
        val cropPaddingHeight = intent.getIntExtra(CROP_PADDING_HEIGHT, images.cropPadding.height)
        val cropPadding = Size(cropPaddingWidth, cropPaddingHeight)
        val imageMovingSensitivity = intent.getIntExtra(IMAGE_MOVING_SENSITIVITY, images.imageMovingSensitivity)
        images = Images(
            resolutionMaxWidth,
            resolutionMaxHeight,
            outputQuality,
            outputDirectory,
            outputFileName,
            imageLimit,
            cropPadding,
            imageMovingSensitivity
        )

        val moveCloserMessage = intent.getStringExtra(MOVE_CLOSER_MESSAGE) ?: messages.moveCloserMessage
        val imageLimitReachedMessage = intent.getStringExtra(IMAGE_LIMIT_REACHED_MESSAGE) ?: messages.imageLimitReached
        val successMessage = intent.getStringExtra(SUCCESS_MESSAGE) ?: messages.successMessage
        val imageMovingMessage = intent.getStringExtra(IMAGE_MOVING_MESSAGE) ?: messages.imageMovingMessage
        messages = Messages(
            moveCloserMessage,
            imageLimitReachedMessage,
            successMessage,
            imageMovingMessage
        )

        // Accept the legacy lowercase color names
        var defaultColor = intent.getStringExtra(DEFAULT_COLOR)
        // Example: "grayscale" becomes "GRAYSCALE" and the legacy flag is set. "GRAYSCALE" passes
        // through unchanged with the flag unset. A null extra falls back to the current default's
        // name.
        if (defaultColor == "grayscale" || defaultColor == "original") {
            defaultColorLegacy = true
            defaultColor = defaultColor.uppercase(Locale.ROOT)
        }
        // valueOf throws IllegalArgumentException for any name that is not a DefaultColor
        // constant.
        val defaultColorEnum = DefaultColor.valueOf(defaultColor ?: colors.defaultColor.name)

        // Color extras are plain ints, so either a resource id or a raw color value is kept;
        // setupCustomization decides which one it is.
        val primaryColor = intent.getIntExtra(PRIMARY_COLOR, colors.primaryColor)
        val primaryDarkColor = intent.getIntExtra(PRIMARY_DARK_COLOR, colors.primaryColorDark)
        val accentColor = intent.getIntExtra(ACCENT_COLOR, colors.accentColor)
        val overlayColor = intent.getIntExtra(OVERLAY_COLOR, colors.overlayColor)
        val warningColor = intent.getIntExtra(WARNING_COLOR, colors.warningColor)
        val iconDisabledColor = intent.getIntExtra(ICON_DISABLED_COLOR, colors.iconDisabledColor)
        val iconEnabledColor = intent.getIntExtra(ICON_ENABLED_COLOR, colors.iconEnabledColor)
        val reviewIcon = intent.getIntExtra(REVIEW_ICON, colors.reviewIconColor)
        colors = Colors(
            defaultColorEnum,
            primaryColor,
            primaryDarkColor,
            accentColor,
            overlayColor,
            warningColor,
            iconDisabledColor,
            iconEnabledColor,
            reviewIcon
        )

        // DEFAULT_CROP sets the starting crop state, which setupCustomization copies into
        // isCropEnabled.
        val isCropEnabled = intent.getBooleanExtra(DEFAULT_CROP, menu.isCropEnabled)
        val allowMultipleDocumentMode = intent.getBooleanExtra(ALLOW_CREATE_MULTIPLE_RECEIPTS, menu.allowMultiDocumentsMode)
        val createMultipleReceipts = intent.getBooleanExtra(DEFAULT_CREATE_MULTIPLE_RECEIPTS, menu.isMultiDocumentsModeEnabled)
        val allowTimer = intent.getBooleanExtra(ALLOW_TIMER, menu.allowTimer)
        val timerEnabled = intent.getBooleanExtra(TIMER_ENABLED, menu.isTimerEnabled)
        val userCanRotateImage = intent.getBooleanExtra(USER_CAN_ROTATE_IMAGE, menu.userCanRotateImage)
        val userCanCropManually = intent.getBooleanExtra(USER_CAN_CROP_MANUALLY, menu.userCanCropManually)
        val userCanChangeColorSetting = intent.getBooleanExtra(USER_CAN_CHANGE_COLOR_SETTING, menu.userCanChangeColorSetting)
        val shouldGoToReviewScreenWhenImageLimitReached = intent.getBooleanExtra(SHOULD_GO_TO_REVIEW_SCREEN_WHEN_IMAGE_LIMIT_REACHED, menu.shouldGoToReviewScreenWhenImageLimitReached)
        menu = Menu(
            isCropEnabled,
            allowMultipleDocumentMode,
            createMultipleReceipts,
            allowTimer,
            timerEnabled,
            userCanRotateImage,
            userCanCropManually,
            userCanChangeColorSetting,
            shouldGoToReviewScreenWhenImageLimitReached
        )

        val modelName = intent.getStringExtra(MODEL_NAME) ?: model.modelName
        val modelLabelsName = intent.getStringExtra(MODEL_LABELS_NAME) ?: model.modelLabels
        // MINIMUM_CONFIDENCE is stored as the model's threshold.
        val minimumConfidence = intent.getFloatExtra(MINIMUM_CONFIDENCE, model.threshold)
        val inputSize = intent.getIntExtra(INPUT_SIZE, model.inputSize)
        val imageMean = intent.getFloatExtra(IMAGE_MEAN, model.imageMean)
        val imageStd = intent.getFloatExtra(IMAGE_STD, model.imageStd)
        val isQuantized = intent.getBooleanExtra(IS_QUANTIZED, model.isQuantized)
        model = Model(modelName, modelLabelsName, minimumConfidence, inputSize, imageMean, imageStd, isQuantized)

        // Durations are read in seconds; setupCustomization converts only timerDuration to
        // milliseconds.
        val timerDuration = intent.getDoubleExtra(TIMER_DURATION, durations.timerDuration)
        val successPreviewDuration = intent.getDoubleExtra(SUCCESS_PREVIEW_DURATION, durations.successPreviewDuration)
        val previewDuration = intent.getDoubleExtra(PREVIEW_DURATION, durations.previewDuration)
        durations = Durations(timerDuration, successPreviewDuration, previewDuration)

        val allowShutterButton = intent.getBooleanExtra(ALLOW_SHUTTER_BUTTON, shutterButton.allowShutterButton)
        val hideShutterButton = intent.getBooleanExtra(HIDE_SHUTTER_BUTTON, shutterButton.hideShutterButton)
        shutterButton = ShutterButton(allowShutterButton, hideShutterButton)
        // Also decides, through hasRequiredPermissions, whether storage permission is needed.
        storeImagesToGallery = intent.getBooleanExtra(STORE_IMAGES_TO_GALLERY, storeImagesToGallery)
    }

    /**
     * An error wins: RESULT_CANCELED with the message. Otherwise a non-null list gives RESULT_OK
     * with the images and the current toggle states, after optional gallery copies. With both
     * null, finish runs without a result, so the caller sees Android's default cancelled result.
     */
    private fun finishScanner(error: String?, images: ArrayList<Image>?) {
        val data = Intent()

        if (error != null) {
            data.putExtra(ERROR, error)
            setResult(RESULT_CANCELED, data)
        } else if (images != null) {
            // Each existing file is decoded and re-encoded as a JPEG at quality 100 into a new
            // gallery entry; missing files are skipped.
            if (Setup.storeImagesToGallery) {
                for (image in images) {
                    val file = image.file
                    if (file.exists()) {
                        val bitmap = BitmapFactory.decodeFile(file.absolutePath)

                        // On API 29 and above, the entry is inserted through MediaStore under
                        // Pictures/<package name>, marked IS_PENDING while it is written, then
                        // cleared, so other apps do not see a half-written image.
                        if (Build.VERSION.SDK_INT >= 29) {
                            val values = ContentValues()
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/${packageName}")
                            values.put(MediaStore.Images.Media.IS_PENDING, true)
                            // Display names use the uptime in milliseconds, so two images copied
                            // in the same millisecond get the same name.
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, "img_${SystemClock.uptimeMillis()}")

                            // If the insert returns null, the image is silently not copied.
                            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            if (uri != null) {
                                val outputStream = contentResolver.openOutputStream(uri)
                                if (outputStream != null) {
                                    try {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                                        outputStream.close()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                values.put(MediaStore.Images.Media.IS_PENDING, false)
                                contentResolver.update(uri, values, null, null)
                            }
                        } else {
                            // Below API 29, the JPEG goes to the app's external Pictures directory
                            // in a folder named after the package, and is then registered with
                            // MediaStore through its DATA path.
                            val directory = File("${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}${File.separator}${packageName}")

                            if (!directory.exists()) {
                                directory.mkdirs()
                            }

                            val fileName = "img_${SystemClock.uptimeMillis()}.jpeg"

                            val galleryFile = File(directory, fileName)
                            val fileOutputStream: OutputStream = FileOutputStream(galleryFile)
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                                fileOutputStream.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            val values = ContentValues()
                            values.put(MediaStore.Images.Media.DATA, galleryFile.absolutePath)
                            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        }
                    }
                }
            }

            // The image list and the current toggle states are returned together.
            data.putParcelableArrayListExtra(IMAGES, images)
            data.putExtra(CREATE_MULTIPLE_RECEIPTS, isMultipleDocumentModeEnabled)
            data.putExtra(CROP, isCropEnabled)
            data.putExtra(TIMER_ENABLED, isTimerEnabled)

            // The color uses the same spelling the caller gave: lowercase for a legacy name,
            // otherwise the enum name as it is.
            data.putExtra(COLOR, if (defaultColorLegacy) {
                defaultColor.color.name.lowercase(Locale.ROOT)
            } else {
                defaultColor.color.name
            })

            setResult(RESULT_OK, data)
        }

        finish()
    }

    class Menu @JvmOverloads constructor(
        var isCropEnabled: Boolean = true,
        var allowMultiDocumentsMode: Boolean = true,
        var isMultiDocumentsModeEnabled: Boolean = false,
        var allowTimer: Boolean = true,
        var isTimerEnabled: Boolean = false,
        var userCanRotateImage: Boolean = true,
        var userCanCropManually: Boolean = true,
        var userCanChangeColorSetting: Boolean = true,
        var shouldGoToReviewScreenWhenImageLimitReached: Boolean = false
    )

    /**
     * Each value is a color resource id by default, but a raw color int also works, because every
     * lookup falls back to the value itself.
     */
    class Colors @JvmOverloads constructor(
        var defaultColor: DefaultColor = DefaultColor.ORIGINAL,
        var primaryColor: Int = R.color.zenvaria_scanner_sdk_color_Primary,
        var primaryColorDark: Int = R.color.zenvaria_scanner_sdk_color_PrimaryDark,
        var accentColor: Int = R.color.zenvaria_scanner_sdk_color_Accent,
        var overlayColor: Int = R.color.zenvaria_scanner_sdk_color_Overlay,
        var warningColor: Int = R.color.zenvaria_scanner_sdk_color_Warning,
        var iconDisabledColor: Int = R.color.zenvaria_scanner_sdk_color_IconDisabledColor,
        var iconEnabledColor: Int = R.color.zenvaria_scanner_sdk_color_IconEnabledColor,
        var reviewIconColor: Int = R.color.zenvaria_scanner_sdk_color_ReviewIconColor
    )

    /**
     * Empty strings keep the layout's own text for the zoom and limit messages, and hide the
     * moving message entirely.
     */
    class Messages @JvmOverloads constructor(
        var moveCloserMessage: String = "",
        var imageLimitReached: String = "",
        var successMessage: String = "Success",
        var imageMovingMessage: String = ""
    )

    /**
     * Output limits and capture settings. An imageLimit of 0 or less removes the limit; an empty
     * directory or file name falls back to the defaults chosen in setupCustomization.
     */
    class Images @JvmOverloads constructor(
        var resolutionMaxWidth: Int = 3000,
        var resolutionMaxHeight: Int = 3000,
        var outputQuality: Int = 100,
        var outputDirectory: String = "",
        var outputFileName: String = "",
        var imageLimit: Int = 5,
        var cropPadding: Size = Size(0, 0),
        var imageMovingSensitivity: Int = 50
    )

    /**
     * All values are in seconds. A successPreviewDuration above 0 shows the success check mark
     * instead of the image preview.
     */
    class Durations @JvmOverloads constructor(
        var timerDuration: Double = 3.0,
        var successPreviewDuration: Double = 0.0,
        var previewDuration: Double = 1.0
    )

    /**
     * An empty modelName or modelLabels makes the scanner use the OpenCV detector instead of the
     * TensorFlow Lite model.
     */
    class Model @JvmOverloads constructor(
        var modelName: String = "",
        var modelLabels: String = "",
        var threshold: Float = 0.5f,
        var inputSize: Int = 300,
        var imageMean: Float = 127.5f,
        var imageStd: Float = 127.5f,
        var isQuantized: Boolean = false
    )

    /**
     * allowShutterButton enables or disables the button; hideShutterButton removes it from the
     * layout.
     */
    class ShutterButton @JvmOverloads constructor(
        var allowShutterButton: Boolean = true,
        var hideShutterButton: Boolean = false
    )
}
