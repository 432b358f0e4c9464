// Stand-in for the Fotoapparat camera library (not available here; there is no camera):
// what the camera supports. The stand-in supports no focus modes.
package io.fotoapparat.capability

import io.fotoapparat.parameter.FocusMode

class Capabilities(val focusModes: Set<FocusMode>)
