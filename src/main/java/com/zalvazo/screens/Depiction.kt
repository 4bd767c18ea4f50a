package com.zalvazo.screens

/**
 * What the assistant is shown for one item: a small [thumbnail] for the screen
 * and a larger rendering [sent] to the service.
 */
class Depiction(
    val thumbnail: ByteArray?,
    val sent: ByteArray?,
)
