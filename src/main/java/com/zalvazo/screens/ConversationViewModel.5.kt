package com.zalvazo.screens

import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ApiError
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ContentPreferencesApi
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.Member
import com.zalvazo.net.householdErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class ConversationViewModel(
    private val household: Household,
    private val api: HouseholdsApi,
    private val chat: ChatApi,
) {

    /** Whether the member's content preferences ask to avoid profanity. */
    private val _avoidProfanity = MutableStateFlow(false)

    /** The signed-in member's person id, used by [isMine]. */
    private val _mePersonId = MutableStateFlow<String?>(null)

    /** Household members. */
    private val _roster = MutableStateFlow<List<Member>>(emptyList())

    /** Whether the signed-in member may manage groups. */
    private val _mayManage = MutableStateFlow(false)

    private var markedSeq = 0

    /**
     * Load the member's content preferences. A failure leaves profanity filtering off.
     */
    suspend fun loadContentPreferences() {
        _avoidProfanity.value =
            try {
                ContentPreferencesApi(api.client).read().avoidProfanity
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being turned into a
                // default value.
                throw e
            } catch (_: Exception) {
                false
            }
    }

    /** Load the messages, then the roster and the caller. */
    suspend fun load() {
        _state.value = ConversationState.Loading
        try {
            show(chat.messages(household.id, _thread.value.id), replacing = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A missing route reads as unavailable, a 404 as absent; anything else is an error.
            _state.value = errorStateFor(e)
            // When the messages fail, the roster, caller, starter and read mark are all skipped.
            return
        }
        // Best-effort pieces: a failure leaves an empty roster or no caller.
        _roster.value =
            try {
                api.members(household.id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
        val caller =
            try {
                api.me(household.id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        _mePersonId.value = caller?.personId
        // Management needs the capability and no safe mode. An unknown caller never manages.
        _mayManage.value = caller != null && "groups.manage" in caller.capabilities && !caller.safeMode
        if (isSubthread()) loadStarter()
        syncStoredAsk()
        markRead()
    }

    /**
     * Tell the server the newest message seen. A failure is silently ignored.
     */
    private suspend fun markRead() {
        val seq = lastSeq
        // markedSeq only advances after a successful call, so a failed mark is retried on the next
        // load, and a seq at or below the last mark sends nothing.
        if (seq <= markedSeq) return

        try {
            chat.markRead(household.id, _thread.value.id, seq)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }

        markedSeq = seq
    }

    /**
     * Stays false until the caller is known, and assistant messages never count as mine.
     */
    fun isMine(message: ChatMessage): Boolean = _mePersonId.value?.let { !message.isAssistant && message.authorPersonId == it } ?: false

    /** Prefill the composer with the configured assistant's handle, client-side only. */
    fun raiseAssistant() {
        val cue = "@" + AssistantCopy.render("{assistant}", assistantName)
        // The check ignores case, so a handle typed in another case still counts and is not added
        // twice.
        if (_draft.value.contains(cue, ignoreCase = true)) return

        // With an empty draft this gives the cue plus one space. With "hi" it gives "<cue> hi ".
        // The trailing space leaves the cursor ready for the next word.
        _draft.value = "$cue ${_draft.value}".trim() + " "
    }

    /** Set the group's Bobby mode. */
    suspend fun setBobbyMode(mode: String) {
        val current = _thread.value
        if (mode == current.bobbyMode) return

        val updated =
            try {
                chat.setBobbyMode(household.id, current.id, mode)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Failure leaves the mode as it was.
                return
            }
        // Only the server's kind, title, mode and update time replace the current values. Other
        // thread fields are kept.
        _thread.value = current.copy(kind = updated.kind, title = updated.title, bobbyMode = updated.bobbyMode, updatedAt = updated.updatedAt)

        _accessApplied.value = true
    }

    private fun errorStateFor(e: Exception): ConversationState =
        when {
            ChatApi.routeIsMissing(e) -> ConversationState.Unavailable
            e is ApiError && e.status == 404 -> ConversationState.Absent
            else -> ConversationState.Error(householdErrorMessage(e, assistantName = assistantName))
        }
}
