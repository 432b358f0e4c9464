/*
 * Runs three hosts in one Robolectric run, driven by system properties. First it starts the
 * scanner activity with the licence and options as extras. Then it opens the review screen with
 * image files and presses done. Last it calls the React module as JS would, with the same options,
 * and feeds the scanner's result back. Each step prints a result code with its extras, or the
 * promise call, instead of asserting. example.options feeds steps 1 and 3; example.images feeds
 * step 2 only.
 */
package com.zenvaria.example

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Point
import android.view.View
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.squareup.picasso.PicassoProvider
import com.zenvaria.reactscanner.ZenvariaScannerSDKModule
import com.zenvaria.reactscanner.ZenvariaScannerSDKPackage
import com.zenvaria.scanner.PreviewActivity
import com.zenvaria.scanner.R
import com.zenvaria.scanner.ZenvariaScanner
import com.zenvaria.scanner.`object`.Image
import com.zenvaria.scanner.`object`.ImageColor
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library's example, not a test (see README, "Running the example"): a host app that starts the scanner,
 * the review screen and the React Native module with what the command line gives, and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val app = RuntimeEnvironment.getApplication()

    // Option values are typed as written: true/false Boolean, 3 Int, 2.5 Double, 0.6f Float, anything else String
    private fun typed(v: String): Any = when {
        // The branch order decides the type. "true" is a Boolean, "3" is caught as an Int before
        // any other numeric branch, "0.6f" is a Float because that check comes before Double,
        // "2.5" is a Double, and "abc" stays a String.
        v == "true" || v == "false" -> v.toBoolean()
        v.toIntOrNull() != null -> v.toInt()
        v.endsWith("f") && v.dropLast(1).toFloatOrNull() != null -> v.dropLast(1).toFloat()
        else -> v.toDoubleOrNull() ?: v
    }

    /**
     * Formats an extra for printing. An Image shows its fields, with bounds as (x,y) pairs; a list
     * is formatted element by element through show; anything else uses toString.
     */
    private fun show(value: Any?): String = when (value) {
        is Image -> value.run { "Image($location, original=$originalLocation, bounds=${boundList.map { "(${it.x},${it.y})" }}, " +
            "${originalWidth}x$originalHeight, rotation=$originalRotation, $color)" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    /**
     * Bundle.get is deprecated, hence the suppression. Keys are sorted so the output order is
     * stable, and "none" is printed when the activity set no result intent.
     */
    @Suppress("DEPRECATION")
    private fun result(activity: Activity) = shadowOf(activity).run {
        "result code $resultCode (${if (resultCode == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"}), extras " +
            (resultIntent?.extras?.let { e -> e.keySet().sorted().joinToString(", ", "{", "}") { "$it=${show(e.get(it))}" } } ?: "none")
    }

    @Test
    fun run() {
        val license = System.getProperty("example.license")
        // Entries without "=" are skipped. Key and value split at the first "=", so "a=b=c" gives
        // key a and value "b=c". The licence is added last, so it overrides any LICENSE entry in
        // the options.
        val options = System.getProperty("example.options", "").split(",").filter { "=" in it }
            .associate { it.substringBefore("=").trim() to typed(it.substringAfter("=").trim()) } +
            (license?.let { mapOf(ZenvariaScanner.LICENSE to it) } ?: emptyMap())
        // Blank entries are dropped, so an empty property yields no images.
        val files = System.getProperty("example.images", "").split(",").filter { it.isNotBlank() }

        // 1. The scanner, started with the licence and the options as extras
        val scan = Intent(app, ZenvariaScanner::class.java)
        // Each value picks the putExtra overload of its Kotlin type, so an Int option arrives as
        // an Integer extra here, while in step 3 it reaches the module as a double.
        options.forEach { (key, v) ->
            when (v) {
                is Boolean -> scan.putExtra(key, v); is Int -> scan.putExtra(key, v); is Float -> scan.putExtra(key, v)
                is Double -> scan.putExtra(key, v); else -> scan.putExtra(key, v.toString())
            }
        }
        // setup runs create, start and resume; whatever result the scanner set during them is
        // printed.
        println("ZenvariaScanner: " + result(Robolectric.buildActivity(ZenvariaScanner::class.java, scan).setup().get()))

        // 2. The review screen with the image files; the user presses done
        val images = ArrayList(files.map { file ->
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(file, it) }
            // inJustDecodeBounds reads only the size without decoding pixels. The file then serves
            // as both paths, with bounds on its four corners clockwise from the top left, rotation
            // 0 and colour Original.
            val (w, h) = size.outWidth to size.outHeight
            Image(file, file, listOf(Point(0, 0), Point(w, 0), Point(w, h), Point(0, h)), w, h, 0, ImageColor.Original)
        })
        Robolectric.setupContentProvider(PicassoProvider::class.java) // Android starts the manifest's providers; Robolectric does not
        val preview = Robolectric.buildActivity(PreviewActivity::class.java,
            Intent(app, PreviewActivity::class.java).putParcelableArrayListExtra("images", images)).setup().get()
        // Clicking done makes the review screen set its result and finish.
        preview.findViewById<View>(R.id.done_button).performClick()
        println("PreviewActivity after done: " + result(preview))

        // 3. React Native: JS calls scan(options) (numbers as doubles); the host hands the activity result back
        val reactContext = ReactApplicationContext(app)
        // A plain activity acts as the React host, so the module has an activity to start the
        // scanner from.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val module = ZenvariaScannerSDKPackage().createNativeModules(reactContext).single() as ZenvariaScannerSDKModule
        // Resuming the host makes it the context's current activity; without this, scan would
        // reject with "No current activity".
        reactContext.onHostResume(host)
        // The mock's default answer prints every call's method name and arguments and returns
        // null, so whether the promise was resolved or rejected shows up in the output.
        val promise = mock(Promise::class.java) { println("React promise: ${it.method.name}${it.arguments.toList()}"); null }
        // JavaOnlyMap.of takes alternating keys and values; numbers are converted to double
        // because that is how JS numbers reach a module.
        module.scan(JavaOnlyMap.of(*options.flatMap { (k, v) -> listOf(k, if (v is Number) v.toDouble() else v) }.toTypedArray()), promise)
        val started = shadowOf(host).nextStartedActivityForResult
        val scanner = shadowOf(Robolectric.buildActivity(ZenvariaScanner::class.java, started.intent).setup().get())
        // The context forwards this to the module's onActivityResult, which settles the printing
        // promise.
        reactContext.onActivityResult(host, started.requestCode, scanner.resultCode, scanner.resultIntent)
    }
}
