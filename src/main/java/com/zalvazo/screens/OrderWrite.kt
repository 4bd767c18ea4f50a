package com.zalvazo.screens

/**
 * One entry of a reorder write payload — an item id and its new sort position.
 */
data class OrderWrite(
    val id: String,
    val sortOrder: Int,
)
