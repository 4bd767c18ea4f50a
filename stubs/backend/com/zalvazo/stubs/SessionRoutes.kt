package com.zalvazo.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The backend stand-in's sign-in surface (net/Session.kt): registering, signing in, the silent
 * refresh, password resets, the published terms, signing out, forgetting the member and deleting
 * the account; the waitlist (`https://app.example/api/waitlist`). Passkeys are in AccountRoutes.kt.
 */
fun Backend.sessionRoutes() {
    route("POST", "/auth/register", authenticated = false) {
        val email = string("email").trim().lowercase()
        val password = string("password")
        val name = string("display_name").trim()
        val accepted = (body["accepted_versions"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
        if (accepted != backend.terms.documents.map { it.string("version_id") }) {
            fail(409, "accepted versions are not the ones published")
        }
        if (backend.accounts.values.any { it.email == email }) fail(409, "an account with that email already exists")
        val key = stringOrNull("key")?.trim()?.takeIf { it.isNotEmpty() }
        val invited = key?.let { backend.openInvitation(it) ?: fail(403, "that invitation code is not valid") }
        if (invited == null && stringOrNull("distribution_password") != backend.distributionPassword) {
            fail(403, if (stringOrNull("distribution_password") == null) "an invitation code is needed to make an account" else "the distribution password is not right")
        }
        val account = Account(backend.newId(), email, password, name)
        backend.accounts[account.id] = account
        backend.makePersonalSpace(account)
        backend.terms.accepted[account.id] = accepted.orEmpty().toMutableList()
        accepted.orEmpty().forEach { backend.terms.acceptedAt[account.id to it] = backend.now() }
        invited?.let { (household, invitation) -> backend.join(household, invitation, account) }
        tokenPair(account)
    }

    route("POST", "/auth/login", authenticated = false) {
        val email = string("email").trim().lowercase()
        val account = backend.accounts.values.firstOrNull { it.email == email && it.password == string("password") }
            ?: fail(401, "wrong email or password")
        tokenPair(account)
    }

    route("POST", "/auth/refresh", authenticated = false) {
        val (account, tokens) = backend.redeem(string("refresh_token"), string("device_id"))
        tokenPair(account, string("device_id"), tokens)
    }

    route("POST", "/auth/forgot-password", authenticated = false) {
        val email = string("email").trim().lowercase()
        // The same answer whether or not the address has an account, so it tells nobody which do.
        backend.accounts.values.firstOrNull { it.email == email }?.let { backend.terms.resets += it.id to backend.now() }
        obj("detail" to "If $email has an account, a reset link is on its way.")
    }

    route("GET", "/terms", authenticated = false) {
        obj("notice" to backend.terms.notice, "documents" to backend.terms.documents)
    }

    route("DELETE", "/me/devices/{d}/push-token") {
        val device = me.devices[param("d")] ?: fail(404, "no such device")
        device.pushToken = null
        obj("device_id" to device.id, "push_token" to null)
    }

    route("POST", "/auth/sign-out") {
        val deviceId = string("device_id")
        if (deviceId !in me.devices) fail(404, "no such device")
        backend.revoke(me.id, deviceId)
        me.devices.remove(deviceId)
        obj("signed_out" to true)
    }

    // Forgetting erases what the server holds about the member personally; the sign-in stays.
    route("DELETE", "/me/profile") {
        me.details = JsonObject(emptyMap())
        for (household in backend.households.values) {
            household.personOf(me.id)?.apply {
                details = null
                dateOfBirth = null
                avatarAssetId = null
            }
        }
        obj("forgotten" to true)
    }

    route("DELETE", "/me/account") {
        val account = me
        backend.revoke(account.id)
        backend.accounts.remove(account.id)
        for (household in backend.households.values) {
            household.personOf(account.id)?.let { person ->
                household.people.remove(person.id)
                household.groups.forEach { it.members.remove(person.id) }
            }
        }
        obj("deleted" to true)
    }

    route("POST", "/api/waitlist", authenticated = false) {
        val email = string("email").trim().lowercase()
        if ('@' !in email) fail(400, "enter an email address with an @ in it")
        backend.waitlist.emails += email
        obj("ok" to true)
    }
}

/** The TokenPair answer of a sign-in, a registration or a refresh; a sign-in opens a new device. */
internal fun Call.tokenPair(
    account: Account,
    deviceId: String? = null,
    tokens: Pair<String, String>? = null,
): JsonObject {
    val device = deviceId?.let { account.devices[it] } ?: run {
        val sent = body["device"] as? JsonObject ?: fail(422, "device is required")
        Device(backend.newId(), sent.string("platform") ?: fail(422, "device.platform is required"), sent.string("label"))
            .also { account.devices[it.id] = it }
    }
    val (access, refresh) = tokens ?: backend.issue(account, device.id)
    return obj(
        "access_token" to access,
        "refresh_token" to refresh,
        "device_id" to device.id,
        "token_type" to "bearer",
        "expires_in" to backend.accessLifetime.seconds,
        "member" to obj("id" to account.id, "email" to account.email, "display_name" to account.displayName),
    )
}

/** The published terms, what each account accepted, and the password resets asked for. */
class Terms {
    val notice = "Making an account means accepting the documents below."
    val documents = listOf(
        obj(
            "slug" to "terms",
            "title" to "Terms of use",
            "version_id" to "terms-1",
            "version" to 1,
            "format" to "text",
            "body" to "These are the terms of the stand-in backend used by the tests and the launcher.",
            "placeholder" to true,
            "published_at" to "2025-01-01T00:00:00Z",
        ),
    )
    val accepted = HashMap<String, MutableList<String>>()

    /** When each (account, version id) was accepted. */
    val acceptedAt = HashMap<Pair<String, String>, Instant>()
    val resets = mutableListOf<Pair<String, Instant>>()
}

val Backend.terms: Terms get() = state { Terms() }

/** The addresses left on the waitlist. */
class Waitlist {
    val emails = linkedSetOf<String>()
}

val Backend.waitlist: Waitlist get() = state { Waitlist() }
