/*
 * A disc holds either raw face bytes or an initial's text.
 */
package com.zalvazo.components

sealed interface DiscContent {
    data class Face(val bytes: ByteArray) : DiscContent

    data class Initial(val letter: String) : DiscContent
}
