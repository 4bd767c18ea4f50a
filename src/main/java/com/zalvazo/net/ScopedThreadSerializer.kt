/*
 * Converts a thread to and from one flat JSON object holding both the summary fields and the
 * household scope. Decoding reads the element once and parses it with both serializers; encoding
 * builds both objects and merges them. Non-JSON formats are rejected.
 */
package com.zalvazo.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object ScopedThreadSerializer : KSerializer<ScopedThread> {

    @Serializable
    private data class Scope(val householdId: String, val household: String)

    /**
     * Reuses Scope's element layout under the name "ScopedThread", so the descriptor lists only
     * householdId and household.
     */
    override val descriptor: SerialDescriptor =
        SerialDescriptor("ScopedThread", Scope.serializer().descriptor)

    override fun deserialize(decoder: Decoder): ScopedThread {
        val jd = decoder as? JsonDecoder
            ?: throw SerializationException("ScopedThread is a JSON shape")
        val el = jd.decodeJsonElement()
        /**
         * Each parse sees the other half's keys, so both need the Json instance to ignore unknown
         * keys.
         */
        val summary = jd.json.decodeFromJsonElement(ChatThreadSummary.serializer(), el)
        val scope = jd.json.decodeFromJsonElement(Scope.serializer(), el)
        return ScopedThread(summary, scope.householdId, scope.household)
    }

    override fun serialize(encoder: Encoder, value: ScopedThread) {
        val je = encoder as? JsonEncoder
            ?: throw SerializationException("ScopedThread is a JSON shape")
        val summaryObj = je.json.encodeToJsonElement(ChatThreadSummary.serializer(), value.summary).jsonObject
        val scopeObj = je.json.encodeToJsonElement(Scope.serializer(), Scope(value.householdId, value.household)).jsonObject
        // With map plus, scope keys replace any same-named summary key.
        je.encodeJsonElement(JsonObject(summaryObj + scopeObj))
    }
}
