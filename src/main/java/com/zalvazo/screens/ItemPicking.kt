package com.zalvazo.screens

/** Which of the two ends the picker is choosing for. */
private enum class ItemPicking {
    /**
     * Private, so only code in this file can name it.
     */
    Start,

    End,
}
