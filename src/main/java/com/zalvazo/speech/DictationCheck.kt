package com.zalvazo.speech

/**
 * Guarded availability check for on-device dictation. The recognizer is only
 * created when [onDevice] reports support; if [onDevice] is false nothing is
 * constructed. Any failure from either step resolves to null and never
 * propagates.
 */
class DictationCheck<R>(
    private val onDevice: () -> Boolean,
    private val create: () -> R,
) {
    /**
     * A throw from onDevice or from create also yields null, so callers see the same result as an
     * unsupported device.
     */
    fun recognizer(): R? = runCatching { if (onDevice()) create() else null }.getOrNull()
}
