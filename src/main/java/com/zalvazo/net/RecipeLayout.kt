package com.zalvazo.net

import com.zalvazo.generated.Copy
import java.net.URI

object RecipeLayout {
    /**
     * A cooking-steps blob split into trimmed, non-blank lines, one step each.
     * Order is preserved.
     */
    fun steps(text: String?): List<String> = (text.orEmpty())
        .lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    /** The ingredient list with blank entries dropped, order preserved. */
    fun ingredients(list: List<String>?): List<String> = (list.orEmpty())
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    /**
     * The HTTPS source URL of a recipe, or null when there is none usable.
     * Only a parseable `https` URL with a non-empty host qualifies.
     */
    fun sourceLink(recipe: Recipe): String? {
        val raw = recipe.sourceUrl ?: return null
        // A malformed string makes URI throw; that counts as no usable link rather than an error.
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        // Scheme is compared case-insensitively; relative or opaque URIs have no host and are
        // rejected.
        if (scheme != "https" || uri.host.isNullOrEmpty()) return null
        return raw
    }

    /**
     * Where a saved recipe is from, for its attribution line. Prefers the
     * explicit `source` label, then the hostname of a usable [sourceLink];
     * null when there's nothing to show.
     */
    fun sourceLine(recipe: Recipe): String? {
        val provided = recipe.source?.trim().orEmpty()
        val host = provided.ifEmpty {
            // Falls back only when the trimmed label is blank; yields an empty string if no https
            // link qualifies.
            sourceLink(recipe)?.let { runCatching { URI(it).host }.getOrNull().orEmpty() }.orEmpty()
        }
        return if (host.isNotEmpty()) "From {source}".replace("{source}", host) else null
    }

    /** The library row's subtitle: ingredient count plus serves, or null when neither is known. */
    fun entryLine(entry: RecipeEntry): String? {
        val parts = mutableListOf<String>()
        if (entry.ingredientCount > 0) parts.add(Copy.RecipeBooks.ingredientCount(entry.ingredientCount))
        entry.serves?.trim()?.let { serves ->
            if (serves.isNotEmpty()) parts.add("Serves {serves}".replace("{serves}", serves))
        }
        // Null, not an empty string, when neither part applies, so callers can omit the line.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /** A book's icon, with a neutral fallback when it has none. */
    fun icon(book: RecipeBook?): String = book?.icon?.trim()?.ifEmpty { "📝" } ?: "📝"
}
