/*
 * Serializable module-internal body carrying one flag, readsPhotos, as its only field.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class PhotoReadingBody(val readsPhotos: Boolean)
