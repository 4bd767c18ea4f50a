package com.zalvazo.screens

import com.zalvazo.net.HouseholdTool

// One capability bucket of a tool-group detail: the holders of `capability` and the tools
// listed beneath it.
data class ToolSection(
    val capability: String,
    val holders: List<String>,
    val tools: List<HouseholdTool>,
)
