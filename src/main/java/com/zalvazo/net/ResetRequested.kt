/*
 * Serializable payload whose optional detail string decodes to null when the field is absent.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class ResetRequested(val detail: String? = null)
