package com.zalvazo.photos

/**
 * Read access to the ledger, separated from the writer.
 */
interface AssetLedgerReading {
    /**
     * The household's entries, newest first. Empty on any read failure.
     */
    fun entries(householdId: String): List<LedgerEntry>
}
