package com.zalvazo.screens

import com.zalvazo.net.Household

/**
 * Where a person's details belong: the account itself or a [Household].
 */
sealed interface PersonDetailsScope {
    /**
     * A data object, so every Account scope compares equal.
     */
    data object Account : PersonDetailsScope

    data class InHousehold(val household: Household) : PersonDetailsScope
}
