package com.zalvazo.screens

import com.zalvazo.net.AssistantSubject
import com.zalvazo.net.ChatThreadSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Assistant entry's state, kept out of the screen.
 *
 * What it holds:
 * • the resolved thread, as chosen by `AssistantThread.outcome`.
 * • every conversation in the home, read for the switcher.
 * • whether the choice was remembered. Persistence is best-effort: a refused
 *   binding write does not block the switch.
 */
class AssistantEntryModel(
    /** The named character this entry stands up, or null for the household's own assistant. */
    val subject: AssistantSubject?,
    private val door: AssistantDoor,
) {
    enum class Phase { LOADING, OPEN, NO_THREAD, FAILED }
    enum class Kept { NONE, REMEMBERED, NOT_REMEMBERED }

    private val _phase = MutableStateFlow(Phase.LOADING)
    val phase: StateFlow<Phase> = _phase.asStateFlow()
    private val _threads = MutableStateFlow<List<ChatThreadSummary>>(emptyList())
    val threads: StateFlow<List<ChatThreadSummary>> = _threads.asStateFlow()
    private val _current = MutableStateFlow<ChatThreadSummary?>(null)
    val current: StateFlow<ChatThreadSummary?> = _current.asStateFlow()
    private val _kept = MutableStateFlow(Kept.NONE)
    val kept: StateFlow<Kept> = _kept.asStateFlow()

    /** Words for a phase that cannot open a conversation, else null. */
    fun problem(phase: Phase = _phase.value): String? = when (phase) {
        Phase.NO_THREAD -> "This home has no conversation yet. Start one on Threads, then come back."
        Phase.FAILED -> "Could not open the conversation. Try again."
        Phase.LOADING, Phase.OPEN -> null
    }

    suspend fun load() {
        when (val outcome = AssistantThread.outcome(door.binding?.read, door.threads)) {
            is AssistantThread.Outcome.Open -> {
                // Threads and current are set before phase turns OPEN, so an observer of OPEN
                // already sees both.
                _threads.value = outcome.among
                _current.value = outcome.thread
                _phase.value = Phase.OPEN
                // Clear a stale binding; best-effort, a failure is ignored.
                val clear = door.binding
                // Runs after OPEN is published, so a failed clear never changes what the entry
                // shows.
                if (outcome.staleBinding && clear != null) {
                    try {
                        clear.write(null)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                    }
                }
            }
            AssistantThread.Outcome.NoThread -> _phase.value = Phase.NO_THREAD
            AssistantThread.Outcome.Failed -> _phase.value = Phase.FAILED
        }
    }

    /**
     * Choose which of the home's conversations the room opens. The switch
     * happens before the save, so a refused write costs remembering, not
     * conversation.
     */
    suspend fun choose(thread: ChatThreadSummary) {
        // Picking the thread already shown returns early, so it neither resets kept nor repeats
        // the write.
        if (thread.id == _current.value?.id) return
        _current.value = thread
        // Reset before the write so the previous pick's result never shows against this thread;
        // with no binding it stays NONE.
        _kept.value = Kept.NONE
        val binding = door.binding ?: return
        val outcome = try {
            binding.write(thread.id)
            Kept.REMEMBERED
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Kept.NOT_REMEMBERED
        }
        // Only relevant if that thread is still the chosen one: a later pick
        // already spoke for this one.
        if (_current.value?.id == thread.id) _kept.value = outcome
    }
}
