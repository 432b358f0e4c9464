/*
 * Carries one finished scan to its observer: saved cropped and original image paths, plus crop
 * settings.
 */
package com.zenvaria.scanner.internal

import android.graphics.Point
import com.zenvaria.scanner.`object`.ImageColor

/**
 * As filled by ScanProcessor, bounds are in bitmap pixels and width and height give the uncropped
 * bitmap's size.
 */
class ScanOutput(var imageLocation: String, var originalImageLocation: String, var receiptBoundList: List<Point>, var width: Int, var height: Int, var rotation: Int, var color: ImageColor)
