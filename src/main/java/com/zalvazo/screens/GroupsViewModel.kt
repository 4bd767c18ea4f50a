package com.zalvazo.screens

import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ApiError
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdGroup
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Member
import com.zalvazo.net.householdErrorMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The groups of a household, who else is in the house, and what a group holds.
 *
 * The caller's identity is asked for first, so that what is offered can depend on
 * whether a change would touch the caller's own groups.
 */
class GroupsViewModel(
    val household: Household,
    private val api: HouseholdsApi,
    private val store: ActiveHouseholdStore,
) {
    private val _state = MutableStateFlow<GroupsState>(GroupsState.Loading)
    val state: StateFlow<GroupsState> = _state.asStateFlow()

    /** Who is signed in, once we know. */
    private val _mePersonId = MutableStateFlow<String?>(null)
    val mePersonId: StateFlow<String?> = _mePersonId.asStateFlow()

    /** Whether that person is in safe mode. */
    private val _meSafeMode = MutableStateFlow(false)
    val meSafeMode: StateFlow<Boolean> = _meSafeMode.asStateFlow()

    /**
     * Who is in this household, so joining a group can be choosing a person out of a
     * list.
     */
    private val _roster = MutableStateFlow<List<Member>>(emptyList())
    val roster: StateFlow<List<Member>> = _roster.asStateFlow()

    suspend fun load() {
        _state.value = GroupsState.Loading
        try {
            // If this call or the groups call fails, the state becomes Error, but an id and safe
            // mode already set keep their values.
            val me = api.me(household.id)
            _mePersonId.value = me.personId
            _meSafeMode.value = me.safeMode
            val groups = api.groups(household.id)
            // The roster only feeds the add picker. If it cannot be read, the groups
            // are still shown.
            _roster.value = try {
                api.members(household.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            // The choice depends on the caller's own capabilities, not on those of any group.
            _state.value = if ("groups.manage" in me.capabilities) {
                GroupsState.Populated(groups)
            } else {
                // Without the right to change groups, they are shown without controls.
                GroupsState.ReadOnly(groups)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = GroupsState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
        }
    }

    /** Take [personId] out of [group]. */
    suspend fun remove(personId: String, group: HouseholdGroup) {
        // Saving carries the groups of whatever state is current, so the list stays on screen
        // while the call runs.
        _state.value = GroupsState.Saving(_state.value.groups)
        try {
            api.removeFromGroup(household.id, group.id, personId)
            // The reload catches its own failures and shows its own error, so only the add or
            // remove call itself reaches the catches below.
            load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            // A 409 carries the server's own reason, which is shown unless it is the
            // generic one.
            _state.value = GroupsState.Error(
                when (e.status) {
                    // Any 403 from a removal is shown as the safe mode refusal, whatever the
                    // server's detail says.
                    403 -> "Safe mode means you cannot change your own groups. Somebody who manages groups here can do it for you."
                    409 -> if (e.detail == "Something went wrong. Try again.") {
                        householdErrorMessage(e, store.rememberedAssistantName())
                    } else {
                        e.detail
                    }
                    else -> householdErrorMessage(e, store.rememberedAssistantName())
                },
            )
        } catch (e: Exception) {
            _state.value = GroupsState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
        }
    }

    /** Add [personId] to [group]. */
    suspend fun add(personId: String, group: HouseholdGroup) {
        _state.value = GroupsState.Saving(_state.value.groups)
        try {
            api.addToGroup(household.id, group.id, personId)
            load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            // Unlike removal, a 409 here gets the general message and not the server's detail.
            _state.value = GroupsState.Error(
                if (e.status == 403) "Safe mode means you cannot change your own groups. Somebody who manages groups here can do it for you."
                else householdErrorMessage(e, store.rememberedAssistantName()),
            )
        } catch (e: Exception) {
            _state.value = GroupsState.Error(householdErrorMessage(e, store.rememberedAssistantName()))
        }
    }

    companion object {
        /** The group that cannot be emptied here. */
        const val CREATOR_SLUG = "creator"

        /**
         * What a group is reported to hold, in its own words rather than the names of
         * the keys.
         */
        fun holds(capabilities: List<String>): String {
            // An empty list and a list of keys with no words give the same sentence.
            if (capabilities.isEmpty()) return "This group allows nothing on its own."
            // A group that can change groups can give itself anything, so that is the
            // one thing said about it.
            if ("groups.manage" in capabilities) return "People in this group can change groups, including this one."
            // Sorting the keys first gives the same sentence whatever order the server sends them
            // in. Keys with no words are dropped here.
            val words = capabilities.sorted().mapNotNull(::word)
            // Keys without words are counted rather than named.
            if (words.isEmpty()) return "This group allows nothing on its own."
            // Each key without words counts once, duplicates included. For example, ["x.y",
            // "photos.read", "lists.read"] gives two words and more = 1, so the text is "Allows:
            // see lists, see photographs, and 1 more."
            val more = capabilities.size - words.size
            val listed = words.joinToString(", ")
            return if (more > 0) "Allows: {what}, and {count} more."
                .replace("{what}", listed).replace("{count}", more.toString())
            else "Allows: {what}.".replace("{what}", listed)
        }

        /**
         * What that one capability lets somebody do, or null if it is not a key this
         * build has words for.
         */
        fun word(capability: String): String? = when (capability) {
            "people.read" -> "see who is here"
            "people.invite" -> "invite people"
            "calendar.read" -> "see the calendar"
            "calendar.manage" -> "change the calendar"
            "calendar.share" -> "share a calendar with another house"
            "places.read" -> "see addresses"
            "places.manage" -> "change addresses"
            "photos.read" -> "see photographs"
            "photos.write" -> "add photographs"
            "photos.delete" -> "delete photographs"
            "lists.read" -> "see lists"
            "lists.write" -> "change lists"
            "lists.share" -> "share a list with another house"
            "journal.read" -> "read the journal"
            "journal.manage" -> "change the journal's settings"
            "people.remember" -> "record facts about people"
            "notes.read_others" -> "read notes about other people"
            "storage.manage" -> "change where files go"
            "model.manage" -> "change which model answers"
            "money.spend" -> "spend money"
            "skills.author" -> "write skills"
            "devices.control" -> "control devices"
            "food.manage" -> "manage recipes and meals"
            "files.read" -> "read files and the web"
            "comms.send" -> "send email and text"
            "receipts.read" -> "see receipts"
            "receipts.write" -> "add receipts"
            else -> null
        }

        /**
         * Why taking [personId] out of [group] should not be sent, or null when it is
         * safe to send.
         *
         * Someone has to be able to change groups, and the Creator group has to keep
         * somebody in it.
         */
        fun refusalForRemoving(
            personId: String,
            group: HouseholdGroup,
            groups: List<HouseholdGroup>,
            me: String?,
            safeMode: Boolean,
        ): String? {
            // This check comes before the emptying check, so in safe mode the caller cannot leave
            // any group, not only the last one.
            if (safeMode && personId == me) return "Safe mode means you cannot change your own groups. Somebody who manages groups here can do it for you."
            // Emptying means the person is the group's only member. If others remain, or the
            // person is not in the group, the removal is allowed.
            val emptying = group.members.size == 1 &&
                group.members.first().personId == personId
            if (!emptying) return null
            // The Creator check comes first, so emptying that group is refused even when it cannot
            // manage groups. Emptying any other group that cannot manage groups is allowed.
            return if (group.slug == CREATOR_SLUG) "The Creator group has to keep somebody in it. Add another person to it first, then take this one out."
            else if (!group.canManage) null
            else if (groups.any { it.id != group.id && it.canManage && it.members.isNotEmpty() }) {
                // Somebody else can still change groups.
                null
            } else {
                "Somebody has to be able to manage groups here. Put another person in a group that can, then take this one out."
            }
        }
    }
}
