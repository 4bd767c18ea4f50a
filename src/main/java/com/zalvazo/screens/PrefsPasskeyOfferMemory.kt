/*
 * Stores whether the passkey offer was made as one boolean in a private preferences file, read or
 * written on every access.
 */
package com.zalvazo.screens

import android.content.Context
import android.content.SharedPreferences

/** [PasskeyOfferMemory] kept across launches in its own preferences file. */
class PrefsPasskeyOfferMemory(context: Context) : PasskeyOfferMemory {
    private val prefs: SharedPreferences = context.getSharedPreferences("passkey-offer", Context.MODE_PRIVATE)

    /**
     * Reads false until something sets it.
     */
    override var offered: Boolean
        get() = prefs.getBoolean("offered", false)
        set(value) {
            prefs.edit().putBoolean("offered", value).apply()
        }
}
