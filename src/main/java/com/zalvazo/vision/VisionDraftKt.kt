/*
 * Converts a VisionDraft to and from its versioned wire JSON, where the receipt fields sit under
 * "fields" next to kind, text, provenance and field_sources. visionFromWire flattens that shape
 * back into the flat object that parse expects, so each wire read passes the same checks. It then
 * restores field sources and provenance, which parse does not read.
 */
@file:JvmName("VisionDraftKt")

package com.zalvazo.vision

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun VisionDraft.wire() = buildJsonObject {
    put("schema_version", 1); put("kind", kind); put("text", text)
    putJsonObject("fields") { put("merchant", merchant); put("purchased_date", purchasedDate); put("currency", currency); put("total_cents", totalCents); putJsonArray("items") { items.forEach { item -> add(buildJsonObject { put("description", item.description); put("quantity", item.quantity); put("amount_cents", item.amountCents) }) } } }
    // A draft without provenance is stamped with a fixed on-device model description.
    put("provenance", provenance ?: buildJsonObject { put("source", "device_model"); put("model_id", "gemma-4-e4b"); put("model_version", "2eee7ac325f20eb8c9ac1d0e972f7c84663062da"); put("runtime_version", "0.17.1") })
    // The seven top-level keys default to "device_model". The loop after them writes every stored
    // entry, which overrides those defaults and adds prefixed keys.
    putJsonObject("field_sources") { listOf("kind", "text", "merchant", "purchased_date", "currency", "total_cents", "items").forEach { put(it, fieldSources[it] ?: "device_model") }; fieldSources.forEach { (k, v) -> put(k, v) } }
}

fun visionFromWire(obj: JsonObject): VisionDraft = VisionDraft.parse(buildJsonObject { put("kind", obj.getValue("kind")); put("text", obj["text"] ?: JsonPrimitive("")); obj["fields"]?.jsonObject?.forEach { (k, v) -> put(k, v) } }.toString()).copy(fieldSources = obj["field_sources"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(), provenance = obj["provenance"]?.jsonObject)
