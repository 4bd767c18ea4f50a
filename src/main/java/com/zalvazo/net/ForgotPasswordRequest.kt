/*
 * Serializable request body holding one email string, encoded with kotlinx.serialization.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(val email: String)
