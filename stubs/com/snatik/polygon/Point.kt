// Small working replacement for the snatik Polygon library (not available here): a 2-D point.
package com.snatik.polygon

data class Point(val x: Double, val y: Double)
