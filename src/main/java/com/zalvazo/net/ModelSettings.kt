package com.zalvazo.net

import kotlinx.serialization.Serializable

/** Model configuration. Without an explicit [isManaged], the managed model is used unless a configured endpoint is verified. */
@Serializable
data class ModelSettings(
    val configured: Boolean,
    val verified: Boolean,
    val isManaged: Boolean? = null,
    val endpointUrl: String? = null,
    val model: String? = null,
    val verifiedAt: String? = null,
) {
    /**
     * An explicit isManaged wins; otherwise only a configured and verified endpoint avoids the
     * managed model.
     */
    val usesManagedModel: Boolean get() = isManaged ?: (!configured || !verified)
}
