package com.zalvazo.screens

/**
 * Platform-independent logic of the location consent flow.
 */
object LocationShare {
    /**
     * The next step of the consent flow, given whether permission is granted
     * and whether it was refused.
     */
    fun step(
        granted: Boolean,
        refused: Boolean,
    ): LocationShareStep =
        when {
            // Granted is checked first, so it wins even when refused is also true.
            granted -> LocationShareStep.LISTEN
            refused -> LocationShareStep.DENIED
            else -> LocationShareStep.PROMPT
        }
}
