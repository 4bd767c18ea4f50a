/*
 * Carries the caller's account and person ids, role, safe mode flag and capabilities as one
 * immutable value.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer here, so properties that have defaults may be
 * missing from decoded input.
 */
@Serializable
data class CallerIdentity(
    val accountId: String,
    val personId: String,
    val name: String? = null,
    val role: String,
    val safeMode: Boolean = false,
    val capabilities: List<String> = emptyList(),
    val onboarded: Boolean? = null,
    val details: PersonDetails? = null,
    val accountDetails: PersonDetails? = null,
    val avatar: Avatar? = null,
)
