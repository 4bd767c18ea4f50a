package com.zalvazo.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Checks that a passkey assertion response carries a `userHandle`; one
 * without it is treated as passkeys being unavailable.
 */
object PasskeyResponse {
    /**
     * Returns [json] unchanged when it carries the handle, throws
     * [PasskeyFailure.Unavailable] when it does not. A malformed response
     * carries no handle, so it fails the same way.
     */
    @Throws(PasskeyFailure.Unavailable::class)
    fun requireUserHandle(json: String): String {
        // Non-JSON input, a non-object at either level, or a non-string handle all end as null.
        val handle = try {
            Json.parseToJsonElement(json)
                .jsonObject["response"]
                ?.jsonObject
                ?.get("userHandle")
                ?.let { it as? JsonPrimitive }
                ?.takeIf { it.isString }
                ?.content
        } catch (_: Exception) {
            null
        }

        // An empty handle counts as missing.
        if (handle.isNullOrEmpty()) {
            throw PasskeyFailure.Unavailable
        }
        // The original text is returned, not a re-serialised copy.
        return json
    }
}
