// Stand-in for ML Kit's image labeling options (see ImageLabeling.kt beside the label package).
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = ImageLabelerOptions()
    }
}
