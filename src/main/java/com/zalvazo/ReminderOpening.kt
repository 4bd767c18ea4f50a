package com.zalvazo

import com.zalvazo.net.Household
import com.zalvazo.net.ListItem

/**
 * A reminder opened from a push: its household, the list item, and whether the member may
 * write to the household's lists.
 */
internal data class ReminderOpening(
    val household: Household,
    val item: ListItem,
    val mayWrite: Boolean,
)
