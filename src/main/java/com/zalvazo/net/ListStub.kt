/*
 * Serializable summary of a list; kind and listTypeId may be absent when decoding.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class ListStub(val id: String, val title: String, val kind: String? = null, val listTypeId: String? = null)
