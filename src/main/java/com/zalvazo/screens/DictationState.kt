package com.zalvazo.screens

/**
 * Dictation wiring for a screen's fields. [available] is true when dictation
 * can be offered; [listening] while a session runs; [enabled] whether the
 * microphone control is enabled; [denied] surfaces the permission-denied
 * explanation; [failed] surfaces an other-error explanation; [toggle] starts
 * or stops a session.
 */
class DictationState(
    val available: Boolean,
    val listening: Boolean,
    val enabled: Boolean,
    val denied: Boolean,
    val failed: Boolean,
    val toggle: () -> Unit,
)
