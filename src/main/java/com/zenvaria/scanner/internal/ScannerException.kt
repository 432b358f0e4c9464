package com.zenvaria.scanner.internal

/**
 * An exception indicating that an error has occurred in the Scanner SDK.
 */
class ScannerException constructor(message: String) : Exception(message)
