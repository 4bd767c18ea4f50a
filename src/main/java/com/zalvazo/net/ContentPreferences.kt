package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Global content display preference. When [avoidProfanity] is set, user text is masked on display.
 */
@Serializable
public data class ContentPreferences(val avoidProfanity: Boolean = false)
