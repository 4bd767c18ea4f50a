package com.zalvazo.screens

import com.zalvazo.net.HouseholdToolGroup

// The states a home's Tools panel can show; each carries a stable name.
sealed interface ToolsState {
    val name: String

    data object Loading : ToolsState { override val name = "loading" }

    data class Populated(val folders: List<HouseholdToolGroup>) : ToolsState {
        override val name = "populated"
    }

    data class Error(val message: String) : ToolsState { override val name = "error" }

    /**
     * ReadOnly carries no folder list, unlike Populated, so it has nothing to render from.
     */
    data object ReadOnly : ToolsState { override val name = "readOnly" }
}
