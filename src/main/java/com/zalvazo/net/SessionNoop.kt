/*
 * Declares a suspending function with an empty body, so calling it does nothing.
 */
package com.zalvazo.net

internal suspend fun sessionNoop() {}
