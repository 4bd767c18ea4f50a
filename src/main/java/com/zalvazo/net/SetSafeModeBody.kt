/*
 * A kotlinx-serializable payload holding one boolean, encoded by default under the key safeMode.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class SetSafeModeBody(val safeMode: Boolean)
