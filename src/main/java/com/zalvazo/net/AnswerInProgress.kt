package com.zalvazo.net

data class AnswerInProgress(
    val steps: List<AnswerStep> = emptyList(),
    val text: String = "",
    val responding: Boolean = false,
    val structure: List<StructureRow> = emptyList(),
) {
    /**
     * Structure is ignored here, so a progress holding only structure rows still counts as empty.
     */
    fun isEmpty(): Boolean = steps.isEmpty() && text.isEmpty() && !responding

    /**
     * True only when the server has said the agent is working but nothing has
     * arrived yet: no steps, no text and no structure.
     */
    val noticeOnly: Boolean get() = responding && steps.isEmpty() && text.isEmpty() && structure.isEmpty()

    /**
     * Any other event kind leaves the progress unchanged.
     */
    fun with(event: AnswerEvent): AnswerInProgress = when (event) {
        is AnswerEvent.Token -> copy(text = text + event.text)
        is AnswerEvent.Tool -> {
            // Replace the last step with the same tool and label while it is
            // still pending; otherwise append.
            val idx = steps.indexOfLast { it.tool == event.step.tool && it.label == event.step.label }
            // A finished step is never overwritten, so a repeat call of the same tool and label
            // after completion adds a new step.
            if (idx >= 0 && !steps[idx].done) {
                copy(steps = steps.toMutableList().also { it[idx] = event.step })
            } else {
                copy(steps = steps + event.step)
            }
        }
        is AnswerEvent.Notice -> copy(responding = event.isWorking)
        is AnswerEvent.Structure -> copy(structure = structure + event.rows)
        else -> this
    }
}
