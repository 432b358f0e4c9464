/*
 * Tests the React module in Robolectric with a real ReactApplicationContext and a plain host
 * activity. scan is called as React Native would call it, the started intent is read from the
 * host's shadow, and a result is delivered through reactContext.onActivityResult, which reaches
 * the module because its constructor registered it. The mocked promise is then checked. The tests
 * cover extra types and a licence refusal, the mapping of two scanned images into the resolved
 * value, and ignored results, cancelled results and a missing activity.
 */
package com.zenvaria.reactscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.zenvaria.scanner.ZenvariaScanner
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.`object`.ImageColor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenvariaScannerSDKModuleTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own context, host and promise
     * mock.
     */
    private val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val promise = mock(Promise::class.java)

    // What React Native does: the package makes the module, the host activity resumes, JS calls scan
    private fun scan(options: JavaOnlyMap): ZenvariaScannerSDKModule {
        val module = ZenvariaScannerSDKPackage().createNativeModules(reactContext).single() as ZenvariaScannerSDKModule
        // Resuming the host makes it the current activity that scan starts the scanner from.
        reactContext.onHostResume(host)
        module.scan(options, promise)
        return module
    }

    @Test
    fun theScannersLicenceRefusalRejectsThePromise() {
        // JS numbers arrive as doubles
        scan(JavaOnlyMap.of(ZenvariaScanner.LICENSE, "", ZenvariaScanner.IMAGE_LIMIT, 3.0,
            ZenvariaScanner.TIMER_DURATION, 2.5, ZenvariaScanner.MINIMUM_CONFIDENCE, 0.6,
            ZenvariaScanner.ALLOW_TIMER, false, ZenvariaScanner.DEFAULT_COLOR, "GRAYSCALE"))
        // nextStartedActivityForResult returns the intent and request code that scan started.
        val started = shadowOf(host).nextStartedActivityForResult
        val extras = started.intent.extras!!
        // Bundle.get is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val types = listOf(ZenvariaScanner.IMAGE_LIMIT, ZenvariaScanner.TIMER_DURATION, ZenvariaScanner.MINIMUM_CONFIDENCE,
            ZenvariaScanner.ALLOW_TIMER, ZenvariaScanner.DEFAULT_COLOR).map { extras.get(it)!!.javaClass.simpleName }
        // IMAGE_LIMIT 3.0 became Integer, TIMER_DURATION 2.5 stayed Double, MINIMUM_CONFIDENCE 0.6
        // became Float, and the Boolean and String options kept their types.
        assertEquals(listOf("Integer", "Double", "Float", "Boolean", "String"), types)

        // The scanner is really built from the started intent. Setting it up applies the options
        // to ZenvariaScanner's static settings, which the next two asserts read, and sets the
        // result that is fed back.
        val scanner = shadowOf(Robolectric.buildActivity(ZenvariaScanner::class.java, started.intent).setup().get())
        assertEquals(3, ZenvariaScanner.images.imageLimit)
        // A delta of 0 works because 0.6 narrowed to float equals the literal 0.6f exactly.
        assertEquals(0.6f, ZenvariaScanner.model.threshold, 0f)
        reactContext.onActivityResult(host, started.requestCode, scanner.resultCode, scanner.resultIntent)
        verify(promise).reject(ZenvariaScanner.ERROR, "No license given")
    }

    @Test
    fun twoScannedImagesResolveWithTheirFieldsAndTheSettings() {
        // Arguments is mocked statically only inside this block, so the module builds JavaOnlyMap
        // and JavaOnlyArray objects, which compare by value with the expected map below.
        mockStatic(Arguments::class.java).use { arguments ->
            arguments.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
            arguments.`when`<WritableArray> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
            // No options are needed; only the request code is used.
            scan(JavaOnlyMap())
            val requestCode = shadowOf(host).nextStartedActivityForResult.requestCode
            val corners = listOf(Point(0, 0), Point(40, 0), Point(40, 60), Point(0, 60))
            val images = arrayListOf(Image("/a.jpg", "/a-original.jpg", corners, 40, 60, 90, ImageColor.Grayscale),
                Image("/b.jpg", "/b-original.jpg", corners, 30, 20, 0, ImageColor.Original))
            // The result intent is built by hand the way the scanner returns it, then delivered
            // with RESULT_OK.
            val data = Intent().putParcelableArrayListExtra(ZenvariaScanner.IMAGES, images)
                .putExtra(ZenvariaScanner.CREATE_MULTIPLE_RECEIPTS, true).putExtra(ZenvariaScanner.CROP, false)
                .putExtra(ZenvariaScanner.TIMER_ENABLED, true).putExtra(ZenvariaScanner.COLOR, "GRAYSCALE")
            reactContext.onActivityResult(host, requestCode, Activity.RESULT_OK, data)

            // The captor takes the single value passed to resolve.
            val captor = ArgumentCaptor.forClass(Any::class.java)
            verify(promise).resolve(captor.capture())
            // JavaOnlyMap keeps numbers as JS does, as doubles
            val bounds = JavaOnlyArray.from(corners.map { JavaOnlyMap.of("x", it.x.toDouble(), "y", it.y.toDouble()) })
            fun image(name: String, w: Double, h: Double, rotation: Double, color: String) = JavaOnlyMap.of("location", "/$name.jpg",
                "originalLocation", "/$name-original.jpg", "boundList", bounds, "originalWidth", w,
                "originalHeight", h, "originalRotation", rotation, "color", color)
            // Image colours arrive as enum names such as "Grayscale", while the COLOR setting
            // keeps the scanner's string "GRAYSCALE".
            assertEquals(JavaOnlyMap.of("images", JavaOnlyArray.of(image("a", 40.0, 60.0, 90.0, "Grayscale"), image("b", 30.0, 20.0, 0.0, "Original")),
                "createMultipleReceipts", true, "crop", false, "timerEnabled", true, "color", "GRAYSCALE"), captor.value)
        }
    }

    @Test
    fun otherResultsAndAMissingActivity() {
        val module = scan(JavaOnlyMap())
        val requestCode = shadowOf(host).nextStartedActivityForResult.requestCode
        // another module's request is not this promise's; a scanner closed with no result rejects without a message
        reactContext.onActivityResult(host, requestCode + 1, Activity.RESULT_CANCELED, null)
        // The wrong request code fails the module's guard, so the promise stays pending and
        // untouched.
        verifyNoInteractions(promise)
        reactContext.onActivityResult(host, requestCode, Activity.RESULT_CANCELED, null)
        // With no intent there is no ERROR extra to read, so the rejection message is null.
        verify(promise).reject(ZenvariaScanner.ERROR, null as String?)

        val noHost = mock(Promise::class.java)
        // Destroying the host leaves the context without a current activity, so the next scan is
        // rejected at once.
        reactContext.onHostDestroy()
        module.scan(JavaOnlyMap(), noHost)
        verify(noHost).reject(ZenvariaScanner.ERROR, "No current activity")
    }
}
