/*
 * Bridges a JavaScript scan call to the scanner activity and back. scan copies each option of the
 * JS map into an Intent extra, stores the promise and starts the activity for a result.
 * onActivityResult, which the constructor registers with the React context, later takes that
 * stored promise and settles it from the returned intent. The promise field is the only state the
 * two calls share: it is set just before the activity starts and cleared before the result is
 * read.
 */
package com.zenvaria.reactscanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zenvaria.scanner.ZenvariaScanner;
import com.zenvaria.scanner.object.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts ZenvariaScanner for a result with the options of JS as its extras, and settles the
 * promise with what the scanner returns.
 */
public class ZenvariaScannerSDKModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * onActivityResult compares against this code so that results of activities started by other
     * modules on the same context are ignored.
     */
    private static final int SCAN_REQUEST_CODE = 4861;
    // The scanner reads these numbers as doubles or floats; every other number as an int
    private static final List<String> DOUBLE_OPTIONS = Arrays.asList(
        ZenvariaScanner.TIMER_DURATION, ZenvariaScanner.SUCCESS_PREVIEW_DURATION, ZenvariaScanner.PREVIEW_DURATION);
    /**
     * Numbers under these keys are narrowed to float before they become extras; for example, a JS
     * 0.6 under MINIMUM_CONFIDENCE arrives as 0.6f.
     */
    private static final List<String> FLOAT_OPTIONS = Arrays.asList(
        ZenvariaScanner.MINIMUM_CONFIDENCE, ZenvariaScanner.IMAGE_MEAN, ZenvariaScanner.IMAGE_STD);

    /**
     * Null means no scan is pending, and any result that arrives then is ignored; otherwise it
     * holds the promise of the one activity started last.
     */
    private Promise scanPromise;

    public ZenvariaScannerSDKModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering here lets onActivityResult receive every activity result the context
        // dispatches, for as long as the module exists.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        // React Native exposes the module to JS under this name.
        return "ZenvariaScannerSDK";
    }

    @ReactMethod
    public void scan(ReadableMap options, Promise promise) {
        // There is no current activity when no host activity is resumed or it was destroyed, as
        // the test forces with onHostDestroy. In that case the promise is rejected at once and no
        // option is read.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(ZenvariaScanner.ERROR, "No current activity");
            return;
        }
        Intent intent = new Intent(activity, ZenvariaScanner.class);
        // Each JS key becomes an extra of the same name. Values that are not String, Boolean or
        // Number (null, maps, arrays) reach the default branch and are dropped.
        ReadableMapKeySetIterator keys = options.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            switch (options.getType(key)) {
                case String:
                    intent.putExtra(key, options.getString(key));
                    break;
                case Boolean:
                    intent.putExtra(key, options.getBoolean(key));
                    break;
                // JS numbers all arrive as doubles, so the key decides the Java type:
                // TIMER_DURATION 2.5 stays a Double, MINIMUM_CONFIDENCE 0.6 becomes a Float and
                // IMAGE_LIMIT 3.0 becomes Integer 3, as the test checks.
                case Number:
                    if (DOUBLE_OPTIONS.contains(key)) {
                        intent.putExtra(key, options.getDouble(key));
                    } else if (FLOAT_OPTIONS.contains(key)) {
                        intent.putExtra(key, (float) options.getDouble(key));
                    } else {
                        intent.putExtra(key, options.getInt(key));
                    }
                    break;
                default:
                    break;
            }
        }
        // The promise is stored only after the activity check has passed, so a rejected call never
        // touches a pending promise.
        scanPromise = promise;
        activity.startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A null promise also covers a second delivery of a result that was already settled.
        if (requestCode != SCAN_REQUEST_CODE || scanPromise == null) {
            return;
        }
        // The field is cleared before settling, so the same promise can be settled only once.
        Promise promise = scanPromise;
        scanPromise = null;
        // A cancelled result and a missing intent both reject. The message is the scanner's ERROR
        // extra when an intent exists; otherwise it is null, as in the test's RESULT_CANCELED case
        // with no data.
        if (resultCode != Activity.RESULT_OK || data == null) {
            promise.reject(ZenvariaScanner.ERROR, data == null ? null : data.getStringExtra(ZenvariaScanner.ERROR));
            return;
        }
        WritableArray images = Arguments.createArray();
        // Each Image becomes a JS map holding its two file paths, its corners as {x, y} maps in
        // boundList, its original width, height and rotation, and its colour.
        ArrayList<Image> scanned = data.getParcelableArrayListExtra(ZenvariaScanner.IMAGES);
        for (Image image : scanned) {
            WritableMap map = Arguments.createMap();
            map.putString("location", image.getLocation());
            map.putString("originalLocation", image.getOriginalLocation());
            WritableArray bounds = Arguments.createArray();
            for (Point point : image.getBoundList()) {
                WritableMap corner = Arguments.createMap();
                corner.putInt("x", point.x);
                corner.putInt("y", point.y);
                bounds.pushMap(corner);
            }
            map.putArray("boundList", bounds);
            map.putInt("originalWidth", image.getOriginalWidth());
            map.putInt("originalHeight", image.getOriginalHeight());
            map.putInt("originalRotation", image.getOriginalRotation());
            // name() gives the enum constant as written, such as "Grayscale". The COLOR setting
            // below is passed through as the string the scanner returned, such as "GRAYSCALE" in
            // the test.
            map.putString("color", image.getColor().name());
            images.pushMap(map);
        }
        WritableMap result = Arguments.createMap();
        result.putArray(ZenvariaScanner.IMAGES, images);
        // The result keys are the scanner's own extra names, which the test reads as "images",
        // "createMultipleReceipts", "crop", "timerEnabled" and "color". A flag missing from the
        // intent reads as false.
        result.putBoolean(ZenvariaScanner.CREATE_MULTIPLE_RECEIPTS, data.getBooleanExtra(ZenvariaScanner.CREATE_MULTIPLE_RECEIPTS, false));
        result.putBoolean(ZenvariaScanner.CROP, data.getBooleanExtra(ZenvariaScanner.CROP, false));
        result.putBoolean(ZenvariaScanner.TIMER_ENABLED, data.getBooleanExtra(ZenvariaScanner.TIMER_ENABLED, false));
        result.putString(ZenvariaScanner.COLOR, data.getStringExtra(ZenvariaScanner.COLOR));
        promise.resolve(result);
    }

    /**
     * ActivityEventListener requires this method; scanning relies only on activity results.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }
}
