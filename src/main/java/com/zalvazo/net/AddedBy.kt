package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Who enrolled this credential.
 */
@Serializable data class AddedBy(val personId: String, val name: String)
