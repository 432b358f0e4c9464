// Small working replacement for the snatik Polygon library (not available here): a polygon built
// vertex by vertex, with a ray-casting point-in-polygon test.
package com.snatik.polygon

class Polygon private constructor(private val vertices: List<Point>) {

    class Builder {
        private val vertices = mutableListOf<Point>()

        fun addVertex(point: Point): Builder {
            vertices.add(point)
            return this
        }

        fun build(): Polygon = Polygon(vertices.toList())
    }

    /** Even-odd rule: counts the edges crossed by a ray from [point] towards +x. */
    fun contains(point: Point): Boolean {
        var inside = false
        var j = vertices.size - 1
        for (i in vertices.indices) {
            val a = vertices[i]
            val b = vertices[j]
            if ((a.y > point.y) != (b.y > point.y) &&
                point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x
            ) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
