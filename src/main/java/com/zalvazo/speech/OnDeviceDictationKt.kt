@file:JvmName("OnDeviceDictationKt")

package com.zalvazo.speech

// Runs a step that may throw and maps any failure to null, keeping the
// fail-closed policy in one place.
inline fun <T> guarded(step: () -> T): T? = runCatching(step).getOrNull()
