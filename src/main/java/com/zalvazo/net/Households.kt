/*
 * Reads caller onboarding state and turns household request failures into user-facing text.
 */
package com.zalvazo.net

import com.zalvazo.copy.AssistantCopy

import java.io.IOException

/**
 * A null identity counts as introduced, so it yields true.
 */
val CallerIdentity?.introduced: Boolean get() = this?.onboarded ?: true

fun householdErrorMessage(error: Throwable, assistant: String? = null): String = when (error) {
    is ApiError -> error.detail
    is IOException -> AssistantCopy.render("Cannot reach {assistant}. Check your connection.", assistant)
    else -> "Something went wrong. Try again."
}
