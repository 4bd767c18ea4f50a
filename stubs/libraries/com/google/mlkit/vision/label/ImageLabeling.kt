// Stand-in for ML Kit's image labeling (com.google.mlkit:image-labeling), which no registry here
// serves: an on-device model. Only the members the app calls; the labeler answers that no model is
// available, the path the app already handles by showing no labels.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.Closeable

/** One thing seen in a picture, with how sure the model is. */
class ImageLabel(val text: String, val confidence: Float)

/** Labels what a picture shows. */
class ImageLabeler internal constructor() : Closeable {
    fun process(image: InputImage): Task<List<ImageLabel>> =
        Tasks.forException(UnsupportedOperationException("The image labeling model is not available on this device."))

    override fun close() = Unit
}

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions): ImageLabeler = ImageLabeler()
}
