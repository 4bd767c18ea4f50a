/*
 * Holds a structured reading of a photographed receipt, document or photo. parse builds it from
 * the model's JSON text and rechecked merges it with a newer reading. parse strips an optional
 * code fence, checks the type, length and range of each field, and throws IllegalArgumentException
 * on any breach. It leaves fieldSources empty and provenance null. rechecked uses fieldSources,
 * where the value "person" marks a hand edit, to decide which values survive.
 */
package com.zalvazo.vision

import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

data class VisionDraft(
    val kind: String,
    val text: String,
    val merchant: String? = null,
    val purchasedDate: String? = null,
    val currency: String? = null,
    val totalCents: Long? = null,
    val items: List<VisionItem> = emptyList(),
    val fieldSources: Map<String, String> = emptyMap(),
    val provenance: JsonObject? = null,
) {
    // Takes the new reading but keeps every field a person has edited, along with its "person" source.
    fun rechecked(next: VisionDraft): VisionDraft {
        // A field counts as edited under either its bare key or its "fields."-prefixed key.
        fun human(field: String) = fieldSources[field] == "person" || fieldSources["fields.$field"] == "person"
        // Items are kept or replaced as a whole list: one edited entry such as
        // "items.0.description" keeps this whole list and drops next's items.
        val items = if (human("items") || fieldSources.any { (k, s) -> s == "person" && (k.startsWith("items.") || k.startsWith("fields.items.")) }) this.items else next.items
        // Person entries are added last, so they overwrite next's source for the same key; for
        // example, {merchant: person} over next's {merchant: device_model} stays person.
        val sources = next.fieldSources + fieldSources.filterValues { it == "person" }
        return next.copy(kind = if (human("kind")) kind else next.kind, text = if (human("text")) text else next.text, merchant = if (human("merchant")) merchant else next.merchant, purchasedDate = if (human("purchased_date")) purchasedDate else next.purchasedDate, currency = if (human("currency")) currency else next.currency, totalCents = if (human("total_cents")) totalCents else next.totalCents, items = items, fieldSources = sources, provenance = next.provenance)
    }
    companion object {
        fun parse(raw: String): VisionDraft {
            require(raw.length <= 100_000) { "The model did not return a usable reading. You can edit the recognized text or send the photograph to your hosted model." }
            // Strips a Markdown code fence around the JSON, if the model added one.
            val text = raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
            // A JSON syntax error, or a top level that is not an object, becomes
            // IllegalArgumentException, so callers deal with one exception type.
            val root = try { Json.parseToJsonElement(text).jsonObject } catch (e: Exception) { throw IllegalArgumentException("Invalid reading", e) }
            fun JsonObject.string(key: String, max: Int) = this[key]?.takeIf { it !is JsonNull }?.let { require(it is JsonPrimitive && it.isString && it.content.length <= max); it.content }
            // Money must be a non-string whole number in 0..1_000_000_000_000: 1250 passes, but
            // 12.5 or "1250" throws.
            fun JsonObject.money(key: String): Long? = this[key]?.takeIf { it !is JsonNull }?.let { require(it is JsonPrimitive && !it.isString); it.longOrNull?.also { value -> require(value in 0L..1_000_000_000_000) } ?: throw IllegalArgumentException("Failed requirement.") }
            val kind = root.string("kind", 20) ?: throw IllegalArgumentException("Missing kind")
            require(kind in setOf("receipt", "document", "photo"))
            // The pattern demands exactly four, two and two digits, and LocalDate.parse then
            // rejects values that fit the pattern but are not real days, such as month 13.
            root.string("purchased_date", 10)?.let {
                require(Regex("""\d{4}-\d{2}-\d{2}""").matches(it))
                try { LocalDate.parse(it) } catch (e: Exception) { throw IllegalArgumentException("Invalid date", e) }
            }
            root.string("currency", 3)?.let { require(Regex("""[A-Z]{3}""").matches(it)) }
            // A missing items key means no items, while a non-array value or more than 100 entries
            // throws.
            val array = root["items"]?.let { it as? JsonArray ?: throw IllegalArgumentException("Failed requirement.") } ?: JsonArray(emptyList()); require(array.size <= 100)
            val items = array.map { item -> val obj = item as? JsonObject ?: throw IllegalArgumentException("Failed requirement."); val quantity = obj["quantity"]?.takeIf { it !is JsonNull }?.let { require(it is JsonPrimitive && !it.isString); it.doubleOrNull?.also { number -> require(number.isFinite() && number in 0.0..1_000_000.0) } ?: throw IllegalArgumentException("Failed requirement.") }; VisionItem(obj.string("description", 500).orEmpty(), quantity, obj.money("amount_cents")) }
            return VisionDraft(kind, root.string("text", 12_000).orEmpty(), root.string("merchant", 300), root.string("purchased_date", 10), root.string("currency", 3), root.money("total_cents"), items)
        }
    }
}
