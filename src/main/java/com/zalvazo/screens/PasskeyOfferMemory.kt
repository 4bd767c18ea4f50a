package com.zalvazo.screens

/**
 * Whether this install has already asked.
 */
interface PasskeyOfferMemory {
    /**
     * Set before the prompt shows, so any answer counts as asked.
     */
    var offered: Boolean
}
