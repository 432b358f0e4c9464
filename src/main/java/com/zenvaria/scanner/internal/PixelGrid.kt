package com.zenvaria.scanner.internal

/**
 * Contains a map of pixels with a certain width and height
 */
class PixelGrid(val map: IntArray, val width: Int, val height: Int)
