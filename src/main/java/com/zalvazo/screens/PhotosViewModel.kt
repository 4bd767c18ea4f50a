package com.zalvazo.screens

import com.zalvazo.photos.LedgerEntry

/** Number of entries that are backed up. */
fun storedCount(entries: List<LedgerEntry>): Int = entries.count { it.isBackedUp }
