/*
 * Top-level tabs; thread pushes select THREADS.
 */
package com.zalvazo

internal enum class Tab {
    HOME,
    THREADS,
    ASSISTANT,
    SETTINGS,
}
