package com.zalvazo.screens

// The status chip shown on a home's tool-group row.
sealed interface ToolsChip {
    data object NotConnected : ToolsChip

    /**
     * Only Blocked carries data, its count; the other chips are singletons.
     */
    data class Blocked(val count: Int) : ToolsChip

    data object Active : ToolsChip
}
