package com.zalvazo.screens

import com.zalvazo.net.AcceptedVersion
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.StandingTerms
import com.zalvazo.net.TermsApi
import com.zalvazo.net.TermsDocument
import com.zalvazo.net.householdErrorMessage
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the agreement gate.
 *
 *   Looking at the agreement records.
 *     -> UpToDate / Outstanding
 *   Writing the agreement.
 *     -> Accepting, then Accepted once the re-read standing is clear
 *   The standing could not be read.
 *     -> Error
 *
 * Failure messages are built with the [ActiveHouseholdStore]'s remembered assistant name.
 * Cancellation rethrows - it is the scope dying, not a failed call.
 *
 * Acceptance is two steps, never one. The agreement is WRITTEN by [TermsApi.accept], after which
 * the standing is re-read and only a clear [StandingTerms] unlocks anything. The list accepted is
 * the exact list that was on screen, and the re-read only confirms the outcome.
 *
 * It does not unlock on a clean write alone: a document can be published between the two calls,
 * and the new version isn't agreed.
 */
class TermsStandingViewModel(
    private val api: TermsApi,
    private val store: ActiveHouseholdStore,
) {
    /**
     * Starts in Loading; nothing leaves it until load runs.
     */
    private val _state = MutableStateFlow<TermsStandingState>(TermsStandingState.Loading)
    val state: StateFlow<TermsStandingState> = _state.asStateFlow()

    /**
     * The agreement currently open in the reader, or null. Closing the reader loses nothing;
     * [state] still holds the document.
     */
    private val _reading = MutableStateFlow<TermsDocument?>(null)
    val reading: StateFlow<TermsDocument?> = _reading.asStateFlow()

    /**
     * The versions the person actually opened the reader for.
     *
     * This is SCREEN state, not an agreement record. The attestation in [TermsApi.accept] is the
     * outstanding set and nothing else; nothing here is sent anywhere.
     */
    private val _opened = MutableStateFlow<Set<String>>(emptySet())
    val opened: StateFlow<Set<String>> = _opened.asStateFlow()

    /**
     * Why the last acceptance attempt failed. `null` means there is nothing to explain.
     */
    private val _failure = MutableStateFlow<String?>(null)
    val failure: StateFlow<String?> = _failure.asStateFlow()

    /**
     * Open [document] in the reader, or close it with null - and count it as opened the moment it
     * is opened.
     */
    fun onRead(document: TermsDocument?) {
        // A set, so reopening the same version adds nothing; closing the reader with null never
        // clears what was opened.
        if (document != null) _opened.value = _opened.value + document.versionId
        _reading.value = document
    }

    suspend fun load() {
        _state.value = TermsStandingState.Loading
        // A fresh read drops any earlier acceptance failure, so an old message is not shown
        // against the new standing.
        _failure.value = null
        // A failed read replaces the whole state with Error, so any documents previously shown are
        // gone.
        _state.value = try {
            present(api.standing())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            TermsStandingState.Error(
                householdErrorMessage(error, store.rememberedAssistantName()),
            )
        }
    }

    /**
     * Agree to what is on screen - every outstanding version, as one attestation - and unlock
     * ONLY if re-reading the standing afterwards confirms the gate is clear.
     *
     * A refused or failed write leaves the gate up with the document still in front of the person,
     * and [failure] says why. Nothing unlocks on a write that did not visibly land.
     */
    suspend fun accept() {
        // Only acts from Outstanding. Once the state is Accepting, a repeated call returns without
        // sending a second attestation.
        val gate = _state.value as? TermsStandingState.Outstanding ?: return
        // Checked here as well as in the UI, so a caller that skips the screen cannot sign
        // documents that were never opened.
        if (!mayAccept(gate, _opened.value)) return
        // Taken from the gate captured above, so the list signed is the one that was on screen
        // when accept began.
        val versions = gate.outstanding.map { it.versionId }
        _failure.value = null
        _state.value = TermsStandingState.Accepting(
            notice = gate.notice,
            outstanding = gate.outstanding,
            agreed = gate.agreed,
        )
        _state.value = try {
            // If this throws, the re-read never runs and the catch below restores the gate.
            api.accept(versions)
            // Only what the server now reports as agreed counts.
            val current = present(api.standing())
            if (current is TermsStandingState.UpToDate) {
                TermsStandingState.Accepted(current.agreed)
            } else {
                // The write went through but more was outstanding by the time it was re-read.
                //
                // Any reading from the previous gate is stale: nothing said the person read the
                // new list.
                _opened.value = emptySet()
                current
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _failure.value = householdErrorMessage(error, store.rememberedAssistantName())
            // Puts back the Outstanding gate rather than Accepting, keeping the documents and what
            // was opened, so the person can try again.
            gate
        }
    }

    /** Sort the standing out: nothing outstanding means the person is up to date. */
    private fun present(standing: StandingTerms): TermsStandingState = if (standing.outstanding.isEmpty()) {
        // The notice is dropped once nothing is outstanding; UpToDate carries none.
        TermsStandingState.UpToDate(latestAgreed(standing.accepted))
    } else {
        TermsStandingState.Outstanding(
            notice = standing.notice,
            outstanding = standing.outstanding,
            agreed = latestAgreed(standing.accepted),
        )
    }
}

public const val VERSION_PLACEHOLDER: String = "{version}"

/** The `{date}` placeholder token. */
public const val DATE_PLACEHOLDER: String = "{date}"

private const val CANONICAL_SCHEME = "https://"

/**
 * The newest accepted version per document: keeps the highest version each slug shows.
 */
public fun latestAgreed(accepted: List<AcceptedVersion>): List<AcceptedVersion> =
    buildMap<String, AcceptedVersion> {
        for (row in accepted) {
            val current = get(row.slug)
            // On equal versions the earlier row stays.
            if (current == null || row.version > current.version) {
                put(row.slug, row)
            }
        }
    }.values.toList()

/**
 * The link to open for a document, or `null` when we will not open it. Only the canonical
 * `https://` form is honoured — a link with any other scheme is rejected.
 */
public fun canonicalLink(raw: String?): String? {
    // Null becomes empty, which fails the scheme check.
    val trimmed = raw?.trim().orEmpty()
    if (!trimmed.lowercase(Locale.ROOT).startsWith(CANONICAL_SCHEME)) return null
    // A bare scheme with no host carries no destination.
    if (trimmed.length <= CANONICAL_SCHEME.length) return null
    return trimmed
}

/**
 * Accept may open only once there are outstanding documents and every one has been opened.
 */
public fun mayAccept(
    state: TermsStandingState,
    opened: Set<String>,
): Boolean {
    // Checked first because all() on an empty list is true, which would open Accept with nothing
    // to agree to.
    if (state !is TermsStandingState.Outstanding || state.outstanding.isEmpty()) return false
    return state.outstanding.all { it.versionId in opened }
}
