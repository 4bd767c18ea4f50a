/*
 * Lists the two outcomes a report can have: accepted or not sharing.
 */
package com.zalvazo.net

enum class ReportOutcome {
    ACCEPTED,
    NOT_SHARING,
}
