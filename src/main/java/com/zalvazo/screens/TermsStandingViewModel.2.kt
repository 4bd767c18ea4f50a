package com.zalvazo.screens

import com.zalvazo.net.AcceptedVersion
import java.util.Locale

public const val VERSION_PLACEHOLDER: String = "{version}"

/** The `{date}` placeholder token. */
public const val DATE_PLACEHOLDER: String = "{date}"

private const val CANONICAL_SCHEME = "https://"

/**
 * The newest accepted version per document: keeps the highest version each slug shows.
 */
public fun latestAgreed(accepted: List<AcceptedVersion>): List<AcceptedVersion> =
    buildMap {
        for (row in accepted) {
            val current = get(row.slug)
            // On equal versions the earlier row stays.
            if (current == null || row.version > current.version) {
                put(row.slug, row)
            }
        }
    }.values.toList()

/**
 * The link to open for a document, or `null` when we will not open it. Only the canonical
 * `https://` form is honoured — a link with any other scheme is rejected.
 */
public fun canonicalLink(raw: String?): String? {
    // Null becomes empty, which fails the scheme check.
    val trimmed = raw?.trim().orEmpty()
    if (!trimmed.lowercase(Locale.ROOT).startsWith(CANONICAL_SCHEME)) return null
    // A bare scheme with no host carries no destination.
    if (trimmed.length <= CANONICAL_SCHEME.length) return null
    return trimmed
}

/**
 * Accept may open only once there are outstanding documents and every one has been opened.
 */
public fun mayAccept(
    state: TermsStandingState,
    opened: Set<String>,
): Boolean {
    // Checked first because all() on an empty list is true, which would open Accept with nothing
    // to agree to.
    if (state !is TermsStandingState.Outstanding || state.outstanding.isEmpty()) return false
    return state.outstanding.all { it.versionId in opened }
}
