package com.zalvazo.screens

import androidx.test.core.app.ApplicationProvider
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.ApiClient
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.net.TokenProvider
import com.zalvazo.stubs.Account
import com.zalvazo.stubs.Backend
import kotlinx.coroutines.runBlocking

/** A signed-in account with one household it made, on a fresh backend stand-in. */
internal class LiveHome(name: String = "Maple Street") {
    val backend = Backend().start()
    private val account = Account(backend.newId(), "sam@example.test", "secret", "Sam").also { backend.accounts[it.id] = it }
    private val token = backend.issue(account, "device-1").first

    /** The app's client, aimed at the stand-in by its one setting. */
    val client = ApiClient("https://api.service.example", object : TokenProvider {
        override suspend fun accessToken() = token
        override suspend fun refresh() = false
    })
    val home: AggregateHousehold = runBlocking {
        val made = HouseholdsApi(client).create(name)
        AggregateApi(client).everything().households.single { it.id == made.id }
    }

    /** The assistant tab's model, as MainActivity builds it. */
    fun aggregate(): AggregateViewModel {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val scope = HouseholdScope(ScopeStore(context))
        return AggregateViewModel(AggregateApi(client), PreferencesActiveHouseholdStore(context), scope, HouseholdDirectory(HouseholdsApi(client), scope))
    }

    fun stop() = backend.stop()
}
