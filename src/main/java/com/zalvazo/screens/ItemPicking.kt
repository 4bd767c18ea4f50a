package com.zalvazo.screens

/** Which of the two ends the picker is choosing for. */
internal enum class ItemPicking {
    Start,

    End,
}
