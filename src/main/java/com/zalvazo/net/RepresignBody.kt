/*
 * Serializable request body holding one integer field, fromPart, encoded by kotlinx.serialization.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
internal data class RepresignBody(val fromPart: Int)
