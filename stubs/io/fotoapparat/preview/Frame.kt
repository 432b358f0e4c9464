// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// one preview frame (NV21 bytes) with its size and rotation.
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)
