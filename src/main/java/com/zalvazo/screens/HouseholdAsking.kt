package com.zalvazo.screens

/**
 * Which confirmation a sheet is waiting on.
 */
enum class HouseholdAsking {
    /**
     * Reordering entries changes their ordinal and entries order.
     */
    LEAVE,
    CLOSE;
}
