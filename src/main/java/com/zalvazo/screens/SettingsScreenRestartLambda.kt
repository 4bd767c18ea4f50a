/*
 * Captures the settings screen's arguments along with its changed and defaults ints, and on each
 * invocation forwards them, together with the supplied composer and int, to settingsScreenRestart,
 * returning its result.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.telemetry.CrashRecord

// Restart block: holds the composable's arguments and re-runs it with the given composer.
class SettingsScreenRestartLambda(
    @JvmField val title: String,
    @JvmField val homeState: HomeState,
    @JvmField val household: Household,
    @JvmField val detail: String,
    @JvmField val crashRecord: CrashRecord,
    @JvmField val flag: Boolean,
    @JvmField val api: HouseholdsApi,
    @JvmField val store: ActiveHouseholdStore,
    @JvmField val firstCallback: Function1<*, *>,
    @JvmField val secondCallback: Function1<*, *>,
    @JvmField val action: Function0<*>,
    @JvmField val changed: Int,
    @JvmField val defaults: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * A non-Composer first argument, or a null or non-Int second argument, makes the cast throw.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The argument order must match settingsScreenRestart's parameters. The captured changed
        // and defaults values are reused on every call.
        return settingsScreenRestart(title, homeState, household, detail, crashRecord, flag, api, store, firstCallback,
            secondCallback, action, changed, defaults, p1 as Composer, p2 as Int)
    }
}
