package com.zalvazo.screens

/** What comes next: its items and a lead line. */
data class NextUp(
    val items: List<NextUpItem> = emptyList(),
    val lead: String = "",
)
