/*
 * Wraps a list of ObservedPart values so kotlinx.serialization can encode or decode them as one
 * object.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class FinalizeBody(val parts: List<ObservedPart>)
