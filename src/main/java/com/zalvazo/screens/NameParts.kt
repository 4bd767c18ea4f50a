package com.zalvazo.screens

/** The two halves of a person's name. */
data class NameParts(val firstName: String? = null, val lastName: String? = null)
