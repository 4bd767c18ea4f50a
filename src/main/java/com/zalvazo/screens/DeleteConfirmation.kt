package com.zalvazo.screens

/**
 * Arm-then-act for destructive taps: the first tap does NOT delete, it *arms*,
 * and the screen swaps to a confirm panel ([DeleteConfirmPrompt]).
 *
 * This helper owns only the state machine.
 *
 * [T] is the identity of what's armed, so one instance serves a whole list:
 * only the row that was actually tapped asks. Immutable: this is a value to
 * *return* from a handler, not one to mutate.
 */
data class DeleteConfirmation<T>(val target: T? = null) {

    /** Is something armed, awaiting confirm-or-cancel? */
    val isAsking: Boolean get() = target != null

    /** Is *this* target the one armed — for marking the armed row's own buttons? */
    fun isAskingAbout(candidate: T?): Boolean = target == candidate

    /** The first tap: this does NOT delete. It arms [about]. */
    fun ask(about: T): DeleteConfirmation<T> = DeleteConfirmation(about)

    /** Disarms without acting. */
    fun cancel(): DeleteConfirmation<T> = DeleteConfirmation()

    /**
     * Confirm: runs [action] on what was armed, then disarms.
     * With nothing armed it disarms and does nothing.
     */
    fun confirm(action: (T) -> Unit): DeleteConfirmation<T> {
        // let skips null, so confirming with nothing armed never calls action. For a nullable T,
        // an armed null counts as unarmed.
        target?.let(action)
        // This is only reached after action returns. If action throws, the caller keeps the armed
        // value.
        return DeleteConfirmation()
    }
}
