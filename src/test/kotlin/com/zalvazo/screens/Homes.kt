package com.zalvazo.screens

import androidx.test.core.app.ApplicationProvider
import com.zalvazo.net.ApiClient
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.net.TokenProvider
import com.zalvazo.stubs.Account
import com.zalvazo.stubs.Backend
import kotlinx.coroutines.runBlocking

/** A fresh backend stand-in and the people signed in to it, each with the app's own clients. */
internal class Homes {
    val backend = Backend().start()
    val context: android.content.Context = ApplicationProvider.getApplicationContext()

    inner class Person(name: String) {
        private val account = Account(backend.newId(), "${name.lowercase()}@example.test", "correct horse battery", name)
            .also { backend.accounts[it.id] = it }
        private val token = backend.issue(account, "phone-$name").first
        val client = ApiClient("https://api.service.example", object : TokenProvider {
            override suspend fun accessToken() = token
            override suspend fun refresh() = false
        })
        val api = HouseholdsApi(client)
        val store = PreferencesActiveHouseholdStore(context)

        /** A home this person makes, as the household list names it. */
        fun makes(name: String): Household = runBlocking {
            val made = api.create(name)
            api.list().single { it.id == made.id }
        }

        /** Joins [home] with a fresh invite code [inviter] mints on the members screen. */
        fun joins(home: Household, inviter: Person): Household = runBlocking {
            val code = MembersViewModel(home, inviter.api, inviter.store).run { createInvite(); invite.value!!.code }
            api.join(code)
            api.list().single { it.id == home.id }
        }
    }

    fun stop() = backend.stop()
}
