/*
 * Holds a required text and an optional sub string, compared field by field.
 */
package com.zalvazo.net

data class StructureRow(val text: String, val sub: String?)
