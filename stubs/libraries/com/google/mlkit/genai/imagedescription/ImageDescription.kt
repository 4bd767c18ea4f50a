// Stand-in for ML Kit GenAI image description (com.google.mlkit:genai-image-description), which no
// registry here serves: an on-device model (Gemini Nano). Only the members the app calls; the
// feature status answers 0 (unavailable), the path the app handles by falling back to text and labels.
package com.google.mlkit.genai.imagedescription

import android.content.Context
import android.graphics.Bitmap
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.Closeable

class ImageDescriberOptions private constructor() {
    class Builder internal constructor() {
        fun build(): ImageDescriberOptions = ImageDescriberOptions()
    }

    companion object {
        @JvmStatic fun builder(context: Context): Builder = Builder()
    }
}

class ImageDescriptionRequest private constructor(val image: Bitmap) {
    class Builder internal constructor(private val image: Bitmap) {
        fun build(): ImageDescriptionRequest = ImageDescriptionRequest(image)
    }

    companion object {
        @JvmStatic fun builder(image: Bitmap): Builder = Builder(image)
    }
}

class ImageDescriptionResult(val description: String)

/** Describes a picture in a sentence, where the device has the model. */
class ImageDescriber internal constructor() : Closeable {
    /** 0: the feature is unavailable on this device. */
    fun checkFeatureStatus(): ListenableFuture<Int> = Futures.immediateFuture(0)

    fun runInference(request: ImageDescriptionRequest): ListenableFuture<ImageDescriptionResult> =
        Futures.immediateFailedFuture(UnsupportedOperationException("Image description is not available on this device."))

    override fun close() = Unit
}

object ImageDescription {
    @JvmStatic fun getClient(options: ImageDescriberOptions): ImageDescriber = ImageDescriber()
}
