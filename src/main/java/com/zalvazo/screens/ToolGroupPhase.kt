package com.zalvazo.screens

// Phase of a tool-group detail; each carries a stable name.
sealed interface ToolGroupPhase {
    /**
     * The name is fixed per phase, so Saving reports "saving" whichever tool is being saved.
     */
    val name: String

    data object Populated : ToolGroupPhase { override val name = "populated" }

    /** A save is in flight for this tool. */
    data class Saving(val tool: String) : ToolGroupPhase { override val name = "saving" }

    data class Error(val message: String) : ToolGroupPhase { override val name = "error" }
}
