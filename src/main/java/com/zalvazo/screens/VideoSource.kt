package com.zalvazo.screens

/**
 * What the in-app player plays: a URL, an optional MIME type (e.g. "video/mp4") and a start
 * position in milliseconds.
 */
data class VideoSource(val url: String, val mimeType: String?, val startAtMs: Long = 0L) {
    // The URL is left out of the string form.
    override fun toString(): String = "VideoSource(mimeType=$mimeType, startAtMs=$startAtMs)"
}
