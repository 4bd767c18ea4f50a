package com.zalvazo.screens

/**
 * A failed sign-in, with the field it belongs to when that can be
 * pinpointed, so it can be shown under that field.
 */
data class AuthProblem(val field: AuthField?, val message: String)
