package com.zenvaria.scanner.internal

/**
 * One camera frame: YUV420/NV21 bytes and its size and rotation. data is dropped when a result is
 * cleared.
 */
class ImageFrame(var data: ByteArray?, val width: Int, val height: Int, val rotation: Int)
