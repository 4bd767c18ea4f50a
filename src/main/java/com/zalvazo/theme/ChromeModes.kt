package com.zalvazo.theme

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The stack of chrome modes currently installed. The most recently installed entry wins, and
 * with no entry the chrome is [Mode.HOUSEHOLD]. ChromeMode writes into it.
 */
class ChromeModes {
    // A snapshot state list, so whatever reads [mode] is invalidated when an entry is added or removed.
    private val entries = mutableStateListOf<Pair<Any, Mode>>()

    val mode: Mode get() = entries.lastOrNull()?.second ?: Mode.HOUSEHOLD

    /**
     * Any earlier entry for this key is dropped before re-adding, so a key holds at most one entry
     * and a changed mode moves it to the top.
     */
    fun appeared(key: Any, mode: Mode) { entries.removeAll { it.first === key }; entries += key to mode }

    /** Keyed, not positional: the entry that leaves is not always the most recent one. */
    fun gone(key: Any) { entries.removeAll { it.first === key } }
}
