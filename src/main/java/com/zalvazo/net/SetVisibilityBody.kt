/*
 * A kotlinx-serializable payload holding one string, encoded by default under the key visibility.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class SetVisibilityBody(val visibility: String)
