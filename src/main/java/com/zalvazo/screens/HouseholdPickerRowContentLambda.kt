/*
 * Captures the values a household picker row needs and, when invoked with a composer and an int,
 * forwards them to householdPickerRowContent in a fixed order and returns its result. The captured
 * fields are public and are read again on each call.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.telemetry.CrashRecord

// Composable content block: holds the captured values and renders them with the given composer.
class HouseholdPickerRowContentLambda(
    @JvmField val household: Household,
    @JvmField val title: String,
    @JvmField val firstCallback: Function1<*, *>,
    @JvmField val homeState: HomeState,
    @JvmField val api: HouseholdsApi,
    @JvmField val store: ActiveHouseholdStore,
    @JvmField val action: Function0<*>,
    @JvmField val detail: String,
    @JvmField val crashRecord: CrashRecord,
    @JvmField val flag: Boolean,
    @JvmField val secondCallback: Function1<*, *>,
) : Function2<Any?, Any?, Any?> {

    /**
     * The first argument must be a Composer and the second an Int. A null or any other type makes
     * the cast fail with an exception.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return householdPickerRowContent(household, title, firstCallback, homeState, api, store, action, detail,
            crashRecord, flag, secondCallback, p1 as Composer, p2 as Int)
    }
}
