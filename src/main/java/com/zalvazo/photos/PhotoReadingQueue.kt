package com.zalvazo.photos

/**
 * What is left for this phone to read.
 */
object PhotoReadingQueue {
    /**
     * Backed-up pictures and videos on this phone that have not been read yet, up to [limit].
     *
     * Anything whose content hash is in [done] is skipped, so nothing is read twice.
     */
    fun work(entries: List<LedgerEntry>, done: Set<String>, limit: Int = PhotoReadingPolicy.BATCH): List<LedgerEntry> =
        entries
            .filter { it.isBackedUp && it.assetId != null }
            .filter { it.onThisDevice }
            .filter { it.kind in setOf("image", "video") }
            // Gifs are not read.
            .filter { it.mimeType != "image/gif" }
            .filterNot { it.contentHash in done }
            .take(limit)
}
