package com.zalvazo.screens

/** The two halves of a person's name. */
data class NameParts(val given: String? = null, val family: String? = null)
