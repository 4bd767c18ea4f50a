package com.zalvazo.copy

/** Substitutes the assistant name into copy templates, falling back to the default name when blank. */
public object AssistantCopy {
    public const val PLACEHOLDER: String = "{assistant}"

    /**
     * Null, empty or whitespace-only names all become "Bobby"; every placeholder occurrence is
     * replaced.
     */
    public fun render(template: String, assistant: String? = null): String =
        template.replace(PLACEHOLDER, assistant?.trim()?.ifEmpty { "Bobby" } ?: "Bobby")
}
