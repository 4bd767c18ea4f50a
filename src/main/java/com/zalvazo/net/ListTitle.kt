/*
 * Serializable payload holding only a list title, with no identifier or other fields.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class ListTitle(val title: String)
