package com.zalvazo.stubs

import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The backend stand-in's account settings: passkeys (`/auth/passkey*`, net/PasskeysApi.kt), the
 * content preference (net/ContentPreferencesApi.kt), the terms standing and acceptances
 * (net/TermsApi.kt) and feedback reports (net/FeedbackApi.kt).
 *
 * Passkeys keep real challenges and rows, but no signature is checked: the platform ceremony is an
 * outside service, so an assertion or attestation is taken at its credential id.
 */
fun Backend.accountRoutes() {
    route("POST", "/auth/passkey/options", authenticated = false) {
        val challenge = backend.accountSettings.challenge(null)
        obj(
            "challenge_id" to challenge.id,
            "options" to obj("challenge" to challenge.value, "rpId" to RP_ID, "userVerification" to "preferred", "timeout" to 60000),
        )
    }

    route("POST", "/auth/passkey", authenticated = false) {
        backend.accountSettings.take(string("challenge_id"), null) ?: fail(400, "try again")
        val passkey = backend.accountSettings.passkeys.values.flatten().firstOrNull { it.credentialId == credentialId(string("credential")) }
            ?: fail(401, "this passkey isn't on your account any more")
        passkey.lastUsedAt = backend.now()
        tokenPair(backend.accounts[passkey.accountId] ?: fail(401, "this passkey isn't on your account any more"))
    }

    route("GET", "/me/passkeys") { backend.accountSettings.passkeys[me.id].orEmpty().map { it.row() }.let(::element) }

    route("POST", "/me/passkeys/options") {
        val challenge = backend.accountSettings.challenge(me.id)
        obj(
            "challenge_id" to challenge.id,
            "options" to obj(
                "challenge" to challenge.value,
                "rp" to obj("id" to RP_ID, "name" to "Zalvazo"),
                "user" to obj("id" to base64(me.id.toByteArray()), "name" to me.email, "displayName" to me.displayName),
                "pubKeyCredParams" to listOf(obj("type" to "public-key", "alg" to -7), obj("type" to "public-key", "alg" to -257)),
                "excludeCredentials" to backend.accountSettings.passkeys[me.id].orEmpty().map { obj("type" to "public-key", "id" to it.credentialId) },
                "authenticatorSelection" to obj("residentKey" to "required", "userVerification" to "preferred"),
                "timeout" to 60000,
            ),
        )
    }

    route("POST", "/me/passkeys") {
        backend.accountSettings.take(string("challenge_id"), me.id) ?: fail(400, "try again")
        val mine = backend.accountSettings.passkeys.getOrPut(me.id) { mutableListOf() }
        val credentialId = credentialId(string("credential"))
        if (mine.any { it.credentialId == credentialId }) fail(409, "this passkey is already registered")
        if (mine.size >= 10) fail(409, "you already have 10 passkeys")
        val passkey = Passkey(backend.newId(), me.id, credentialId, string("label").trim(), backend.now())
        mine += passkey
        passkey.row()
    }

    route("DELETE", "/me/passkeys/{id}") {
        if (backend.accountSettings.passkeys[me.id]?.removeIf { it.id == param("id") } != true) fail(404, "no such passkey")
        null
    }

    route("GET", "/me/content-preferences") { obj("avoid_profanity" to (me.id in backend.accountSettings.avoidingProfanity)) }

    route("PUT", "/me/content-preferences") {
        if (bool("avoid_profanity")) backend.accountSettings.avoidingProfanity += me.id else backend.accountSettings.avoidingProfanity -= me.id
        obj("avoid_profanity" to (me.id in backend.accountSettings.avoidingProfanity))
    }

    route("GET", "/me/terms") { standing(me) }

    route("POST", "/me/terms/acceptances") {
        val ids = (body["version_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: fail(422, "version_ids is required")
        val published = backend.terms.documents.mapNotNull { it.string("version_id") }
        if (ids.isEmpty() || ids.any { it !in published }) fail(409, "accepted versions are not the ones published")
        val accepted = backend.terms.accepted.getOrPut(me.id) { mutableListOf() }
        for (id in ids.filter { it !in accepted }) {
            accepted += id
            backend.terms.acceptedAt[me.id to id] = backend.now()
        }
        standing(me)
    }

    route("GET", "/me/feedback") { obj("reports" to backend.accountSettings.feedback[me.id].orEmpty().reversed()) }

    route("POST", "/me/feedback") {
        val mine = backend.accountSettings.feedback.getOrPut(me.id) { mutableListOf() }
        val clientId = string("client_id")
        // A report sent again under the same client id is the one already stored.
        mine.firstOrNull { it.string("client_id") == clientId }?.let { return@route it }
        val hourAgo = backend.now().minus(Duration.ofHours(1))
        if (mine.count { Instant.parse(it.string("created_at")!!) > hourAgo } >= FEEDBACK_PER_HOUR) {
            fail(429, "too many reports this hour")
        }
        val kind = string("kind")
        if (kind != "bug" && kind != "feature") fail(422, "kind must be bug or feature")
        val report = obj(
            "id" to backend.newId(),
            "client_id" to clientId,
            "kind" to kind,
            "body" to string("body"),
            "status" to "new",
            "attachments" to (body["attachments"] ?: JsonArray(emptyList())),
            "household_id" to stringOrNull("household_id"),
            "screen" to stringOrNull("screen"),
            "created_at" to backend.now(),
        )
        mine += report
        report
    }
}

/** The documents [member] has still to accept, and the versions it has accepted. */
private fun Call.standing(member: Account): JsonObject {
    val accepted = backend.terms.accepted[member.id].orEmpty()
    val documents = backend.terms.documents
    return obj(
        "notice" to backend.terms.notice,
        "outstanding" to documents.filter { it.string("version_id") !in accepted },
        "accepted" to documents.filter { it.string("version_id") in accepted }.map { document ->
            val id = document.string("version_id")
            obj(
                "slug" to document.string("slug"),
                "title" to document.string("title"),
                "version_id" to id,
                "version" to document.int("version"),
                "accepted_at" to backend.terms.acceptedAt[member.id to id],
            )
        },
    )
}

/** The credential id a WebAuthn response (as JSON text) carries. */
private fun credentialId(credential: String): String =
    (runCatching { Json.parseToJsonElement(credential) as? JsonObject }.getOrNull()?.string("id"))
        ?.takeIf { it.isNotBlank() } ?: fail(422, "credential is not a WebAuthn response")

private fun base64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

private const val RP_ID = "app.example"
private const val FEEDBACK_PER_HOUR = 10

class Passkey(val id: String, val accountId: String, val credentialId: String, val label: String, val createdAt: Instant) {
    var lastUsedAt: Instant? = null

    fun row(): JsonObject = obj("id" to id, "label" to label, "created_at" to createdAt, "last_used_at" to lastUsedAt)
}

/** A passkey challenge, for a sign-in ([accountId] null) or for adding a passkey to an account. */
class Challenge(val id: String, val value: String, val accountId: String?, val expiresAt: Instant)

/** Passkeys, challenges, content preferences and feedback reports. */
class AccountSettings(private val backend: Backend) {
    val passkeys = HashMap<String, MutableList<Passkey>>()
    val challenges = HashMap<String, Challenge>()
    val avoidingProfanity = HashSet<String>()
    val feedback = HashMap<String, MutableList<JsonObject>>()

    fun challenge(accountId: String?): Challenge {
        val value = base64(backend.newId().toByteArray())
        return Challenge(backend.newId(), value, accountId, backend.now().plus(Duration.ofMinutes(5)))
            .also { challenges[it.id] = it }
    }

    /** Uses up a live challenge issued for [accountId]; null when there is none. */
    fun take(id: String, accountId: String?): Challenge? =
        challenges.remove(id)?.takeIf { it.accountId == accountId && it.expiresAt > backend.now() }
}

val Backend.accountSettings: AccountSettings get() = state { AccountSettings(this) }
