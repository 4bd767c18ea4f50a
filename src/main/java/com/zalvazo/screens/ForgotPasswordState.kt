/*
 * Lifecycle of one password reset request, each state with a lowercase name.
 */
package com.zalvazo.screens

enum class ForgotPasswordState(val stateName: String) {
    IDLE("idle"),
    SUBMITTING("submitting"),
    SENT("sent"),
    OFFLINE("offline"),
    ;

    companion object {
        /**
         * Rebuilt on every read, in declaration order.
         */
        val names: List<String>
            get() = entries.map { it.stateName }
    }
}
