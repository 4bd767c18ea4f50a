/*
 * Holds one assistantName string; kotlinx.serialization generates its serializer from the
 * annotation.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class SetAssistantNameBody(val assistantName: String)
