/*
 * Keeps the ledger as one JSON array under a single preference key, so every read decodes the
 * whole list and every change rewrites all of it. Reads filter by household and hash, while
 * `record` and `forget` apply their change to a fresh decode of the list and then write it back.
 */
package com.zalvazo.photos

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The persistent asset ledger, kept device-local in shared preferences.
 */
class AssetLedgerStore(
    context: Context,
) : AssetLedgerReading {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Ignoring unknown keys lets stored entries that carry extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun all(): List<LedgerEntry> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // A missing key and an undecodable value both give an empty list, so the next write
        // replaces an unreadable value.
        return runCatching {
            json.decodeFromString(ListSerializer(LedgerEntry.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    private fun write(entries: List<LedgerEntry>) {
        prefs.edit()
            .putString(KEY, json.encodeToString(ListSerializer(LedgerEntry.serializer()), entries))
            .apply()
    }

    /** Everything the household holds, newest first. */
    override fun entries(householdId: String): List<LedgerEntry> =
        all()
            .filter { it.householdId == householdId }
            .sortedWith(compareByDescending<LedgerEntry> { it.capturedAt ?: Long.MIN_VALUE }.thenBy { it.contentHash })

    fun entry(
        contentHash: String,
        householdId: String,
    ): LedgerEntry? =
        all().firstOrNull { it.contentHash == contentHash && it.householdId == householdId }

    fun record(entry: LedgerEntry) {
        val next = all().toMutableList()
        val index =
            next.indexOfFirst { it.contentHash == entry.contentHash && it.householdId == entry.householdId }
        // Replacing in place keeps each hash and household pair to one entry.
        if (index >= 0) {
            next[index] = entry
        } else {
            next.add(entry)
        }
        write(next)
    }

    fun forget(
        contentHash: String,
        householdId: String,
    ) {
        write(all().filterNot { it.contentHash == contentHash && it.householdId == householdId })
    }

    companion object {
        const val PREFS = "com.zalvazo.assetLedger"
        const val KEY = "entries"
    }
}
