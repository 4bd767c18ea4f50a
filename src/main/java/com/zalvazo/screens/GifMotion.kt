package com.zalvazo.screens

import android.content.Context
import android.provider.Settings

/**
 * Whether GIFs animate, read from the system animator duration scale: a scale
 * of 0 means animations are turned off. The float overload depends only on
 * the scale value.
 */
internal object GifMotion {
    /**
     * A missing setting reads as 1, so GIFs animate unless the scale is set to 0.
     */
    fun animates(context: Context): Boolean = animates(
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ))

    fun animates(animatorScale: Float): Boolean = animatorScale > 0f
}
