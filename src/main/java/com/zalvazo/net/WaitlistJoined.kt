/*
 * Serializable reply whose optional ok flag stays null whenever that field is absent.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class WaitlistJoined(val ok: Boolean? = null)
