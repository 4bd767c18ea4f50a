package com.zalvazo.net

/**
 * Status of a feedback report, identified by its wire string.
 * Unknown or missing wire values map to NEW.
 */
enum class FeedbackStatus(val wire: String, val label: String) {
  NEW("new", "Received"),
  TRIAGED("triaged", "Looked at"),
  PLANNED("planned", "Planned"),
  DONE("done", "Done"),
  WONTFIX("wontfix", "Not planned");

  companion object {
    /**
     * Matching is exact and case-sensitive, so "Done" or " done" also falls back to NEW.
     */
    fun of(wire: String?): FeedbackStatus = entries.firstOrNull { it.wire == wire } ?: NEW
  }
}
