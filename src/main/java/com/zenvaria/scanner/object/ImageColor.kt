/*
 * Three colour constants. The React module sends name(), so renaming a constant changes the string
 * JS receives.
 */
package com.zenvaria.scanner.`object`

/**
 * The colour an image is saved in. Image parcels the ordinal, so the order stays.
 */
enum class ImageColor {
    Original,
    Grayscale,
    BlackWhite
}
