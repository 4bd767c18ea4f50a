package com.zalvazo.telemetry

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * [FlagCache] backed by [SharedPreferences].
 *
 * The map is stored as one JSON string rather than one preference per flag; an
 * unreadable stored value reads back as an empty map.
 */
class PreferencesFlagCache(context: Context) : FlagCache {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun read(): Map<String, Boolean> {
        val raw = prefs.getString(KEY, null) ?: return emptyMap()
        // Malformed JSON, a non-object top level, or any nested object or array value throws, and
        // the whole map reads empty. Other non-boolean values are skipped one by one.
        return runCatching {
            (Json.parseToJsonElement(raw) as JsonObject)
                .mapNotNull { (name, value) -> value.jsonPrimitive.booleanOrNull?.let { name to it } }
                .toMap()
        }.getOrDefault(emptyMap())
    }

    override fun write(features: Map<String, Boolean>) {
        // Replaces the stored map: writing {a=true} stores {"a":true} and drops any flag not
        // passed.
        val encoded = JsonObject(features.mapValues { (_, on) -> JsonPrimitive(on) }).toString()
        // apply() returns immediately and writes to disk in the background.
        prefs.edit().putString(KEY, encoded).apply()
    }

    private companion object {
        const val FILE = "com.zalvazo.features"
        const val KEY = "features"
    }
}
