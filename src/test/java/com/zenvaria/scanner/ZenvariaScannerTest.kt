package com.zenvaria.scanner

import android.app.Activity
import android.content.Intent
import com.zenvaria.scanner.internal.LicenseVerifier
import com.zenvaria.scanner.internal.ScannerException
import com.zenvaria.scanner.view.CameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenvariaScannerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun resetSetup() {
        ZenvariaScanner.license = ""
        ZenvariaScanner.images = ZenvariaScanner.Images()
        ZenvariaScanner.colors = ZenvariaScanner.Colors()
        ZenvariaScanner.durations = ZenvariaScanner.Durations()
    }

    private fun refusal(license: String?): String =
        try {
            LicenseVerifier().verifyLicense(license, app)
            "accepted"
        } catch (e: ScannerException) {
            e.message!!
        }

    private fun startScanner(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(ZenvariaScanner::class.java, intent).setup().get()
        assertNotNull(activity.findViewById<CameraView>(R.id.receipt_recogniser_view))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        return activity
    }

    @Test
    fun optionsAreReadIntoSetupAndAMissingLicenceIsRefused() {
        val intent = Intent(app, ZenvariaScanner::class.java)
            .putExtra(ZenvariaScanner.IMAGE_LIMIT, 7)
            .putExtra(ZenvariaScanner.OUTPUT_FILENAME, "scan-%dateTime%")
            .putExtra(ZenvariaScanner.CROP_PADDING_WIDTH, 20)
            .putExtra(ZenvariaScanner.DEFAULT_COLOR, "grayscale")
            .putExtra(ZenvariaScanner.TIMER_DURATION, 2.5)
            .putExtra(ZenvariaScanner.MINIMUM_CONFIDENCE, 0.7f)
            .putExtra(ZenvariaScanner.ALLOW_TIMER, false)
        val activity = startScanner(intent)

        assertEquals("No license given", shadowOf(activity).resultIntent.getStringExtra(ZenvariaScanner.ERROR))
        assertEquals(7, ZenvariaScanner.images.imageLimit)
        assertEquals("scan-%dateTime%", ZenvariaScanner.images.outputFileName)
        assertEquals(20, ZenvariaScanner.images.cropPadding.width)
        assertEquals(ZenvariaScanner.DefaultColor.GRAYSCALE, ZenvariaScanner.colors.defaultColor)
        assertEquals(2.5, ZenvariaScanner.durations.timerDuration, 0.0)
        assertEquals(0.7f, ZenvariaScanner.model.threshold, 0f)
        assertFalse(ZenvariaScanner.menu.allowTimer)
    }

    @Test
    fun aLicenceTextEndsWithTheVerifiersRefusal() {
        val activity = startScanner(Intent(app, ZenvariaScanner::class.java).putExtra(ZenvariaScanner.LICENSE, "Q2FwYWJpbGl0eTtTY2FubmVy"))
        val error = shadowOf(activity).resultIntent.getStringExtra(ZenvariaScanner.ERROR)
        assertEquals(refusal("Q2FwYWJpbGl0eTtTY2FubmVy"), error)
    }

    @Test
    fun licenceRulesRefuseEverything() {
        assertEquals("No license given", refusal(null))
        assertEquals("No license given", refusal(""))
        // The placeholder key cannot be read, so Base64 and plain text both end at the key error
        val keyError = refusal("not base64 at all!")
        assertTrue(keyError != "No license given" && keyError != "accepted")
        assertEquals(keyError, refusal("Q2FwYWJpbGl0eTtTY2FubmVyClNJRw=="))
    }
}
