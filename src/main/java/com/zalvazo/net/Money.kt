package com.zalvazo.net

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Renders integer cent amounts as readable currency text.
 */
object Money {

    const val FALLBACK_CURRENCY = "USD"

    private const val CENTS_SCALE = 2

    /**
     * Formats [cents] in [currency]. `null` totals stay `null`.
     */
    fun text(cents: Long?, currency: String): String? {
        if (cents == null) return null
        // 1999 cents becomes 19.99 exactly, with no floating-point rounding.
        val amount = BigDecimal.valueOf(cents, CENTS_SCALE)
        val code = currency.trim().uppercase(Locale.ROOT)
        val iso = try { Currency.getInstance(code) } catch (e: IllegalArgumentException) { null }
            // An unrecognised code shows the code followed by the plain amount.
            ?: return "$code ${amount.toPlainString()}"
        return NumberFormat.getCurrencyInstance().apply {
            this.currency = iso
            // Always two decimals, even where the currency normally uses another count; layout
            // follows the default locale.
            minimumFractionDigits = CENTS_SCALE
            maximumFractionDigits = CENTS_SCALE
        }.format(amount)
    }
}
