/*
 * Fields of the model form, each with the label shown for it.
 */
package com.zalvazo.screens

enum class ModelField(val label: String) { ENDPOINT("Endpoint"), MODEL("Model name"), API_KEY("API key") }
