/*
 * Two ways of choosing a model, each with a display title and help text.
 */
package com.zalvazo.screens

enum class ModelChoice(val title: String, val help: String) {
    MANAGED("Managed Model", "The default. Zalvazo chooses the model, runs it, and may change it."),
    OWN("A provider you run", "An endpoint you control and a key you pay for."),
}
