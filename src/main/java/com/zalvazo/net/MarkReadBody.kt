/*
 * Serializable holder for a single integer, lastReadSeq, which kotlinx.serialization encodes and
 * decodes under that property name.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadBody(val lastReadSeq: Int)
