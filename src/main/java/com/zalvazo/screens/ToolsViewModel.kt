package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ApiError
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdTool
import com.zalvazo.net.HouseholdToolGroup
import com.zalvazo.net.ToolsApi
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ToolsViewModel(
    val household: Household,
    private val api: ToolsApi,
    private val assistant: String?,
) {
    private val _state = MutableStateFlow<ToolsState>(ToolsState.Loading)
    val state: StateFlow<ToolsState> = _state.asStateFlow()

    // Progress of a single tool save, kept apart from the list state.
    private val _phase = MutableStateFlow<ToolGroupPhase>(ToolGroupPhase.Populated)
    val phase: StateFlow<ToolGroupPhase> = _phase.asStateFlow()

    suspend fun load() {
        _state.value = ToolsState.Loading
        // Cancellation is rethrown so a cancelled load ends the coroutine instead of showing up as
        // an Error state.
        _state.value = try {
            ToolsState.Populated(api.tools(household.id))
        } catch (caught: CancellationException) {
            throw caught
        } catch (caught: Exception) {
            when {
                // 403: the household's tools can be seen but not changed.
                caught is ApiError && caught.status == 403 ->
                    ToolsState.ReadOnly
                else -> ToolsState.Error(householdErrorMessage(caught, assistant))
            }
        }
    }

    /** Flip one tool and reload the whole grant. */
    suspend fun setEnabled(tool: HouseholdTool, enabled: Boolean) {
        // The tool name rides along so the screen can mark which row is saving while the list
        // stays visible.
        _phase.value = ToolGroupPhase.Saving(tool.name)
        val saved: ToolGroupPhase = try {
            api.setEnabled(household.id, tool.name, enabled)
            ToolGroupPhase.Populated
        } catch (caught: CancellationException) {
            throw caught
        } catch (caught: Exception) {
            ToolGroupPhase.Error(
                "That change did not save. The switch shows what the household has now.",
            )
        }
        if (saved is ToolGroupPhase.Populated) {
            // The list is reloaded only after the save call returns, so the switches reflect the
            // server rather than the local flip.
            _state.value = try {
                ToolsState.Populated(api.tools(household.id))
            } catch (caught: CancellationException) {
                throw caught
            } catch (caught: Exception) {
                ToolsState.Error(householdErrorMessage(caught, assistant))
            }
        }
        _phase.value = saved
    }

    companion object {
        /** Connected tools that no group reaches. */
        fun blocked(folder: HouseholdToolGroup): Int =
            folder.tools.count { it.connected && it.groups.isEmpty() }

        fun chip(folder: HouseholdToolGroup): ToolsChip = when {
            // This is checked before blocked, so a set with no connected tools, including an empty
            // one, is NotConnected.
            folder.tools.none { it.connected } -> ToolsChip.NotConnected
            blocked(folder) > 0 -> ToolsChip.Blocked(blocked(folder))
            else -> ToolsChip.Active
        }

        /** "16 of 17 on" - and "15 of 17 built" when not everything has a home. */
        fun summary(folder: HouseholdToolGroup): String {
            val total = folder.tools.size
            val on = folder.tools.count { it.enabled }
            val line = buildString {
                // Example: 17 tools, 16 enabled, 15 connected gives "16 of 17 on · 15 of 17
                // built".
                append("{on} of {total} on".replace("{on}", on.toString())
                    .replace("{total}", total.toString()))
                val connected = folder.tools.count { it.connected }
                // The "built" part appears only when at least one tool is not connected.
                if (connected < total) {
                    append(" · ")
                    append(
                        "{connected} of {total} built".replace("{connected}", connected.toString())
                            .replace("{total}", total.toString()),
                    )
                }
            }
            val who = who(folder).joinToString(", ")
            // An empty tool set also lands here, giving "0 of 0 on · No group holds all of these".
            val reach = if (who.isEmpty()) {
                "No group holds all of these"
            } else {
                who
            }
            return "$line · $reach"
        }

        /** Tools grouped by the capability they call for, in the order each
         * capability first appears. Holders are the distinct groups named on
         * the section's tool rows. */
        fun sections(folder: HouseholdToolGroup): List<ToolSection> =
            folder.tools
                .groupBy { it.requiredCapability }
                .map { (capability, tools) ->
                    ToolSection(
                        capability = capability,
                        holders = tools.flatMap { it.groups }
                            .distinctBy { it.id }
                            .map { it.label },
                        tools = tools,
                    )
                }

        /** A section heading: the capability's plain word, or the raw key
         * when it has none, with its first letter capitalized. */
        fun heading(capability: String): String {
            val named = GroupsViewModel.word(capability) ?: capability
            return named.replaceFirstChar { it.uppercase() }
        }

        /** Callout for capabilities no group holds, or null when every
         * capability a tool asks for is actually held by somebody. */
        fun deadNote(folder: HouseholdToolGroup): String? {
            val dead = sections(folder).filter { it.holders.isEmpty() }
            if (dead.isEmpty()) return null
            // Several unheld capabilities read as "x and y". The count adds their sections' sizes,
            // for example 2 + 1 gives 3.
            val what = dead.joinToString(" and ") { section ->
                GroupsViewModel.word(section.capability) ?: section.capability
            }
            val count = dead.sumOf { it.tools.size }
            return ("“{capability}” is in the set and no group holds it, so {count} of " +
                "these tools cannot be called by anyone. Grant it to a group in " +
                "Groups, or leave it unheld on purpose.").replace("{capability}", what)
                .replace("{count}", count.toString())
        }

        /** Labels of the groups that reach every tool in the set. */
        fun who(folder: HouseholdToolGroup): List<String> {
            // A group that reaches every tool must be among the first tool's groups, so only those
            // are checked. Results keep the first tool's group order. An empty set gives an empty
            // list.
            val first = folder.tools.firstOrNull() ?: return emptyList()
            return first.groups
                .filter { group ->
                    folder.tools.all { tool -> tool.groups.any { it.id == group.id } }
                }
                .map { it.label }
        }

        /** Consequence text for the one thing a switch cannot show.
         * Empty when there is nothing to explain: the row's own switch is the
         * whole story. */
        fun help(tool: HouseholdTool, assistant: String?): String = when {
            // Connection is checked first, so an unconnected tool gets this text whether or not it
            // is enabled.
            !tool.connected -> "Not connected yet. Nothing happens when it is asked for, on or off."

            !tool.enabled -> AssistantCopy.render("Not offered to {assistant} in this household", assistant)

            else -> ""
        }

        /**
         * Only exactly 1 is singular; 0 gives "0 tools".
         */
        fun toolCount(count: Int): String = if (count == 1) "1 tool" else "{count} tools".replace("{count}", count.toString())
    }
}
