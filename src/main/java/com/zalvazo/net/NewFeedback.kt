/*
 * Holds one feedback submission (its text and attachment list, plus app, device, locale and screen
 * context) as a serializable value.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer; householdId is the only
 * property that may be null.
 */
@Serializable
data class NewFeedback(
    val kind: String,
    val body: String,
    val clientId: String,
    val householdId: String?,
    val attachments: List<String>,
    val appVersion: String,
    val build: String,
    val platform: String,
    val osVersion: String,
    val deviceModel: String,
    val locale: String,
    val timezone: String,
    val screen: String,
)
