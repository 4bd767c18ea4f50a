package com.zalvazo.net

import kotlinx.serialization.Serializable

// A labelled group of tools.
@Serializable
data class HouseholdToolGroup(val key: String, val label: String, val tools: List<HouseholdTool>)
